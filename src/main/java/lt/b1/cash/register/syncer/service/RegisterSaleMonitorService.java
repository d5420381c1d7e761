/*
 * Polls the register database on a schedule for sales newer than a date-time cursor and adds them
 * to the shared sale list. Each run gets the cursor as a string, and the string the run returns
 * becomes the next cursor in succeeded(). The cursor therefore moves forward only by what a
 * finished run reports.
 */
package lt.b1.cash.register.syncer.service;

import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Sale;
import lt.b1.cash.register.syncer.model.Settings;
import lt.b1.cash.register.syncer.task.RegisterSaleSyncTask;

public class RegisterSaleMonitorService extends ScheduledService<String> {

    // Observed observableList
    private final ObservableList<Sale> saleData;

    // Instances
    private final Settings settings;
    private final ResourceBundle rb;
    private final RegisterDB registerDb;
    private final Logger logger;

    // Latest sale date time
    private String latestSyncSaleDateTime = "1990-01-01 00:00:00";

    public RegisterSaleMonitorService(ObservableList<Sale> saleData, Settings settings, ResourceBundle rb, RegisterDB registerDb, Logger logger) {
        this.saleData = saleData;
        this.settings = settings;
        this.rb = rb;
        this.registerDb = registerDb;
        this.logger = logger;

        // Replaces the field default with the saved cursor. It must be in yyyy-MM-dd HH:mm:ss
        // form, or the first run fails when the task parses it.
        latestSyncSaleDateTime = settings.getRegisterLatestSyncSaleDateTime();

        logger.info(rb.getString("registerSaleMonitor") + "+");
    }

    @Override
    protected void cancelled() {
        // A cancelled run has no value, so the cursor of the last successful run is kept and the
        // next run does not begin again from the saved start.
        if (this.getValue() != null) {
            latestSyncSaleDateTime = this.getValue();
        }

        logger.warning(rb.getString("registerSaleMonitor") + "STOP");

        super.cancelled();
    }

    @Override
    protected void failed() {
        logger.error(rb.getString("registerSaleMonitor") + "-");

        super.failed();
    }

    @Override
    protected void succeeded() {
        // A run that finds no sales returns the cursor it was given, so the cursor stays where it
        // was.
        if (this.getValue() != null) {
            latestSyncSaleDateTime = this.getValue();
        }

        super.succeeded();
    }

    @Override
    protected Task<String> createTask() {
        return new RegisterSaleSyncTask(saleData, registerDb, latestSyncSaleDateTime, logger);
    }

}
