/*
 * Shows queued log records in a JavaFX list. A one-second Timeline repeats forever, draining the
 * Logger's Log into an observable list, trimming it to the newest 10000 entries and, while follow
 * is true, scrolling to the end. The constructor wires everything onto the ListView it is given,
 * not onto this instance: a cell factory styles each row by level through CSS pseudo-classes, and
 * the drained list becomes that view's items.
 */
package lt.b1.cash.register.syncer.logger;

import java.util.logging.Level;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Duration;

public class LogView extends ListView<LogRecord> {

    private static final int MAX_ENTRIES = 10000;
    private static final PseudoClass debug = PseudoClass.getPseudoClass("debug");
    private static final PseudoClass info = PseudoClass.getPseudoClass("info");
    private static final PseudoClass warning = PseudoClass.getPseudoClass("warning");
    private static final PseudoClass error = PseudoClass.getPseudoClass("error");

    /**
     * When true, each tick scrolls to the newest entry; callers can bind or toggle it through
     * followProperty.
     */
    private final BooleanProperty follow = new SimpleBooleanProperty(true);

    public BooleanProperty followProperty() {
        return follow;
    }

    private final ObservableList<LogRecord> logItems = FXCollections.observableArrayList ();

    public LogView(Logger logger, ListView<LogRecord> listView) {
        Timeline logTransfer = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
            logger.getLog().drainTo(logItems);
            // Trims the oldest first: with 10250 items after a drain, indices 0 to 249 are
            // removed, leaving the newest 10000.
            if (logItems.size() > MAX_ENTRIES)
                logItems.remove(0, logItems.size() - MAX_ENTRIES);

            if (follow.get())
                listView.scrollTo(logItems.size());
        }));
        logTransfer.setCycleCount(Timeline.INDEFINITE);
        logTransfer.play();

        listView.setCellFactory(param -> new ListCell<LogRecord>() {
            @Override
            protected void updateItem(LogRecord item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused for other records, so every level class is cleared first;
                // otherwise a recycled row would keep the previous record's style.
                pseudoClassStateChanged(debug, false);
                pseudoClassStateChanged(info, false);
                pseudoClassStateChanged(warning, false);
                pseudoClassStateChanged(error, false);

                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(item.toString());

                    // Levels are compared by identity against four Level constants; any other
                    // level, such as FINER or CONFIG, gets plain text with no pseudo-class.
                    if (item.getLevel() == Level.FINE)
                        pseudoClassStateChanged(debug, true);
                    else if (item.getLevel() == Level.INFO)
                        pseudoClassStateChanged(info, true);
                    else if (item.getLevel() == Level.WARNING)
                        pseudoClassStateChanged(warning, true);
                    else if (item.getLevel() == Level.SEVERE)
                        pseudoClassStateChanged(error, true);
                }
            }
        });

        listView.setItems(logItems);
    }

}
