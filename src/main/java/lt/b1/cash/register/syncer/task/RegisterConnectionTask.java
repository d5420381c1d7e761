/*
 * Builds the register database component off the JavaFX thread and hands it back as the task's
 * value. An exception thrown while building it leaves call(), so the caller sees the run as failed
 * instead of getting a value.
 */
package lt.b1.cash.register.syncer.task;

import java.util.ResourceBundle;

import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Settings;

public class RegisterConnectionTask extends Task<RegisterDB> {

    private final Settings settings;
    private final Logger logger;

    private RegisterDB registerDb;
    private ResourceBundle rb;

    public RegisterConnectionTask(Settings settings, ResourceBundle rb, RegisterDB registerDb, Logger logger) {
        this.settings = settings;
        this.rb = rb;
        this.registerDb = registerDb;
        this.logger = logger;
    }

    @Override
    public RegisterDB call() throws Exception {
        // Initialize database access component
        registerDb = new RegisterDB(settings, rb, logger);

        return registerDb;
    }
}
