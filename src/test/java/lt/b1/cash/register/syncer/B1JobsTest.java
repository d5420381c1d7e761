/*
 * Runs the B1-facing jobs end to end against a loopback B1Server and the sample register database,
 * which is rebuilt before each test. Tasks run on the test thread through run, so a failed task
 * reaches the test as an ExecutionException from get. Each test scripts the replies by swapping
 * server.answer. It then checks the recorded requests, the plu table, the sale queue, or the sale
 * cursor saved in the settings file. The monitor tests start App on the JavaFX thread and poll
 * with Fx.waitFor until the expected requests have arrived.
 */
package lt.b1.cash.register.syncer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Log;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Sale;
import lt.b1.cash.register.syncer.model.Settings;
import lt.b1.cash.register.syncer.task.B1SaleSyncTask;
import lt.b1.cash.register.syncer.task.RegisterProductSyncTask;
import lt.b1.cash.register.syncer.task.TestB1ConnectionTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class B1JobsTest {

    /**
     * This success reply for a sale upload lets a test choose which receipts count as accepted.
     */
    private static final String ACCEPTED = "{\"code\":200,\"data\":{\"saleId\":1}}";

    @TempDir
    Path home;

    private final Logger logger = new Logger(new Log(), "test");
    private B1Server server;

    @BeforeAll
    static void startToolkit() {
        Fx.start();
    }

    /**
     * A new server per test gives a fresh port, an empty request list and the default empty-page
     * answer. Resetting the database drops plu writes and sale changes made by earlier tests.
     */
    @BeforeEach
    void startServerAndResetDatabase() throws Exception {
        server = new B1Server();
        RegisterDatabase.reset();
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    /**
     * Copies only the database user and password, keeping the address, port and name the settings
     * already hold. It then aims the B1 address and both keys at this test's server, and returns
     * the same object it changed.
     */
    private Settings pointAtTestServerAndDatabase(Settings settings) {
        Settings database = RegisterDatabase.settings();
        settings.setRegisterDbUser(database.getRegisterDbUser());
        settings.setRegisterDbPassword(database.getRegisterDbPassword());
        settings.setB1Address(server.address());
        settings.setB1ApiKey("api-key");
        settings.setB1PrivateKey("private-key");
        return settings;
    }

    /**
     * Task.run executes the work synchronously here. get then returns the value or rethrows the
     * failure wrapped in ExecutionException.
     */
    private static Object run(Task<?> task) throws Exception {
        task.run();
        return task.get();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void testB1ConnectionSendsASignedRequestAndFailsOnAnErrorCode() throws Exception {
        App app = Fx.startApp(home, "en");
        // The default reply is a code-200 empty page, so this first check passes and leaves one
        // list request to inspect.
        run(new TestB1ConnectionTask("api-key", "private-key", server.address(), app, logger));

        B1Server.Request request = server.requestsTo("/reference-book/items/list").get(0);
        assertEquals("api-key", request.headers.getFirst("B1-Api-Key"));
        // The signature is recomputed from the headers the server actually received. It matches
        // only if the client signed those same header values and that body with the same private
        // key.
        assertEquals(request.expectedSignature("private-key"), request.headers.getFirst("B1-Signature"));
        assertEquals("1", json(request.body).get("page").getAsString());

        // The HTTP status is still 200, so only the JSON code marks the failure, and the task must
        // turn it into its localized message.
        server.answer = r -> "{\"code\":401,\"errors\":{\"signature\":[\"Wrong signature.\"]}}";
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> run(new TestB1ConnectionTask("api-key", "wrong", server.address(), app, logger)));
        assertEquals(app.getResourceBundle().getString("failedToConnectToB1"), failure.getCause().getMessage());
    }

    /**
     * A null groupId is printed as the JSON literal null.
     */
    private static String product(int id, int vatRate, Integer groupId, boolean active) {
        return "{\"id\":" + id + ",\"code\":\"C" + id + "\",\"name\":\"Item " + id + "\",\"priceWithVat\":\"1.50\",\"vatRate\":" + vatRate
                + ",\"groupId\":" + groupId + ",\"groupName\":\"Group\",\"isActive\":" + active + "}";
    }

    @Test
    void productSyncPagesThroughB1IntoPluAndStopsOnAnErrorCode() throws Exception {
        Settings settings = pointAtTestServerAndDatabase(RegisterDatabase.settings());
        settings.setRegisterProductSyncWithAttributes("3,7");
        ResourceBundle rb = ResourceBundle.getBundle("bundles.LangBundle", new Locale("en", "EN"));
        RegisterDB registerDb = new RegisterDB(settings, rb, logger);
        // Row 99 does not exist in B1, and the sync must remove it, since afterwards only ids 1
        // and 3 remain.
        RegisterDatabase.execute("insert into plu (id, pluime) values (99, 'Stale')");
        // Replies by the page number in the request body; because pages is 2, exactly two list
        // requests are expected.
        server.answer = request -> json(request.body).get("page").getAsString().equals("1")
                ? "{\"code\":200,\"page\":1,\"pages\":2,\"records\":4,\"data\":[" + product(1, 21, 1, true) + "," + product(2, 21, 1, false) + "]}"
                : "{\"code\":200,\"page\":2,\"pages\":2,\"records\":4,\"data\":[" + product(3, 9, 2, true) + "," + product(4, 9, null, true) + "]}";

        run(new RegisterProductSyncTask(settings, registerDb, rb, logger));
        // Product 2 is inactive and product 4 has no group, so neither is written. The price text
        // 1.50 is stored as given, and VAT rates 21 and 9 become register codes 1 and 2 under
        // these settings.
        assertEquals(List.of("1;Item 1;C1;null;1.50;1;0;1;Group;null", "3;Item 3;C3;null;1.50;2;0;2;Group;null"), RegisterDatabase.pluRows());
        assertEquals(2, server.requests.size());
        // The attribute setting "3,7" travels as an in rule on attributeId, with each id as a
        // string.
        JsonObject rule = json(server.requests.get(0).body).getAsJsonObject("filters").getAsJsonArray("rules").get(0).getAsJsonObject();
        assertEquals("attributeId", rule.get("field").getAsString());
        assertEquals("in", rule.get("op").getAsString());
        assertEquals("[\"3\",\"7\"]", rule.get("data").toString());

        server.requests.clear();
        // With an error code on page 1, no second page is requested, and the rows from the
        // previous run are gone as well.
        server.answer = request -> "{\"code\":401,\"message\":\"Wrong API key.\",\"errors\":{\"apiKey\":[\"Wrong API key.\"]}}";
        run(new RegisterProductSyncTask(settings, registerDb, rb, logger));
        assertEquals(1, server.requests.size());
        assertTrue(RegisterDatabase.pluRows().isEmpty());
    }

    /**
     * A fresh App loads the settings file, so this returns the persisted cursor, not the in-memory
     * one.
     */
    private static String savedCursor() {
        App saved = new App();
        saved.loadSettingsFromFile();
        return saved.getSettings().getRegisterLatestSyncSaleDateTime();
    }

    @Test
    void saleSyncSendsQueuedSalesAndStopsAtTheFirstRefusedOne() throws Exception {
        App app = Fx.startApp(home, "en");
        Settings settings = pointAtTestServerAndDatabase(app.getSettings());
        RegisterDB registerDb = new RegisterDB(settings, app.getResourceBundle(), logger);
        // Both sample receipts are newer than the 1990 cursor, so the queue starts with two sales.
        ObservableList<Sale> saleData = FXCollections.observableArrayList(registerDb.getSales(LocalDateTime.of(1990, 1, 1, 0, 0)));

        // When every upload is refused, only the first receipt is sent, both stay queued and the
        // saved cursor does not move.
        server.answer = request -> "{\"code\":400,\"errors\":{\"total\":[\"Required.\"]}}";
        run(new B1SaleSyncTask(saleData, settings, registerDb, logger, app));
        assertEquals(1, server.requests.size());
        assertEquals(2, saleData.size());
        assertEquals("1990-01-01 00:00:00", savedCursor());

        JsonObject sale = json(server.requests.get(0).body);
        assertEquals("1001", sale.get("receiptId").getAsString());
        assertEquals("2025-12-01", sale.get("receiptDate").getAsString());
        // Amounts are whole hundredths sent as strings, so 638 stands for 6.38.
        assertEquals("638", sale.get("total").getAsString());
        assertEquals("638", sale.get("paidWithMoney").getAsString());
        assertEquals("93", sale.get("vat").getAsString());
        assertEquals("20", sale.get("discount").getAsString());
        // The cashier name is expected in form-URL encoding: a plus for the space and percent
        // escapes for non-ASCII letters.
        assertEquals("Ona+Petraitien%C4%97", sale.get("cashierFullName").getAsString());
        assertEquals(3, sale.getAsJsonArray("items").size());
        JsonObject bread = sale.getAsJsonArray("items").get(1).getAsJsonObject();
        // This is the same bread line that the register test reads with rates 1000 and 2100. Here
        // the rates arrive divided by 100, while quantity, price and the amounts stay in
        // hundredths.
        assertEquals("{\"name\":\"Duona\",\"code\":\"1002\",\"barcode\":\"4770001000028\",\"quantity\":\"100\",\"price\":\"200\","
                + "\"discount\":\"20\",\"discountRate\":\"10\",\"vat\":\"31\",\"vatRate\":\"21\",\"total\":\"200\"}", bread.toString());

        server.requests.clear();
        // Receipt 1001 is accepted and 1002 is answered with code 409. The test expects both to
        // leave the queue and the cursor to reach the later receipt's time.
        server.answer = request -> json(request.body).get("receiptId").getAsString().equals("1001") ? ACCEPTED : "{\"code\":409}";
        run(new B1SaleSyncTask(saleData, settings, registerDb, logger, app));
        assertEquals(2, server.requests.size());
        // The list is read on the JavaFX thread, so any update already posted there has run first.
        assertTrue(Fx.call(() -> saleData.isEmpty()));
        assertEquals("2025-12-01 10:42:30", savedCursor());
    }

    @Test
    void monitorSendsRegisterSalesToB1UntilStopped() throws Exception {
        App app = Fx.startApp(home, "en");
        Settings settings = pointAtTestServerAndDatabase(app.getSettings());
        // Intervals of 1 keep both loops quick enough to finish inside waitFor's 20-second limit.
        settings.setB1SyncInterval(1);
        settings.setRegisterSaleSyncInterval(1);
        // Product list requests keep the default empty-page reply, and only sale uploads get
        // ACCEPTED.
        Function<B1Server.Request, String> emptyProductList = server.answer;
        server.answer = request -> request.path.endsWith("/register/sale/add") ? ACCEPTED : emptyProductList.apply(request);

        Fx.call(() -> {
            app.startRegisterMonitor();
            return null;
        });
        // Both receipts must be uploaded and the app's queue drained before the monitor flags are
        // checked.
        Fx.waitFor(() -> server.requestsTo("/register/sale/add").size() == 2 && app.getSaleData().isEmpty());
        assertEquals("1002", json(server.requestsTo("/register/sale/add").get(1).body).get("receiptId").getAsString());
        assertTrue(Fx.call(() -> app.monitor.get() && app.connectedToRegister.get()));

        Fx.call(() -> {
            app.stopRegisterMonitor();
            return null;
        });
        // Stopping the monitor must clear both monitor and connectedToRegister.
        assertFalse(Fx.call(() -> app.monitor.get()));
        assertFalse(Fx.call(() -> app.connectedToRegister.get()));
    }

    @Test
    void monitorSyncsProductsAgainAfterAFailedSync() throws Exception {
        App app = Fx.startApp(home, "en");
        pointAtTestServerAndDatabase(app.getSettings()).setRegisterProductSyncInterval(1);
        // The bare array has no code field, so every product reply is unusable. A second list
        // request shows that the monitor tries again rather than giving up.
        server.answer = request -> "[]";

        Fx.call(() -> {
            app.startRegisterMonitor();
            return null;
        });
        Fx.waitFor(() -> server.requestsTo("/reference-book/items/list").size() >= 2);
        assertTrue(Fx.call(() -> app.monitor.get()));
        Fx.call(() -> {
            app.stopRegisterMonitor();
            return null;
        });
    }
}
