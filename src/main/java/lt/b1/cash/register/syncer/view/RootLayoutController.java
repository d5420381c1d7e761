/*
 * Connects the main window's menu to the App instance, and keeps each menu item's enabled state
 * tied to App's monitor and connectedToRegister properties. FXML injects the items. setMainApp
 * must then run before any handler fires, because every handler except exit reads the app field.
 */
package lt.b1.cash.register.syncer.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuItem;

import lt.b1.cash.register.syncer.App;
import lt.b1.cash.register.syncer.component.B1;

public class RootLayoutController {

    @FXML
    private MenuItem settingsMenuItem;
    @FXML
    private MenuItem resetSettingsMenuItem;
    @FXML
    private MenuItem startMonitorMenuItem;
    @FXML
    private MenuItem stopMonitorMenuItem;
    @FXML
    private MenuItem syncProductsMenuItem;
    @FXML
    private MenuItem deleteProductsMenuItem;

    private App app;

    /**
     * Settings, reset and start are disabled while monitor is true. Stop is disabled while it is
     * false, so exactly one of start and stop is usable at a time. Sync and delete are usable only
     * while connectedToRegister is true.
     */
    public void setMainApp(App mainApp) {
        app = mainApp;
        settingsMenuItem.disableProperty().bind(app.monitor);
        resetSettingsMenuItem.disableProperty().bind(app.monitor);
        startMonitorMenuItem.disableProperty().bind(app.monitor);
        stopMonitorMenuItem.disableProperty().bind(app.monitor.not());
        syncProductsMenuItem.disableProperty().bind(app.connectedToRegister.not());
        deleteProductsMenuItem.disableProperty().bind(app.connectedToRegister.not());
    }

    @FXML
    private void handleEditSettings() {
        app.showSettingsDialog();
    }

    @FXML
    private void handleResetSettings() {
        app.resetSettings();
    }

    @FXML
    private void handleExit() {
        // Ends the process at once with status 0, without calling any App method first.
        System.exit(0);
    }

    @FXML
    private void handleStartMonitor() {
        app.startRegisterMonitor();
    }

    @FXML
    private void handleStopMonitor() {
        app.stopRegisterMonitor();
    }

    @FXML
    private void handleSyncProducts() {
        app.syncProducts();
    }

    @FXML
    private void handleDeleteProducts() {
        app.deleteProducts();
    }

    @FXML
    private void handleAbout() throws IOException {
        Properties properties = new Properties();
        // Reads the version from a classpath resource. Try-with-resources closes the stream, and
        // an IOException from load propagates out of the handler, so no dialog is shown.
        try (InputStream stream = getClass().getResourceAsStream("/main.properties")) {
            properties.load(stream);
        }
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(app.getResourceBundle().getString("title"));
        alert.setHeaderText(null);
        // Each line is a localized label joined directly to its value with no separator added, so
        // each label string must carry its own trailing punctuation or space.
        alert.setContentText(app.getResourceBundle().getString("author") + "Jordan Blake <jordan.blake@mail.example>\n" +
                app.getResourceBundle().getString("appVersion") + properties.getProperty("version") + "\n" +
                app.getResourceBundle().getString("libraryVersion") + B1.VERSION + "\n" +
                app.getResourceBundle().getString("website") + "https://www.cashsync.example/");
        alert.showAndWait();
    }

}
