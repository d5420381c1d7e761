/*
 * Checks the register side against the sample database, which is reset before each test. It covers
 * the connection check, the sale reader and its cursor, product writes into plu, the repeating
 * sale monitor and the connected flag. Tasks run on the test thread and hand back their result or
 * failure through get. The sample data holds two receipts, whose newest time 2025-12-01 10:42:30
 * recurs throughout as the expected cursor.
 */
package lt.b1.cash.register.syncer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Duration;

import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Log;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Product;
import lt.b1.cash.register.syncer.model.Sale;
import lt.b1.cash.register.syncer.model.SaleItem;
import lt.b1.cash.register.syncer.model.Settings;
import lt.b1.cash.register.syncer.service.RegisterSaleMonitorService;
import lt.b1.cash.register.syncer.task.RegisterSaleSyncTask;
import lt.b1.cash.register.syncer.task.TestRegisterConnectionTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.util.PSQLException;

class RegisterJobsTest {

    private final ResourceBundle rb = ResourceBundle.getBundle("bundles.LangBundle", new Locale("en", "EN"));
    private final Logger logger = new Logger(new Log(), "test");

    @BeforeAll
    static void startToolkit() {
        Fx.start();
    }

    @BeforeEach
    void resetDatabase() throws Exception {
        RegisterDatabase.reset();
    }

    @Test
    void testRegisterConnectionPassesWithTheRightValuesAndFailsWithAWrongPassword() throws Exception {
        TestRegisterConnectionTask right = new TestRegisterConnectionTask("127.0.0.1", "5432", "sqlpos", "register", "register");
        right.run();
        right.get();

        TestRegisterConnectionTask wrong = new TestRegisterConnectionTask("127.0.0.1", "5432", "sqlpos", "register", "wrong");
        wrong.run();
        ExecutionException failure = assertThrows(ExecutionException.class, wrong::get);
        // The driver's exception for the wrong password arrives as the cause of the
        // ExecutionException.
        assertTrue(failure.getCause() instanceof PSQLException);
    }

    /**
     * Returns the task's value, which is the cursor after the newest receipt read.
     */
    private String runSaleMonitor(ObservableList<Sale> saleData, RegisterDB registerDb, String cursor) throws Exception {
        RegisterSaleSyncTask task = new RegisterSaleSyncTask(saleData, registerDb, cursor, logger);
        task.run();
        String next = task.get();
        // The sales are added on the FX thread; this waits until that has run.
        Fx.call(() -> null);
        return next;
    }

    @Test
    void saleMonitorQueuesReceiptsNewerThanTheCursorOnce() throws Exception {
        // A receipt paid by card alone may have no cash amount at all.
        RegisterDatabase.execute("alter table sales alter column grynais drop not null; update sales set grynais = null where docid = '1002'");
        RegisterDB registerDb = new RegisterDB(RegisterDatabase.settings(), rb, logger);
        ObservableList<Sale> saleData = FXCollections.observableArrayList();

        // The cursor moves to the newest receipt's time. A second run from the old cursor returns
        // that time again without adding duplicates, so the list still holds two sales.
        String cursor = runSaleMonitor(saleData, registerDb, "1990-01-01 00:00:00");
        assertEquals("2025-12-01 10:42:30", cursor);
        assertEquals("2025-12-01 10:42:30", runSaleMonitor(saleData, registerDb, "1990-01-01 00:00:00"));
        assertEquals(2, saleData.size());

        Sale cash = saleData.get(0);
        assertEquals(1001, cash.getReceiptId());
        assertEquals("15", cash.getCustomReceiptNumber());
        assertEquals("2025-12-01", cash.getReceiptDate().toString());
        // Amounts are hundredths, so 638 stands for 6.38.
        assertEquals(638, cash.getPaidWithMoney());
        assertEquals(0, cash.getPaidWithCard());
        assertEquals(638, cash.getTotal());
        assertEquals(93, cash.getVat());
        assertEquals(20, cash.getDiscount());
        assertEquals("K1", cash.getCashRegisterNumber());
        assertEquals("2025-12-01 09:15:00", cash.getDateTime());
        Sale card = saleData.get(1);
        // Receipt 1002 had its cash set to null above and still reads as 0.
        assertEquals(0, card.getPaidWithMoney());
        assertEquals(1418, card.getPaidWithCard());
        assertEquals("LOJ-0001", card.getLoyaltyCardNumber());

        ObservableList<Sale> fromCursor = FXCollections.observableArrayList();
        // Starting from the newest receipt's own time yields nothing, so only strictly newer
        // receipts are read, and the cursor comes back unchanged.
        assertEquals(cursor, runSaleMonitor(fromCursor, registerDb, cursor));
        assertTrue(fromCursor.isEmpty());

        List<SaleItem> items = registerDb.getSaleItems(cash);
        assertEquals(3, items.size());
        SaleItem bread = items.get(1);
        assertEquals("Duona", bread.getName());
        assertEquals("1002", bread.getCode());
        assertEquals(100, bread.getQuantity());
        assertEquals(200, bread.getPrice());
        assertEquals(20, bread.getDiscount());
        // Rates stay multiplied by 100 here, so 1000 means 10 % and 2100 means 21 %.
        assertEquals(1000, bread.getDiscountRate());
        assertEquals(2100, bread.getVatRate());
        assertEquals(31, bread.getVat());
        assertEquals(200, bread.getTotal());
        assertEquals(3, registerDb.getSaleItems(card).size());
    }

    @Test
    void upsertProductWritesActiveGroupedProductsWithMappedVat() throws Exception {
        Settings settings = RegisterDatabase.settings();
        // With the 21 % rate mapped to code 5, product 7 below is written with vat 5.
        settings.setRegisterVat21Map(5);
        RegisterDB registerDb = new RegisterDB(settings, rb, logger);

        // Price 129 is written as 1.29. The seventh and eighth constructor values land in freeprc
        // and cialoqty.
        assertTrue(registerDb.upsertProduct(new Product(7, "P7", "477", "Milk", 129, 21, null, 1, 3, "Dairy", true)));
        assertTrue(registerDb.upsertProduct(new Product(8, "P8", null, "Tea", 250, 9, 1, 0, 4, "Drinks", true)));
        assertEquals(List.of("7;Milk;P7;477;1.29;5;1;3;Dairy;null", "8;Tea;P8;null;2.50;2;0;4;Drinks;1"), RegisterDatabase.pluRows());

        // Writing id 7 again replaces its row, and the rate of 15 is written as code 0.
        assertTrue(registerDb.upsertProduct(new Product(7, "P7", "477", "Milk 1 l", 139, 15, 0, 0, 3, "Dairy", true)));
        assertEquals("7;Milk 1 l;P7;477;1.39;0;0;3;Dairy;0", RegisterDatabase.pluRows().get(0));

        // An inactive product, a null group and group 0 are all skipped with false, so plu keeps
        // its two rows.
        assertFalse(registerDb.upsertProduct(new Product(9, "P9", null, "Old", 100, 21, 0, 0, 3, "Dairy", false)));
        assertFalse(registerDb.upsertProduct(new Product(10, "P10", null, "Loose", 100, 21, 0, 0, null, null, true)));
        assertFalse(registerDb.upsertProduct(new Product(11, "P11", null, "Zero", 100, 21, 0, 0, 0, null, true)));
        assertEquals(2, RegisterDatabase.pluRows().size());

        // deleteProducts reports true and leaves plu empty.
        assertTrue(registerDb.deleteProducts());
        assertTrue(RegisterDatabase.pluRows().isEmpty());
    }

    @Test
    void saleMonitorStoppedAndStartedAgainResumesFromItsCursor() throws Exception {
        RegisterDB registerDb = new RegisterDB(RegisterDatabase.settings(), rb, logger);
        ObservableList<Sale> saleData = FXCollections.observableArrayList();
        RegisterSaleMonitorService service = Fx.call(() -> {
            RegisterSaleMonitorService monitor = new RegisterSaleMonitorService(saleData, RegisterDatabase.settings(), rb, registerDb, logger);
            monitor.setPeriod(Duration.seconds(1));
            monitor.start();
            return monitor;
        });
        // Waits until a run has returned the newest receipt's time and both sales are queued.
        Fx.waitFor(() -> "2025-12-01 10:42:30".equals(service.getLastValue()) && saleData.size() == 2);

        // The queue is cleared before the restart so that any re-queued receipt would show. The
        // restarted service must reach the same cursor and leave the queue empty.
        Fx.call(() -> {
            service.cancel();
            saleData.clear();
            service.restart();
            return null;
        });
        Fx.waitFor(() -> "2025-12-01 10:42:30".equals(service.getLastValue()));
        assertTrue(Fx.call(() -> saleData.isEmpty()));
        Fx.call(service::cancel);
    }

    @Test
    void closingTheConnectionClearsConnected() throws Exception {
        RegisterDB registerDb = new RegisterDB(RegisterDatabase.settings(), rb, logger);
        // A new RegisterDB reports connected at once, and closeDbConnection must clear that flag.
        assertTrue(registerDb.connectedProperty().get());
        registerDb.closeDbConnection();
        assertFalse(registerDb.connectedProperty().get());
    }
}
