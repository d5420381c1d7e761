/*
 * Checks the given B1 credentials and API address by requesting products with them, without
 * touching the saved settings. A response code of 300 or more is turned into an exception with a
 * localized message, so the task ends as failed and the caller can show why. A code below 300 lets
 * the task succeed.
 */
package lt.b1.cash.register.syncer.task;

import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.App;
import lt.b1.cash.register.syncer.component.B1;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.B1ProductListResponse;

public class TestB1ConnectionTask extends Task<Void> {

    // Connection data
    private final String apiKey;
    private final String privateKey;
    private final String baseApiUrl;

    private final App app;
    private final Logger logger;

    public TestB1ConnectionTask(String apiKey, String privateKey, String baseApiUrl,
                                    App app, Logger logger) {
        this.apiKey = apiKey;
        this.privateKey = privateKey;
        this.baseApiUrl = baseApiUrl;

        this.app = app;
        this.logger = logger;
    }

    @Override
    public Void call() throws Exception {
        B1 b1 = new B1(apiKey, privateKey, baseApiUrl, logger);
        B1ProductListResponse response = b1.testConnectionProducts();

        if (response.code >= 300) {
            throw new Exception(app.getResourceBundle().getString("failedToConnectToB1"));
        }

        return null;
    }
}
