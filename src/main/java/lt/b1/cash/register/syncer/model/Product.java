/*
 * Plain holder for one product row, filled by Gson inside B1ProductListResponse.data; with no
 * SerializedName annotations, its field names must match the JSON keys exactly.
 */
package lt.b1.cash.register.syncer.model;

public class Product {
    public Integer id;
    public String code;
    public String barcode;
    public String name;
    public Integer priceWithVat;
    public Integer vatRate;
    public Integer freePrice;
    public Integer measurementUnitCanBeWeighed;
    public Integer groupId;
    public String groupName;
    public Boolean isActive;

    /**
     * Copies every argument as given, with no checks; any field may stay null.
     */
    public Product(Integer id, String code, String barcode, String name, Integer priceWithVat, Integer vatRate,
            Integer freePrice, Integer measurementUnitCanBeWeighed, Integer groupId, String groupName,
            Boolean isActive) {
        this.id = id;
        this.code = code;
        this.barcode = barcode;
        this.name = name;
        this.priceWithVat = priceWithVat;
        this.vatRate = vatRate;
        this.freePrice = freePrice;
        this.measurementUnitCanBeWeighed = measurementUnitCanBeWeighed;
        this.groupId = groupId;
        this.groupName = groupName;
        this.isActive = isActive;
    }

    /**
     * Joins all eleven fields with semicolons in declaration order, so null fields appear as the
     * text null.
     */
    @Override
    public String toString() {
        return id + ";" + code + ";" + barcode + ";" + name + ";" + priceWithVat + ";" + vatRate + ";" + freePrice
                + ";" + measurementUnitCanBeWeighed + ";" + groupId + ";" + groupName + ";" + isActive;
    }

}
