/*
 * Fetches register sales after a date-time cursor and queues any new ones in the shared sale list.
 * The returned string is the date-time of the last sale in the fetched list, or the given cursor
 * when none come back. The service uses that string as its next cursor.
 */
package lt.b1.cash.register.syncer.task;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Sale;

public class RegisterSaleSyncTask extends Task<String> {

    private final RegisterDB registerDb;
    private final ObservableList<Sale> saleData;

    private String latestSyncSaleDateTime;
    private List<Sale> list;

    private final Logger logger;

    public RegisterSaleSyncTask(ObservableList<Sale> saleData, RegisterDB registerDb, String latestSyncSaleDateTime, Logger logger) {
        this.saleData = saleData;
        this.registerDb = registerDb;
        this.latestSyncSaleDateTime = latestSyncSaleDateTime;
        this.logger = logger;
    }

    @Override
    public String call() {
        // The cursor must match yyyy-MM-dd HH:mm:ss; anything else makes parse throw and the run
        // fail.
        list = registerDb.getSales(LocalDateTime.parse(latestSyncSaleDateTime,
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

        // Remember the date time of the last fetched sale
        for (Sale sale : list) {
            latestSyncSaleDateTime = sale.getDateTime();
        }

        // The shared list is changed on the FX thread. The contains check relies on Sale equality,
        // so a sale that is already queued is not added twice.
        Platform.runLater(() -> {
            for (Sale sale : list) {
                if (!saleData.contains(sale)) {
                    saleData.add(sale);
                }
            }
        });

        return latestSyncSaleDateTime;
    }
}
