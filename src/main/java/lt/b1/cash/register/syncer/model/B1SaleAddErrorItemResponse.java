/*
 * Gson target for errors about one sale line item: each field holds the messages for the matching
 * item field, and toString joins them with semicolons.
 */
package lt.b1.cash.register.syncer.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class B1SaleAddErrorItemResponse {
    /**
     * Has no SerializedName, so Gson matches the JSON key fatal by field name; the initializer
     * keeps it non-null when that key is absent.
     */
    public String fatal = "";

    @SerializedName("name")
    public List<String> name;

    @SerializedName("code")
    public List<String> code;

    @SerializedName("barcode")
    public List<String> barcode;

    @SerializedName("quantity")
    public List<String> quantity;

    @SerializedName("price")
    public List<String> price;

    @SerializedName("discount")
    public List<String> discount;

    @SerializedName("discountRate")
    public List<String> discountRate;

    @SerializedName("vat")
    public List<String> vat;

    @SerializedName("vatRate")
    public List<String> vatRate;

    @SerializedName("total")
    public List<String> total;

    @Override
    public String toString() {
        return fatal + ";" + name + ";" + code + ";" + barcode + ";" + quantity + ";" + price + ";" + discount + ";" + discountRate + ";" + vat + ";" + vatRate + ";" + total;
    }
}
