/*
 * Empties the register's product table as a background task. An Exception from the delete is
 * logged and swallowed, so the task still ends as succeeded, and callers cannot tell from its
 * state whether the delete happened.
 */
package lt.b1.cash.register.syncer.task;

import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Logger;

public class RegisterProductDeleteTask extends Task<Void> {

    private final RegisterDB registerDb;
    private final Logger logger;

    public RegisterProductDeleteTask(RegisterDB registerDb, Logger logger) {
        this.registerDb = registerDb;
        this.logger = logger;
    }

    @Override
    public Void call() {
        try {
            registerDb.deleteProducts();

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex.getStackTrace());
        }

        return null;
    }
}
