package lt.b1.cash.register.syncer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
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

    private static Node lookup(App app, String selector) throws Exception {
        return Fx.call(() -> {
            app.getPrimaryStage().getScene().getRoot().applyCss();
            return app.getPrimaryStage().getScene().lookup(selector);
        });
    }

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
        for (String language : new String[] {"lt", "en"}) {
            App app = Fx.startApp(home, language);
            ResourceBundle rb = ResourceBundle.getBundle("bundles.LangBundle", new Locale(language, language.toUpperCase()));
            Stage stage = app.getPrimaryStage();
            assertEquals(rb.getString("title"), stage.getTitle());
            assertTrue(stage.isShowing());
            assertNotNull(lookup(app, "#saleTable"));
            Map<String, MenuItem> items = menuItems(app);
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

    @Test
    @SuppressWarnings("unchecked")
    void settingsDialogIsFilledFromTheSettingsAndSaveWritesTheFile() throws Exception {
        System.setProperty("user.home", home.toString());
        App app = new App();
        app.loadSettingsFromFile();
        ResourceBundle rb = ResourceBundle.getBundle("bundles.LangBundle", new Locale("en", "EN"));
        Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/fxml/SettingsDialog.fxml"), rb);
            Parent page = loader.load();
            SettingsDialogController controller = loader.getController();
            controller.setDialogStage(new Stage());
            controller.setSettings(app.getSettings());
            controller.setMainApp(app);

            assertEquals("https://www.b1.lt", ((TextField) page.lookup("#b1AddressField")).getText());
            assertEquals("5432", ((TextField) page.lookup("#registerDbPortField")).getText());
            ChoiceBox<VatMap> vat9 = (ChoiceBox<VatMap>) page.lookup("#registerVat9MapChoiceBox");
            assertEquals(2, vat9.getValue().getValue());

            ((TextField) page.lookup("#b1AddressField")).setText("http://127.0.0.1:8099");
            ((TextField) page.lookup("#b1ApiKeyField")).setText("api-key");
            ((TextField) page.lookup("#b1PrivateKeyField")).setText("private-key");
            ((TextField) page.lookup("#registerDbPortField")).setText("6543");
            vat9.setValue(vat9.getItems().get(5));
            ((Button) page.lookup("#saveButton")).fire();
            assertTrue(controller.isSaveClicked());
            return null;
        });

        App restarted = new App();
        restarted.loadSettingsFromFile();
        assertEquals("http://127.0.0.1:8099", restarted.getSettings().getB1Address());
        assertEquals("api-key", restarted.getSettings().getB1ApiKey());
        assertEquals("private-key", restarted.getSettings().getB1PrivateKey());
        assertEquals(6543, restarted.getSettings().getRegisterDbPort());
        assertEquals(6, restarted.getSettings().getRegisterVat9Map());
        assertTrue(restarted.getSettings().getConnectOnRun());
    }

    @Test
    @SuppressWarnings("unchecked")
    void logConsoleShowsLoggedRecords() throws Exception {
        App app = Fx.startApp(home, "en");
        ListView<LogRecord> console = (ListView<LogRecord>) lookup(app, "#consoleListView");
        app.getLogger().warning("register is slow");
        Fx.waitFor(() -> !console.getItems().isEmpty());
        String line = Fx.call(() -> console.getItems().get(0).toString());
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
        Matcher pomVersion = Pattern.compile("<version>([^<]+)</version>").matcher(Files.readString(Path.of("pom.xml")));
        assertTrue(pomVersion.find());
        App app = Fx.startApp(home, "en");
        Platform.runLater(() -> menuItems(app).get("aboutMenuItem").fire());

        Callable<DialogPane> findAbout = () -> Window.getWindows().stream()
                .filter(window -> window.getScene().getRoot() instanceof DialogPane)
                .map(window -> (DialogPane) window.getScene().getRoot())
                .findFirst().orElse(null);
        Fx.waitFor(() -> findAbout.call() != null);
        DialogPane dialog = Fx.call(findAbout);
        assertTrue(dialog.getContentText().contains("Version: " + pomVersion.group(1) + "\n"), dialog.getContentText());
        Fx.call(() -> {
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }
}
