/*
 * Runs a JavaFX desktop program that links a cash register database with periodic sale and product
 * services. Startup reads settings from an XML file in a .b1syncer folder under the user's home
 * and picks the resource bundle from the saved language and locale. It then takes a file lock so
 * that a second copy exits, and builds the window from FXML. A background task opens the database;
 * on success three periodic services are created over that handle and the shared sale list, and a
 * failure in any one of them stops all three. Settings are written back on exit with the lock flag
 * cleared.
 */
package lt.b1.cash.register.syncer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import lt.b1.cash.register.syncer.component.RegisterDB;
import lt.b1.cash.register.syncer.logger.Log;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Sale;
import lt.b1.cash.register.syncer.model.Settings;
import lt.b1.cash.register.syncer.service.B1SaleSyncService;
import lt.b1.cash.register.syncer.service.RegisterProductMonitorService;
import lt.b1.cash.register.syncer.service.RegisterSaleMonitorService;
import lt.b1.cash.register.syncer.task.RegisterConnectionTask;
import lt.b1.cash.register.syncer.task.RegisterProductDeleteTask;
import lt.b1.cash.register.syncer.task.RegisterProductSyncTask;
import lt.b1.cash.register.syncer.view.RootLayoutController;
import lt.b1.cash.register.syncer.view.SaleOverviewController;
import lt.b1.cash.register.syncer.view.SettingsDialogController;

/**
 * Holds the shared state that controllers and services reach through the getters below: settings,
 * resource bundle, logger, database handle and sale list.
 */
public final class App extends Application {

    public Stage primaryStage;
    /**
     * False until the first successful connection; after that it follows the binding set in
     * startRegisterMonitor.
     */
    public BooleanProperty monitor = new SimpleBooleanProperty(false);
    /**
     * Follows the database handle's connected property once a connection succeeds, and is rebound
     * on each reconnect.
     */
    public BooleanProperty connectedToRegister = new SimpleBooleanProperty(false);

    private final Log log;
    private final Logger logger;
    private BorderPane rootLayout;
    /**
     * Shared with both sale services and cleared on each successful connection and on stop, so it
     * only holds sales from the current connection.
     */
    private final ObservableList<Sale> saleData = FXCollections.observableArrayList();
    private RegisterDB registerDb;
    private Settings settings;
    private ResourceBundle rb;
    private RegisterSaleMonitorService registerSaleMonitorService;
    private B1SaleSyncService b1SaleSyncService;
    private RegisterProductMonitorService registerProductMonitorService;
    /**
     * Stays null if the lock file could not be opened, in which case no single-instance check
     * takes place.
     */
    private FileLock instanceLock;

    public App() {
        log = new Log();
        logger = new Logger(log, "main");
    }

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        // Settings must be loaded first, because the bundle locale and the connect-on-run choice
        // both come from them.
        loadSettingsFromFile();
        rb = ResourceBundle.getBundle("bundles.LangBundle", new Locale (settings.getLanguage(), settings.getLocale()));
        this.primaryStage = primaryStage;
        this.primaryStage.setTitle(rb.getString("title"));
        // Called after rb is set because the alert text comes from the bundle, and before
        // initRootLayout so that a second copy exits before any window is shown.
        enforceSingleInstance();
        initRootLayout();
        showSaleOverview();

        // When connect-on-run is set, the connection starts without user action; otherwise it
        // waits for a call from the views.
        if (settings.getConnectOnRun()) {
            startRegisterMonitor();
        }
    }

    @Override
    public void stop() {
        // The stored lock flag is cleared first, so the file that is written never carries it as
        // set.
        settings.setIsLocked(false);
        saveSettingsToFile();
    }

    public void enforceSingleInstance() {
        try {
            // The lock is held for the life of the program; the system frees it however the
            // program ends.
            instanceLock = new RandomAccessFile(new File(getSettingsFilePath(), "instance.lock"), "rw").getChannel().tryLock();
        } catch (IOException ex) {
            // The lock file could not be opened, so the error is logged and startup goes on
            // without the check.
            logger.error(ex.getMessage(), ex.getStackTrace());
            return;
        }
        // tryLock returns null when another program already holds the lock, so this copy shows an
        // error and exits.
        if (instanceLock == null) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(rb.getString("error"));
            alert.setHeaderText(null);
            alert.setContentText(rb.getString("anotherInstanceIsRunning"));
            alert.showAndWait();
            System.exit(0);
        }
    }

    public void initRootLayout() {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(App.class.getResource("/fxml/RootLayout.fxml"));
            rootLayout = loader.load();
            Scene scene = new Scene(rootLayout);
            primaryStage.setScene(scene);
            RootLayoutController controller = loader.getController();
            // Gives the controller a reference back to this object so that its handlers can reach
            // the methods and properties here.
            controller.setMainApp(this);
            primaryStage.show();
        } catch (IOException ex) {
            // On a load failure the error is only logged, and primaryStage.show() is never
            // reached.
            logger.error(ex.getMessage(), ex.getStackTrace());
        }
    }

    public void showSaleOverview() {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(App.class.getResource("/fxml/SaleOverview.fxml"));
            AnchorPane saleOverview = loader.load();
            // Needs rootLayout from initRootLayout, which is why start calls that method first.
            rootLayout.setCenter(saleOverview);
            primaryStage.getScene().getStylesheets().add("/styles/log-view.css");
            SaleOverviewController controller = loader.getController();
            controller.setMainApp(this);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace());
        }
    }

    /**
     * Blocks until the modal dialog closes, then reports whether save was clicked; returns false
     * if the dialog's FXML cannot be loaded.
     */
    public boolean showSettingsDialog() {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(App.class.getResource("/fxml/SettingsDialog.fxml"));
            AnchorPane page = loader.load();
            Stage dialogStage = new Stage();
            dialogStage.setTitle(rb.getString("settings"));
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            dialogStage.setResizable(false);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);
            SettingsDialogController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            // The dialog gets the same Settings object that this class holds, not a copy.
            controller.setSettings(settings);
            controller.setMainApp(this);
            dialogStage.showAndWait();
            return controller.isSaveClicked();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace());
            return false;
        }
    }

    /**
     * Opens the connection on a daemon thread so that the UI thread is not blocked. The task's
     * state changes arrive on the JavaFX thread, and that is where the services are set up.
     */
    public void startRegisterMonitor() {
        RegisterConnectionTask task = new RegisterConnectionTask(getSettings(), getResourceBundle(), getRegisterDb(), getLogger());
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState.equals(Worker.State.RUNNING)) {
                logger.debug(rb.getString("connectingToRegisterDb"));
            } else if (newState.equals(Worker.State.SUCCEEDED)) {
                logger.debug(rb.getString("connectedToRegisterDb"));

                // Clears sales left from an earlier connection before the new services start
                // filling the list.
                getSaleData().clear();
                this.setRegisterDb(task.getValue());

                // A service left from an earlier connection is cancelled before it is replaced, so
                // two services never work on the same list.
                if (b1SaleSyncService != null) {
                    b1SaleSyncService.cancel();
                }
                b1SaleSyncService = new B1SaleSyncService(getSaleData(), getSettings(), getResourceBundle(), getRegisterDb(), getLogger(), App.this);
                // Each period comes from settings in whole seconds; for example an interval of 30
                // gives Duration.seconds(30).
                b1SaleSyncService.setPeriod(Duration.seconds(getSettings().getB1SyncInterval()));
                listenRegisterSaleSyncService(b1SaleSyncService);
                b1SaleSyncService.start();

                if (registerSaleMonitorService != null) {
                    registerSaleMonitorService.cancel();
                }
                registerSaleMonitorService = new RegisterSaleMonitorService(getSaleData(), getSettings(), getResourceBundle(), getRegisterDb(), getLogger());
                registerSaleMonitorService.setPeriod(Duration.seconds(getSettings().getRegisterSaleSyncInterval()));
                listenRegisterSaleMonitorService(registerSaleMonitorService);
                registerSaleMonitorService.start();

                if (registerProductMonitorService != null) {
                    registerProductMonitorService.cancel();
                }
                registerProductMonitorService = new RegisterProductMonitorService(getSettings(), getResourceBundle(), getRegisterDb(), getLogger());
                registerProductMonitorService.setPeriod(Duration.seconds(getSettings().getRegisterProductSyncInterval()));
                listenRegisterProductMonitorService(registerProductMonitorService);
                registerProductMonitorService.start();

                // Drops the binding to the previous services before binding to the new ones.
                monitor.unbind();
                // True only while each of the three services is neither FAILED nor CANCELLED; for
                // example, cancelling the product service makes it false even though both sale
                // services keep running.
                monitor.bind(Bindings.and(Bindings.and(
                        b1SaleSyncService.stateProperty().isNotEqualTo(Worker.State.FAILED).and(b1SaleSyncService.stateProperty().isNotEqualTo(Worker.State.CANCELLED)),
                        registerSaleMonitorService.stateProperty().isNotEqualTo(Worker.State.FAILED).and(registerSaleMonitorService.stateProperty().isNotEqualTo(Worker.State.CANCELLED))),
                        registerProductMonitorService.stateProperty().isNotEqualTo(Worker.State.FAILED).and(registerProductMonitorService.stateProperty().isNotEqualTo(Worker.State.CANCELLED)))
                );
                connectedToRegister.unbind();
                connectedToRegister.bind(getRegisterDb().connectedProperty());
            } else if (newState.equals(Worker.State.FAILED)) {
                // Nothing is replaced on failure, so services from an earlier connection, if there
                // are any, keep their state.
                logger.error(rb.getString("unableToConnectToRegisterDb"));
            } else if (newState.equals(Worker.State.CANCELLED)) {
                logger.error(rb.getString("connectionToRegisterDbIsCanceled"));
            }
        });
        Thread thread = new Thread(task);
        // As a daemon, the thread does not keep the JVM alive after the window closes.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Needs a prior successful connection, since before that the three service fields and
     * registerDb are null.
     */
    public void stopRegisterMonitor() {
        b1SaleSyncService.cancel();
        registerSaleMonitorService.cancel();
        registerProductMonitorService.cancel();
        registerDb.closeDbConnection();
        // Clearing the list leaves no sales from the closed connection on view.
        getSaleData().clear();
    }

    private void listenRegisterSaleSyncService(B1SaleSyncService service) {
        // Any single service that stays failed, once it no longer restarts, stops all monitoring,
        // cancels the other services and closes the database connection.
        service.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState.equals(Worker.State.FAILED)) {
                stopRegisterMonitor();
            }
        });
    }

    /**
     * Same rule as for the sale sync service: when this service reaches FAILED, all monitoring
     * stops.
     */
    private void listenRegisterSaleMonitorService(RegisterSaleMonitorService service) {
        service.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState.equals(Worker.State.FAILED)) {
                stopRegisterMonitor();
            }
        });
    }

    /**
     * Same rule again, applied to the product monitor service.
     */
    private void listenRegisterProductMonitorService(RegisterProductMonitorService service) {
        service.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState.equals(Worker.State.FAILED)) {
                stopRegisterMonitor();
            }
        });
    }

    /**
     * Runs the product sync once on a daemon thread with the current database handle, which is
     * still null before the first connection. The outcome is only logged.
     */
    public void syncProducts() {
        RegisterProductSyncTask task = new RegisterProductSyncTask(getSettings(), getRegisterDb(), getResourceBundle(), getLogger());
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState.equals(Worker.State.RUNNING)) {
                logger.debug(rb.getString("syncingProducts"));
            } else if (newState.equals(Worker.State.SUCCEEDED)) {
                logger.info(rb.getString("finishedSyncingProducts"));
            } else if (newState.equals(Worker.State.FAILED)) {
                logger.error(rb.getString("unableToSyncProducts"));
            }
        });
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    public void deleteProducts() {
        // Unlike the sync task, this task gets neither settings nor bundle, only the handle and
        // the logger.
        RegisterProductDeleteTask task = new RegisterProductDeleteTask(getRegisterDb(), getLogger());
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState.equals(Worker.State.RUNNING)) {
                logger.debug(rb.getString("deletingProducts"));
            } else if (newState.equals(Worker.State.SUCCEEDED)) {
                logger.info(rb.getString("finishedDeletingProducts"));
            } else if (newState.equals(Worker.State.FAILED)) {
                logger.error(rb.getString("unableToDeleteProducts"));
            }
        });
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Loads settings from the settings file. The current settings will be
     * replaced.
     */
    public void loadSettingsFromFile() {
        try {
            // getSettingsFile creates the file when it is absent, so a first run hands an empty
            // file to the unmarshaller; that parse fails and falls back to defaults.
            File file = getSettingsFile();

            JAXBContext context = JAXBContext.newInstance(Settings.class);
            Unmarshaller um = context.createUnmarshaller();

            // Reading XML from the file and unmarshalling.
            settings = (Settings) um.unmarshal(file);
        } catch (JAXBException ex) {
            // Any read or parse failure, including an empty file, replaces the settings with
            // defaults and logs nothing.
            settings = new Settings();
        }
    }

    /**
     * Saves the current settings data to file.
     */
    public boolean saveSettingsToFile() {
        File file = getSettingsFile();

        try {
            JAXBContext context = JAXBContext.newInstance(Settings.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.marshal(settings, file);
            return true;
        } catch (JAXBException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace());
        }
        // Reached only after a logged marshalling error, so callers can tell that the save failed.
        return false;
    }

    /**
     * Resets settings in the settings file to default.
     */
    public boolean resetSettings() {
        // The defaults replace the settings in memory as well as on disk, so later reads see them
        // at once.
        settings = new Settings();
        return saveSettingsToFile();
    }

    /**
     * Returns the file where settings are kept.
     */
    public File getSettingsFile() {
        // createNewFile does nothing when the file already exists; a failure to create it is
        // logged and the File is returned anyway.
        File file = new File(getSettingsFilePath(), "settings.xml");
        try {
            file.createNewFile();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace());
        }
        return file;
    }

    public File getSettingsFilePath() {
        // The folder sits directly under the user's home, for example a home of /home/ana gives
        // /home/ana/.b1syncer.
        String fullPath = System.getProperty("user.home") + File.separator + ".b1syncer";
        File path = new File(fullPath);
        // mkdir makes only the last folder and does nothing if it already exists; its result is
        // not checked.
        path.mkdir();
        return path;
    }

    public Settings getSettings() {
        return settings;
    }

    public ResourceBundle getResourceBundle() { return rb; }

    public Logger getLogger() {
        return logger;
    }

    public RegisterDB getRegisterDb() {
        return registerDb;
    }

    public void setRegisterDb(RegisterDB value) {
        registerDb = value;
    }

    public ObservableList<Sale> getSaleData() {
        return saleData;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }
}
