/*
 * One line of a sale receipt as read from the register; money and rates are in hundredths.
 */
package lt.b1.cash.register.syncer.model;

/**
 * Each field is kept exactly as passed, including null, because the constructor checks nothing.
 * Money fields are whole hundredths, so a price of 200 is 2.00.
 */
public class SaleItem {
    private final String name;
    private final String code;
    private final String barcode;
    private final Integer quantity;
    private final Integer price;
    private final Integer discount;
    /**
     * Both rates are percentages times 100. The sample bread line holds a discountRate of 1000 (10
     * %) and a vatRate of 2100 (21 %), and the sale sync sends them to B1 as "10" and "21".
     */
    private final Integer discountRate;
    private final Integer vat;
    private final Integer vatRate;
    private final Integer total;

    /**
     * The ten values arrive in field order. Swapping two Integer arguments still compiles, so
     * callers must keep this order.
     */
    public SaleItem(String name, String code, String barcode, Integer quantity, Integer price, Integer discount,
            Integer discountRate, Integer vat, Integer vatRate, Integer total) {
        this.name = name;
        this.code = code;
        this.barcode = barcode;
        this.quantity = quantity;
        this.price = price;
        this.discount = discount;
        this.discountRate = discountRate;
        this.vat = vat;
        this.vatRate = vatRate;
        this.total = total;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getBarcode() {
        return barcode;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Integer getPrice() {
        return price;
    }

    public Integer getDiscount() {
        return discount;
    }

    public Integer getDiscountRate() {
        return discountRate;
    }

    public Integer getVat() {
        return vat;
    }

    public Integer getVatRate() {
        return vatRate;
    }

    public Integer getTotal() {
        return total;
    }
}
