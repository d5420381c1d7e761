/*
 * Holds the saleId from a sale-add reply's data object; toString requires it non-null.
 */
package lt.b1.cash.register.syncer.model;

import com.google.gson.annotations.SerializedName;

public class B1SaleAddDataResponse {
    @SerializedName("saleId")
    Integer saleId;

    @Override
    public String toString() {
        return saleId.toString();
    }
}
