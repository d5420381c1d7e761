/*
 * Reloads the register's product table from B1 on a repeating schedule by creating a fresh
 * RegisterProductSyncTask for each run. The service itself holds only the shared settings,
 * messages, database component and logger, and logs when it is built, cancelled or fails.
 */
package lt.b1.cash.register.syncer.service;

import java.util.ResourceBundle;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Settings;
import lt.b1.cash.register.syncer.task.RegisterProductSyncTask;

public class RegisterProductMonitorService extends ScheduledService<Void> {

    // Instances
    private final Settings settings;
    private final ResourceBundle rb;
    private final RegisterDB registerDb;

    private final Logger logger;

    public RegisterProductMonitorService(Settings settings, ResourceBundle rb, RegisterDB registerDb, Logger logger) {
        this.settings = settings;
        this.rb = rb;
        this.registerDb = registerDb;

        this.logger = logger;

        logger.info(rb.getString("registerProductMonitor") + "+");
    }

    @Override
    protected void cancelled() {
        logger.warning(rb.getString("registerProductMonitor") + "STOP");
    }

    @Override
    protected void failed() {
        logger.error(rb.getString("registerProductMonitor") + "-");

        super.failed();
    }

    @Override
    protected Task<Void> createTask() {
        // Logged on every scheduled run, since the base class asks for a new task each time.
        logger.debug(rb.getString("syncingProductsWithB1"));
        return new RegisterProductSyncTask(settings, registerDb, rb, logger);
    }

}
