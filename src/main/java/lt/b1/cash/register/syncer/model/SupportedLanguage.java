/*
 * An item of a settings dialog choice box: the stored value and the label that the box shows.
 */
package lt.b1.cash.register.syncer.model;

public class SupportedLanguage {
    private final String value;
    private final String label;

    public SupportedLanguage(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
