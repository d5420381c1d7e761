/*
 * Drives App's main window, settings dialog, log console and about dialog through real JavaFX
 * controls, run on the toolkit thread via Fx.call. Nodes are found by CSS id, and menu items by id
 * across the top-level menus. Dialogs that the app opens on its own are found by scanning the open
 * windows for a DialogPane root, polled with Fx.waitFor. Each test points user.home at a temporary
 * folder, so the settings file it writes and reads starts fresh.
 */
package lt.b1.cash.register.syncer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import lt.b1.cash.register.syncer.logger.LogRecord;
import lt.b1.cash.register.syncer.model.VatMap;
import lt.b1.cash.register.syncer.view.SettingsDialogController;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {

    @TempDir
    Path home;

    @BeforeAll
    static void startToolkit() {
        Fx.start();
    }

    /**
     * Applying CSS first makes controls build their skins, so nodes created inside a skin can also
     * be found.
     */
    private static Node lookup(App app, String selector) throws Exception {
        return Fx.call(() -> {
            app.getPrimaryStage().getScene().getRoot().applyCss();
            return app.getPrimaryStage().getScene().lookup(selector);
        });
    }

    /**
     * Assumes the root is a BorderPane with the MenuBar on top. Only first-level items are
     * collected, and a repeated id keeps the last item.
     */
    private static Map<String, MenuItem> menuItems(App app) {
        Map<String, MenuItem> items = new HashMap<>();
        MenuBar bar = (MenuBar) ((BorderPane) app.getPrimaryStage().getScene().getRoot()).getTop();
        for (Menu menu : bar.getMenus()) {
            for (MenuItem item : menu.getItems()) {
                items.put(item.getId(), item);
            }
        }
        return items;
    }

    @Test
    void startOpensTheMainWindowInEachLanguage() throws Exception {
        // Each language gets its own App and settings folder, and its stage is closed at the end
        // of the pass.
        for (String language : new String[] {"lt", "en"}) {
            App app = Fx.startApp(home, language);
            // The locale pairs the language with its upper-cased form, so lt gives lt_LT.
            ResourceBundle rb = ResourceBundle.getBundle("bundles.LangBundle", new Locale(language, language.toUpperCase()));
            Stage stage = app.getPrimaryStage();
            assertEquals(rb.getString("title"), stage.getTitle());
            assertTrue(stage.isShowing());
            assertNotNull(lookup(app, "#saleTable"));
            Map<String, MenuItem> items = menuItems(app);
            // Before any monitor runs, only the start item is enabled.
            assertFalse(items.get("startMonitorMenuItem").isDisable());
            assertTrue(items.get("stopMonitorMenuItem").isDisable());
            assertTrue(items.get("syncProductsMenuItem").isDisable());
            assertTrue(items.get("deleteProductsMenuItem").isDisable());
            Fx.call(() -> {
                stage.close();
                return null;
            });
        }
    }

    /**
     * Returns the first open window whose root is a DialogPane, or null if there is none. The
     * order of Window.getWindows decides which one if several are open.
     */
    private static DialogPane openDialogPane() {
        return Window.getWindows().stream()
                .filter(window -> window.getScene().getRoot() instanceof DialogPane)
                .map(window -> (DialogPane) window.getScene().getRoot())
                .findFirst().orElse(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsDialogIsFilledFromTheSettingsAndSaveWritesTheFile() throws Exception {
        // The dialog is loaded by hand instead of through App.start, so the settings file sits
        // directly in the temporary folder.
        System.setProperty("user.home", home.toString());
        App app = new App();
        app.loadSettingsFromFile();
        // A mapping of 9 leaves the 21 % choice box empty, as checked below, and that empty box
        // later causes the VAT code error.
        app.getSettings().setRegisterVat21Map(9);
        ResourceBundle rb = ResourceBundle.getBundle("bundles.LangBundle", new Locale("en", "EN"));
        FXMLLoader loader = new FXMLLoader(App.class.getResource("/fxml/SettingsDialog.fxml"), rb);
        Parent page = Fx.call(() -> {
            Parent loaded = loader.load();
            SettingsDialogController loadedController = loader.getController();
            Stage dialogStage = new Stage();
            dialogStage.setScene(new Scene(loaded));
            loadedController.setDialogStage(dialogStage);
            loadedController.setSettings(app.getSettings());
            loadedController.setMainApp(app);

            // Before any edit the dialog shows the default address and port, and the 9 % box shows
            // value 2.
            assertEquals("https://www.b1.lt", ((TextField) loaded.lookup("#b1AddressField")).getText());
            assertEquals("5432", ((TextField) loaded.lookup("#registerDbPortField")).getText());
            assertEquals(2, ((ChoiceBox<VatMap>) loaded.lookup("#registerVat9MapChoiceBox")).getValue().getValue());
            assertNull(((ChoiceBox<VatMap>) loaded.lookup("#registerVat21MapChoiceBox")).getValue());

            ((TextField) loaded.lookup("#b1AddressField")).setText("http://127.0.0.1:8099");
            ((TextField) loaded.lookup("#b1ApiKeyField")).setText("api-key");
            ((TextField) loaded.lookup("#b1PrivateKeyField")).setText("private-key");
            ((TextField) loaded.lookup("#registerDbPortField")).setText("port");
            ((TextField) loaded.lookup("#b1SyncIntervalField")).setText("");
            return loaded;
        });
        SettingsDialogController controller = loader.getController();
        Button save = (Button) page.lookup("#saveButton");

        // runLater returns without waiting, which leaves the test thread free to find and close
        // the alert that save raises.
        Platform.runLater(save::fire);
        Fx.waitFor(() -> openDialogPane() != null);
        DialogPane invalid = Fx.call(MainWindowTest::openDialogPane);
        // Each invalid field adds one line, in this order: the non-numeric port, the empty sync
        // interval and the unset 21 % VAT map.
        assertEquals("No valid register DB port specified.\nNo valid B1 sync period specified.\nNo valid B1 VAT code specified.\n",
                invalid.getContentText());
        Fx.call(() -> {
            ((Button) invalid.lookupButton(ButtonType.OK)).fire();
            // A failed validation must leave the settings unchanged and saveClicked false.
            assertEquals("https://www.b1.lt", app.getSettings().getB1Address());
            assertFalse(controller.isSaveClicked());

            ((TextField) page.lookup("#registerDbPortField")).setText("6543");
            ((TextField) page.lookup("#b1SyncIntervalField")).setText("30");
            ChoiceBox<VatMap> vat9 = (ChoiceBox<VatMap>) page.lookup("#registerVat9MapChoiceBox");
            // Item 5 of the 9 % box carries the value 6, which the restarted App reads back.
            vat9.setValue(vat9.getItems().get(5));
            ChoiceBox<VatMap> vat21 = (ChoiceBox<VatMap>) page.lookup("#registerVat21MapChoiceBox");
            vat21.setValue(vat21.getItems().get(0));
            save.fire();
            assertTrue(controller.isSaveClicked());
            return null;
        });

        // A new App loading the file shows that the values reached disk, not just memory.
        App restarted = new App();
        restarted.loadSettingsFromFile();
        assertEquals("http://127.0.0.1:8099", restarted.getSettings().getB1Address());
        assertEquals("api-key", restarted.getSettings().getB1ApiKey());
        assertEquals("private-key", restarted.getSettings().getB1PrivateKey());
        assertEquals(6543, restarted.getSettings().getRegisterDbPort());
        assertEquals(6, restarted.getSettings().getRegisterVat9Map());
        // connectOnRun is expected to be on after the save.
        assertTrue(restarted.getSettings().getConnectOnRun());
    }

    @Test
    @SuppressWarnings("unchecked")
    void logConsoleShowsLoggedRecords() throws Exception {
        App app = Fx.startApp(home, "en");
        ListView<LogRecord> console = (ListView<LogRecord>) lookup(app, "#consoleListView");
        // The record appears only after the view next drains the Log, hence the wait.
        app.getLogger().warning("register is slow");
        Fx.waitFor(() -> !console.getItems().isEmpty());
        String line = Fx.call(() -> console.getItems().get(0).toString());
        // Each line holds the time to the second, the level, the logger's context in brackets, and
        // the message.
        assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d WARNING \\[main\\] register is slow"), line);

        Button clear = (Button) lookup(app, "#clearConsoleButton");
        Fx.call(() -> {
            clear.fire();
            return null;
        });
        assertTrue(Fx.call(() -> console.getItems().isEmpty()));
    }

    @Test
    void aboutShowsThePomVersion() throws Exception {
        // Takes the first version element in pom.xml, resolved from the working directory.
        Matcher pomVersion = Pattern.compile("<version>([^<]+)</version>").matcher(Files.readString(Path.of("pom.xml")));
        assertTrue(pomVersion.find());
        App app = Fx.startApp(home, "en");
        Platform.runLater(() -> menuItems(app).get("aboutMenuItem").fire());

        Fx.waitFor(() -> openDialogPane() != null);
        DialogPane dialog = Fx.call(MainWindowTest::openDialogPane);
        // The version must appear after "Version: " and end its line.
        assertTrue(dialog.getContentText().contains("Version: " + pomVersion.group(1) + "\n"), dialog.getContentText());
        Fx.call(() -> {
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }
}
