/*
 * An item of a settings dialog choice box: the stored value and the label that the box shows.
 */
package lt.b1.cash.register.syncer.model;

public class VatMap {
    private final Integer value;
    private final String label;

    public VatMap(Integer value, String label) {
        this.value = value;
        this.label = label;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
