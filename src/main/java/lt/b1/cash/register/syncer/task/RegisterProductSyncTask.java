/*
 * Replaces the register's products with B1's cash register product list, page by page. The table
 * is emptied first, and then each page's products are upserted. processResponse moves pageId to
 * the next page, or to 0 once the last page is done or B1 answers with an error. call() keeps
 * looping while pageId is positive.
 */
package lt.b1.cash.register.syncer.task;

import java.util.ResourceBundle;

import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.component.B1;
import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.B1ProductListResponse;
import lt.b1.cash.register.syncer.model.Product;
import lt.b1.cash.register.syncer.model.Settings;

public class RegisterProductSyncTask extends Task<Void> {

    /**
     * Caps the requests in one run so that paging cannot go on without end. The next run's new
     * task starts again at page 1.
     */
    private final static int MAX_REQUESTS_PER_ITERATION = 1_000;

    private final Settings settings;
    private final ResourceBundle rb;

    private final RegisterDB registerDb;
    private final Logger logger;

    // State of task
    private Integer requestCount = 0;
    private Integer pageId = 1;

    public RegisterProductSyncTask(Settings settings, RegisterDB registerDb, ResourceBundle rb, Logger logger) {
        this.settings = settings;
        this.rb = rb;

        this.registerDb = registerDb;
        this.logger = logger;
    }

    @Override
    public Void call() {
        B1 b1 = new B1(settings, logger);

        // Delete products before synchronization, all products are new
        registerDb.deleteProducts();

        do {
            requestCount++;

            B1ProductListResponse response = b1.fetchCashRegisterProducts(pageId);

            processResponse(response);
        } while (pageId > 0 && requestCount < MAX_REQUESTS_PER_ITERATION);

        return null;
    }

    private void processResponse(B1ProductListResponse response) {
        if (response.code >= 300) {
            logger.error(response.message, "b1.response");
            pageId = 0; // Error stops the paging loop
        } else {
            for (Product product : response.data) {
                registerDb.upsertProduct(product);
            }

            // pageId drives the paging loop in call()
            pageId++;

            // No more pages, reset
            if (pageId > response.pages) {
                pageId = 0;
            }
        }
    }
}
