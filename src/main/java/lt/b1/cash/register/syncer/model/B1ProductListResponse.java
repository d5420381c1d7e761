/*
 * Gson target for a product-list reply: status text and code, paging counters, the page's Product
 * records and the per-field errors. All fields are public and stay null when the JSON lacks them;
 * toString joins them with semicolons, printing data and errors through their own toString.
 */
package lt.b1.cash.register.syncer.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class B1ProductListResponse {
    @SerializedName("shortMessage")
    public String shortMessage;

    @SerializedName("message")
    public String message;

    @SerializedName("code")
    public Integer code;

    @SerializedName("page")
    public Integer page;

    @SerializedName("pages")
    public Integer pages;

    @SerializedName("records")
    public Integer records;

    @SerializedName("data")
    public ArrayList<Product> data;

    @SerializedName("errors")
    public B1ProductListErrorResponse errors;

    @Override
    public String toString() {
        return shortMessage + ";" + message + ";" + code + ";" + page + ";" + pages + ";" + records + ";" + data + ";" + errors;
    }
}
