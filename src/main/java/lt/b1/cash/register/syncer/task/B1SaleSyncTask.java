package lt.b1.cash.register.syncer.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.App;
import lt.b1.cash.register.syncer.component.B1;
import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.B1SaleAddResponse;
import lt.b1.cash.register.syncer.model.Sale;
import lt.b1.cash.register.syncer.model.SaleItem;
import lt.b1.cash.register.syncer.model.Settings;

/**
 * Sends queued sales to B1 one at a time, in list order, removing each sale once B1 has accepted
 * it.
 */
public class B1SaleSyncTask extends Task<Void> {

    private final Settings settings;
    private final Logger logger;
    private final App app;

    private final RegisterDB registerDb;

    private final ObservableList<Sale> saleData;
    private List<Sale> list;

    public B1SaleSyncTask(ObservableList<Sale> saleData, Settings settings, RegisterDB registerDb, Logger logger, App app) {
        this.saleData = saleData;
        this.settings = settings;
        this.logger = logger;
        this.app = app;

        this.registerDb = registerDb;
        // The task is built on the FX thread, where the shared list is changed, so its sales are
        // copied there and the copy is walked off that thread.
        this.list = new ArrayList<>(saleData);
    }

    @Override
    public Void call() {
        try {
            // An empty queue skips the log line and ends the run at once.
            if (!list.isEmpty()) {
                logger.debug(app.getResourceBundle().getString("sendingSalesToB1"));
            } else {
                return null;
            }

            // Stopping the monitor clears the shared list and cancels this task, which then sends
            // none of the copied sales that are left.
            Iterator<Sale> iterator = list.iterator();
            while (iterator.hasNext() && !isCancelled()) {
                Sale sale = iterator.next();

                List<SaleItem> saleItems = registerDb.getSaleItems(sale);

                B1 b1 = new B1(settings, logger);
                B1SaleAddResponse response = b1.sendSale(sale, saleItems);

                // 409 is treated as success, so sending the same sale again after a crash does not
                // block the queue.
                if (response.code == 200 || response.code == 409) { // Added or already exists
                    // Mark this date as latest synced sale date
                    settings.setRegisterLatestSyncSaleDateTime(sale.getDateTime());
                    // Settings are written after every accepted sale, so a crash loses at most the
                    // progress for one sale.
                    app.saveSettingsToFile();

                    // The shared list is changed only on the FX thread.
                    Platform.runLater(() -> saleData.remove(sale));
                } else {
                    // Stop on the first failed sale so the rest keep their order
                    return null;
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged rather than thrown, so this task always ends in the succeeded
            // state.
            logger.error(ex.getMessage(), ex.getStackTrace());
        }

        return null;
    }
}
