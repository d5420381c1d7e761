/*
 * Holds one sale receipt as JavaFX properties so views can bind to each field, plus a plain
 * dateTime string. The full constructor converts raw values into properties, parsing receiptDate
 * into a LocalDate; getters and setters read and write those same properties, so changes through
 * either path reach bound listeners. Equality and hashing rest only on receiptId.
 */
package lt.b1.cash.register.syncer.model;

import java.time.LocalDate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Sale {
    private final IntegerProperty receiptId;
    private final StringProperty receiptNumber;
    private final StringProperty customReceiptNumber;
    private final ObjectProperty<LocalDate> receiptDate;
    private final IntegerProperty paidWithMoney;
    private final IntegerProperty paidWithOther;
    private final IntegerProperty paidWithCard;
    private final IntegerProperty total;
    private final IntegerProperty vat;
    private final IntegerProperty discount;
    private final StringProperty loyaltyCardNumber;
    private final StringProperty cashRegisterNumber;
    private final StringProperty cashierFullName;
    /**
     * Unlike the other fields it is a plain final String with no property or setter, so it is
     * fixed at construction and never parsed.
     */
    private final String dateTime;

    public Sale() {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Integer arguments are unboxed into int properties, a null one as 0; receiptDate must be null
     * or ISO-8601 text such as year-month-day with two-digit parts, or LocalDate.parse throws.
     * Other String arguments may be null.
     */
    public Sale(Integer receiptId, String receiptNumber, String customReceiptNumber, String receiptDate,
            Integer paidWithMoney, Integer paidWithOther, Integer paidWithCard, Integer total, Integer vat,
            Integer discount, String loyaltyCardNumber, String cashRegisterNumber, String cashierFullName,
            String dateTime) {
        this.receiptId = new SimpleIntegerProperty(receiptId == null ? 0 : receiptId);
        this.receiptNumber = new SimpleStringProperty(receiptNumber);
        this.customReceiptNumber = new SimpleStringProperty(customReceiptNumber);
        this.receiptDate = new SimpleObjectProperty<LocalDate>(receiptDate == null ? null : LocalDate.parse(receiptDate));
        this.paidWithMoney = new SimpleIntegerProperty(paidWithMoney == null ? 0 : paidWithMoney);
        this.paidWithOther = new SimpleIntegerProperty(paidWithOther == null ? 0 : paidWithOther);
        this.paidWithCard = new SimpleIntegerProperty(paidWithCard == null ? 0 : paidWithCard);
        this.total = new SimpleIntegerProperty(total == null ? 0 : total);
        this.vat = new SimpleIntegerProperty(vat == null ? 0 : vat);
        this.discount = new SimpleIntegerProperty(discount == null ? 0 : discount);
        this.loyaltyCardNumber = new SimpleStringProperty(loyaltyCardNumber);
        this.cashRegisterNumber = new SimpleStringProperty(cashRegisterNumber);
        this.cashierFullName = new SimpleStringProperty(cashierFullName);
        this.dateTime = dateTime;
    }

    /**
     * Two sales are equal when both are exactly of class Sale and share a receiptId; every other
     * field is ignored, so differing totals or dates still compare equal, and subclass instances
     * never equal a Sale.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != Sale.class) {
            return false;
        }
        
        Sale other = (Sale) obj;
        // getReceiptId boxes the int value, so equals compares numbers rather than references.
        if (!other.getReceiptId().equals(this.getReceiptId())) {
            return false;
        }

        return true;
    }

    /**
     * Uses only receiptId, matching equals: 7 + receiptId * 31, so id 3 gives 100. Large ids
     * overflow int and wrap, which still keeps equal sales on equal hashes.
     */
    @Override
    public int hashCode() {
        int result = 7;
        result += this.getReceiptId() * 31;
        return result;
    }

    /**
     * Returns the property's int boxed as Integer, so it is never null.
     */
    public Integer getReceiptId() {
        return receiptId.get();
    }

    /**
     * value is unboxed, so passing null throws NullPointerException; the same holds for every
     * Integer setter below.
     */
    public void setReceiptId(Integer value) {
        receiptId.set(value);
    }

    /**
     * Returns the live property rather than a copy, so anything bound to it sees later
     * setReceiptId calls.
     */
    public IntegerProperty receiptIdProperty() {
        return receiptId;
    }

    public String getReceiptNumber() {
        return receiptNumber.get();
    }

    public void setReceiptNumber(String value) {
        receiptNumber.set(value);
    }

    public StringProperty receiptNumberProperty() {
        return receiptNumber;
    }

    public String getCustomReceiptNumber() {
        return customReceiptNumber.get();
    }

    public void setCustomReceiptNumber(String value) {
        customReceiptNumber.set(value);
    }

    public StringProperty customReceiptNumberProperty() {
        return customReceiptNumber;
    }

    public LocalDate getReceiptDate() {
        return receiptDate.get();
    }

    /**
     * Takes an already parsed LocalDate, unlike the constructor, which parses text; null is
     * accepted by this object property.
     */
    public void setReceiptDate(LocalDate value) {
        receiptDate.set(value);
    }

    public ObjectProperty<LocalDate> receiptDateProperty() {
        return receiptDate;
    }

    public Integer getPaidWithMoney() {
        return paidWithMoney.get();
    }

    public void setPaidWithMoney(Integer value) {
        paidWithMoney.set(value);
    }

    public IntegerProperty paidWithMoneyProperty() {
        return paidWithMoney;
    }

    public Integer getPaidWithOther() {
        return paidWithOther.get();
    }

    public void setPaidWithOther(Integer value) {
        paidWithOther.set(value);
    }

    public IntegerProperty paidWithOtherProperty() {
        return paidWithOther;
    }

    public Integer getPaidWithCard() {
        return paidWithCard.get();
    }

    public void setPaidWithCard(Integer value) {
        paidWithCard.set(value);
    }

    public IntegerProperty paidWithCardProperty() {
        return paidWithCard;
    }

    public Integer getTotal() {
        return total.get();
    }

    public void setTotal(Integer value) {
        total.set(value);
    }

    public IntegerProperty totalProperty() {
        return total;
    }

    public Integer getVat() {
        return vat.get();
    }

    public void setVat(Integer value) {
        vat.set(value);
    }

    public IntegerProperty vatProperty() {
        return vat;
    }

    public Integer getDiscount() {
        return discount.get();
    }

    public void setDiscount(Integer value) {
        discount.set(value);
    }

    public IntegerProperty discountProperty() {
        return discount;
    }

    public String getLoyaltyCardNumber() {
        return loyaltyCardNumber.get();
    }

    public void setLoyaltyCardNumber(String value) {
        loyaltyCardNumber.set(value);
    }

    public StringProperty loyaltyCardNumberProperty() {
        return loyaltyCardNumber;
    }

    public String getCashRegisterNumber() {
        return cashRegisterNumber.get();
    }

    public void setCashRegisterNumber(String value) {
        cashRegisterNumber.set(value);
    }

    public StringProperty cashRegisterNumberProperty() {
        return cashRegisterNumber;
    }

    public String getCashierFullName() {
        return cashierFullName.get();
    }

    public void setCashierFullName(String value) {
        cashierFullName.set(value);
    }

    public StringProperty cashierFullNameProperty() {
        return cashierFullName;
    }

    public String getDateTime() {
        return this.dateTime;
    }
}
