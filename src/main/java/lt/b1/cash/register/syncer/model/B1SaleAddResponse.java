/*
 * Gson target for a sale-add reply: status text and code, a data object carrying the new sale id
 * and an errors object. toString joins them with semicolons, printing null for whichever part is
 * absent.
 */
package lt.b1.cash.register.syncer.model;

import com.google.gson.annotations.SerializedName;

public class B1SaleAddResponse {
    @SerializedName("shortMessage")
    public String shortMessage;

    @SerializedName("message")
    public String message;

    @SerializedName("code")
    public Integer code;

    @SerializedName("data")
    public B1SaleAddDataResponse data;

    @SerializedName("errors")
    public B1SaleAddErrorResponse errors;

    @Override
    public String toString() {
        return shortMessage + ";" + message + ";" + code + ";" + data + ";" + errors;
    }
}
