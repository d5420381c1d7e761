/*
 * Gson target for the errors object of a sale-add reply. Most fields are named after sale fields
 * and hold lists of messages, while items holds one B1SaleAddErrorItemResponse per line item, in
 * the order the JSON list gives. Fields are package-private and read here only through toString,
 * which joins all twenty with semicolons, printing null for absent ones and nested item errors
 * through their own toString.
 */
package lt.b1.cash.register.syncer.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class B1SaleAddErrorResponse {
    @SerializedName("reversible")
    List<String> reversible;

    @SerializedName("irreversible")
    List<String> irreversible;

    @SerializedName("time")
    List<String> time;

    @SerializedName("apiKey")
    List<String> apiKey;

    @SerializedName("signature")
    List<String> signature;

    @SerializedName("receiptId")
    List<String> receiptId;

    @SerializedName("receiptNumber")
    List<String> receiptNumber;

    @SerializedName("receiptDate")
    List<String> receiptDate;

    @SerializedName("customReceiptNumber")
    List<String> customReceiptNumber;

    @SerializedName("paidWithMoney")
    List<String> paidWithMoney;

    @SerializedName("paidWithOther")
    List<String> paidWithOther;

    @SerializedName("paidWithCard")
    List<String> paidWithCard;

    @SerializedName("total")
    List<String> total;

    @SerializedName("vat")
    List<String> vat;

    @SerializedName("discount")
    List<String> discount;

    @SerializedName("loyaltyCardNumber")
    List<String> loyaltyCardNumber;

    @SerializedName("cashRegisterNumber")
    List<String> cashRegisterNumber;

    @SerializedName("cashierFullName")
    List<String> cashierFullName;

    /**
     * itemsList carries messages as plain strings, while items is parsed into per-item objects;
     * they are separate JSON keys.
     */
    @SerializedName("itemsList")
    List<String> itemsList;

    @SerializedName("items")
    List<B1SaleAddErrorItemResponse> items;

    @Override
    public String toString() {
        return reversible + ";" + irreversible + ";" + time + ";" + apiKey + ";" + signature + ";" + receiptId + ";" + receiptNumber + ";" + receiptDate + ";" + customReceiptNumber + ";" + paidWithMoney + ";" + paidWithOther + ";" + paidWithCard + ";" + total + ";" + vat + ";" + discount + ";" + loyaltyCardNumber + ";" + cashRegisterNumber + ";" + cashierFullName + ";" + itemsList + ";" + items;
    }
}
