/*
 * Gson target for the errors object of a product-list reply, where each request field maps to a
 * list of messages; toString joins them with semicolons, printing null for absent fields.
 */
package lt.b1.cash.register.syncer.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class B1ProductListErrorResponse {
    @SerializedName("time")
    List<String> time;

    @SerializedName("apiKey")
    List<String> apiKey;

    @SerializedName("signature")
    List<String> signature;

    @SerializedName("id")
    List<String> id;

    @SerializedName("attributeId")
    List<String> attributeId;

    @Override
    public String toString() {
        return time + ";" + apiKey + ";" + signature + ";" + id + ";" + attributeId;
    }
}
