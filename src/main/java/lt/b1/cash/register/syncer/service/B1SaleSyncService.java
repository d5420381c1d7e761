/*
 * Sends queued sales to B1 on a repeating JavaFX schedule by creating a new B1SaleSyncTask for
 * each run from the shared sale list, settings, register database and app. The service keeps no
 * state of its own between runs, and its overrides only log when it is built, cancelled or fails.
 */
package lt.b1.cash.register.syncer.service;

import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.App;
import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Sale;
import lt.b1.cash.register.syncer.model.Settings;
import lt.b1.cash.register.syncer.task.B1SaleSyncTask;

public class B1SaleSyncService extends ScheduledService<Void> {

    // Observed observableList
    private final ObservableList<Sale> saleData;

    // Instances
    private final Settings settings;
    private final ResourceBundle rb;
    private final RegisterDB registerDb;
    private final Logger logger;
    private final App app;

    public B1SaleSyncService(ObservableList<Sale> saleData, Settings settings, ResourceBundle rb, RegisterDB registerDb, Logger logger, App app) {
        this.saleData = saleData;
        this.settings = settings;
        this.rb = rb;
        this.registerDb = registerDb;
        this.logger = logger;
        this.app = app;

        // The plus marker is logged once, at construction, not each time a run starts.
        logger.info(rb.getString("b1SaleSync") + "+");
    }

    @Override
    protected void cancelled() {
        logger.error(rb.getString("b1SaleSync") + "STOP");
    }

    @Override
    protected void failed() {
        logger.error(rb.getString("b1SaleSync") + "-");

        // Calling the base class keeps ScheduledService's own failure handling, which decides
        // whether another run is scheduled.
        super.failed();
    }

    @Override
    protected Task<Void> createTask() {
        return new B1SaleSyncTask(saleData, settings, registerDb, logger, app);
    }

}
