/*
 * An item of a settings dialog choice box: the stored interval and the label that the box shows.
 */
package lt.b1.cash.register.syncer.model;

public class SyncInterval {
    private final Integer interval;
    private final String label;

    public SyncInterval(Integer interval, String label) {
        this.interval = interval;
        this.label = label;
    }

    public Integer getInterval() {
        return interval;
    }

    @Override
    public String toString() {
        return label;
    }
}
