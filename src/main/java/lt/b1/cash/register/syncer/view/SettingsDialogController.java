/*
 * Edits a Settings object in a modal-style dialog. It fills controls from the object, validates
 * them, copies them back, and runs connection tests on background threads. Before use, FXML runs
 * initialize, which fills the choice lists and binds the test buttons. The caller must then supply
 * App, the stage and the Settings, and setSettings copies the values into the controls. handleSave
 * validates, writes the values back into that same Settings object, asks App to save the file and
 * closes the stage. The caller reads isSaveClicked afterwards. Two boolean flags are shared
 * between the test handlers and the bindings made in initialize: each disables its test button and
 * shows its spinner while its test runs.
 */
package lt.b1.cash.register.syncer.view;

import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lt.b1.cash.register.syncer.App;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Settings;
import lt.b1.cash.register.syncer.model.SupportedLanguage;
import lt.b1.cash.register.syncer.model.SyncInterval;
import lt.b1.cash.register.syncer.model.VatMap;
import lt.b1.cash.register.syncer.task.TestB1ConnectionTask;
import lt.b1.cash.register.syncer.task.TestRegisterConnectionTask;

public class SettingsDialogController {

    @FXML
    private ChoiceBox<SupportedLanguage> languageChoiceBox;
    @FXML
    private TextField b1AddressField;
    @FXML
    private TextField b1ApiKeyField;
    @FXML
    private TextField b1PrivateKeyField;
    @FXML
    private TextField registerDbAddressField;
    @FXML
    private TextField registerDbPortField;
    @FXML
    private TextField registerDbNameField;
    @FXML
    private TextField registerDbUserField;
    @FXML
    private TextField registerDbPasswordField;
    @FXML
    private CheckBox syncBeforeCloseField;
    @FXML
    private CheckBox debugField;
    @FXML
    private TextField b1SyncIntervalField;
    @FXML
    private TextField registerSaleSyncIntervalField;
    @FXML
    private ChoiceBox<SyncInterval> registerProductSyncIntervalChoiceBox;
    @FXML
    private TextField registerProductSyncWithAttributesField;
    @FXML
    private Button testB1ConnectionBtn;
    @FXML
    private Button testRegisterConnectionBtn;
    @FXML
    private ProgressIndicator testRegisterConnectionProgressIndicator;
    @FXML
    private ProgressIndicator testB1ConnectionProgressIndicator;
    @FXML
    private Hyperlink documentationHyperlink;
    @FXML
    private ChoiceBox<VatMap> registerVat21MapChoiceBox;
    @FXML
    private ChoiceBox<VatMap> registerVat9MapChoiceBox;
    @FXML
    private ChoiceBox<VatMap> registerVat5MapChoiceBox;
    @FXML
    private ChoiceBox<VatMap> registerVat0MapChoiceBox;

    private ResourceBundle resource;
    private Stage dialogStage;
    private App app;
    private Logger logger;
    private Settings settings;
    /**
     * Becomes true only after validation passes in handleSave; cancel or closing the window leaves
     * it false.
     */
    private boolean saveClicked = false;
    /**
     * Set by the task state listeners and read only through the bindings made in initialize.
     */
    private BooleanProperty testingB1Connection = new SimpleBooleanProperty(false);
    private BooleanProperty testingRegisterConnection = new SimpleBooleanProperty(false);
    /**
     * setSettings selects the option whose value equals the stored language. A stored value
     * matching neither option leaves the box empty, and isInputValid then blocks saving until the
     * user picks one.
     */
    private final ObservableList<SupportedLanguage> supportedLanguages = FXCollections.observableArrayList(
            new SupportedLanguage("lt", "LT"),
            new SupportedLanguage("en", "EN")
    );
    /**
     * The stored number and the shown label differ: picking "12" stores 43200 and "24" stores
     * 86400. A stored interval equal to neither number leaves the box empty and blocks saving.
     */
    private final ObservableList<SyncInterval> registerProductSyncIntervalData = FXCollections.observableArrayList(
            new SyncInterval(43200, "12"),
            new SyncInterval(86400, "24")
    );
    /**
     * One list backs all four VAT choice boxes, so each box offers the same six options. A stored
     * mapping outside 1 to 6 leaves that box empty and blocks saving.
     */
    private final ObservableList<VatMap> registerVatMapData = FXCollections.observableArrayList(
            new VatMap(1, "1"),
            new VatMap(2, "2"),
            new VatMap(3, "3"),
            new VatMap(4, "4"),
            new VatMap(5, "5"),
            new VatMap(6, "6")
    );
    /**
     * Only logged when the link is clicked; it is not opened.
     */
    private final String documentationUrl = "https://www.cashsync.example/doc/api";

    @FXML
    private void initialize() {
        languageChoiceBox.setItems(supportedLanguages);
        registerProductSyncIntervalChoiceBox.setItems(registerProductSyncIntervalData);
        // While a flag is true its button stays disabled and its spinner visible, so a second test
        // of the same kind cannot start until the first finishes.
        testB1ConnectionBtn.disableProperty().bind(testingB1Connection);
        testB1ConnectionProgressIndicator.visibleProperty().bind(testingB1Connection);
        testRegisterConnectionBtn.disableProperty().bind(testingRegisterConnection);
        testRegisterConnectionProgressIndicator.visibleProperty().bind(testingRegisterConnection);
        registerVat21MapChoiceBox.setItems(registerVatMapData);
        registerVat9MapChoiceBox.setItems(registerVatMapData);
        registerVat5MapChoiceBox.setItems(registerVatMapData);
        registerVat0MapChoiceBox.setItems(registerVatMapData);
    }

    /**
     * The logger is used by both test handlers and the link handler, so this must run before the
     * dialog is shown.
     */
    public void setMainApp(App mainApp) {
        app = mainApp;
        logger = app.getLogger();
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Keeps the reference it is given: handleSave later changes this same object, so the caller
     * sees saved values in place and never gets a copy.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
        for (SupportedLanguage supportedLanguage : supportedLanguages) {
            // equals is called on the option's value, so a null stored language simply matches
            // nothing.
            if (supportedLanguage.getValue().equals(settings.getLanguage())) {
                languageChoiceBox.setValue(supportedLanguage);
            }
        }
        b1AddressField.setText(settings.getB1Address());
        b1ApiKeyField.setText(settings.getB1ApiKey());
        b1PrivateKeyField.setText(settings.getB1PrivateKey());
        registerDbAddressField.setText(settings.getRegisterDbAddress());
        // Number settings are shown as decimal text. isInputValid later requires digits only
        // before they are parsed back.
        registerDbPortField.setText(Integer.toString(settings.getRegisterDbPort()));
        registerDbNameField.setText(settings.getRegisterDbName());
        registerDbUserField.setText(settings.getRegisterDbUser());
        registerDbPasswordField.setText(settings.getRegisterDbPassword());
        registerProductSyncWithAttributesField.setText(settings.getRegisterProductSyncWithAttributes());
        syncBeforeCloseField.setSelected(settings.getSyncBeforeClose());
        debugField.setSelected(settings.getDebug());
        b1SyncIntervalField.setText(Integer.toString(settings.getB1SyncInterval()));
        registerSaleSyncIntervalField.setText(Integer.toString(settings.getRegisterSaleSyncInterval()));
        for (SyncInterval syncInterval : registerProductSyncIntervalData) {
            if (syncInterval.getInterval().equals(settings.getRegisterProductSyncInterval())) {
                registerProductSyncIntervalChoiceBox.setValue(syncInterval);
            }
        }
        // A single pass sets each of the four boxes independently, so two boxes may end up on the
        // same option.
        for (VatMap vatMap : registerVatMapData) {
            if (vatMap.getValue().equals(settings.getRegisterVat21Map())) {
                registerVat21MapChoiceBox.setValue(vatMap);
            }
            if (vatMap.getValue().equals(settings.getRegisterVat9Map())) {
                registerVat9MapChoiceBox.setValue(vatMap);
            }
            if (vatMap.getValue().equals(settings.getRegisterVat5Map())) {
                registerVat5MapChoiceBox.setValue(vatMap);
            }
            if (vatMap.getValue().equals(settings.getRegisterVat0Map())) {
                registerVat0MapChoiceBox.setValue(vatMap);
            }
        }
    }

    /**
     * Read by the caller after the dialog closes to tell a save from a cancel.
     */
    public boolean isSaveClicked() {
        return saveClicked;
    }

    @FXML
    private void handleSave() {
        // isInputValid checks that the port and interval fields hold digits for Integer.parseInt
        // and that no choice box is left empty, so the chained getValue() calls have a value.
        if (isInputValid()) {
            settings.setLanguage(languageChoiceBox.getValue().getValue());
            settings.setB1Address(b1AddressField.getText());
            settings.setB1ApiKey(b1ApiKeyField.getText());
            settings.setB1PrivateKey(b1PrivateKeyField.getText());
            settings.setRegisterDbAddress(registerDbAddressField.getText());
            // Safe to parse here only because isInputValid has required one or more digits in this
            // field.
            settings.setRegisterDbPort(Integer.parseInt(registerDbPortField.getText()));
            settings.setRegisterDbName(registerDbNameField.getText());
            settings.setRegisterDbUser(registerDbUserField.getText());
            settings.setRegisterDbPassword(registerDbPasswordField.getText());
            settings.setSyncBeforeClose(syncBeforeCloseField.isSelected());
            settings.setDebug(debugField.isSelected());
            settings.setB1SyncInterval(Integer.parseInt(b1SyncIntervalField.getText()));
            settings.setRegisterSaleSyncInterval(Integer.parseInt(registerSaleSyncIntervalField.getText()));
            settings.setRegisterProductSyncWithAttributes(registerProductSyncWithAttributesField.getText());
            // Stores the option's interval number, not its label, e.g. 43200 when "12" is chosen.
            settings.setRegisterProductSyncInterval(registerProductSyncIntervalChoiceBox.getValue().getInterval());
            // Always set to true on save, whatever the dialog shows.
            settings.setConnectOnRun(true);
            settings.setRegisterVat21Map(registerVat21MapChoiceBox.getValue().getValue());
            settings.setRegisterVat9Map(registerVat9MapChoiceBox.getValue().getValue());
            settings.setRegisterVat5Map(registerVat5MapChoiceBox.getValue().getValue());
            settings.setRegisterVat0Map(registerVat0MapChoiceBox.getValue().getValue());
            // The order matters: settings are fully updated and the flag is set before App writes
            // the file and the stage closes.
            saveClicked = true;
            app.saveSettingsToFile();
            dialogStage.close();
        }
    }

    @FXML
    private void handleTestB1Connection() {
        // Uses the current field text, not the stored settings, so a connection can be tested
        // before saving. Nothing is validated first.
        TestB1ConnectionTask task = new TestB1ConnectionTask(
                b1ApiKeyField.getText(),
                b1PrivateKeyField.getText(),
                b1AddressField.getText(),
                app,
                logger
        );
        // Task state changes are delivered on the JavaFX application thread, which is busy running
        // this handler, so the listener is in place before the first change arrives.
        new Thread(task).start();
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            // RUNNING raises the flag, disabling the button and showing the spinner. SUCCEEDED and
            // FAILED lower it before showing an alert.
            if (newState.equals(Worker.State.RUNNING)) {
                testingB1Connection.set(true);
                logger.debug(app.getResourceBundle().getString("testingB1Connection"));
            } else if (newState.equals(Worker.State.SUCCEEDED)) {
                testingB1Connection.set(false);
                logger.debug(app.getResourceBundle().getString("testConnectionToB1SuccessfullyPassed"));
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(app.getResourceBundle().getString("information"));
                alert.setHeaderText(null);
                alert.setContentText(app.getResourceBundle().getString("testConnectionToB1SuccessfullyPassed"));
                alert.showAndWait();
            } else if (newState.equals(Worker.State.FAILED)) {
                testingB1Connection.set(false);
                // Holds the throwable that ended the task. Its message is logged and shown as the
                // whole alert text.
                Throwable exception = task.getException();
                logger.debug(app.getResourceBundle().getString("testConnectionToB1Failed.reason") + exception.getMessage());
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(app.getResourceBundle().getString("error"));
                alert.setHeaderText(null);
                alert.setContentText(exception.getMessage());
                alert.showAndWait();
            }
        });
    }

    @FXML
    private void handleTestRegisterConnection() {
        // Port is passed as raw text, so a non-numeric port is left for the task to reject.
        TestRegisterConnectionTask task = new TestRegisterConnectionTask(
                registerDbAddressField.getText(),
                registerDbPortField.getText(),
                registerDbNameField.getText(),
                registerDbUserField.getText(),
                registerDbPasswordField.getText()
        );
        new Thread(task).start();
        // Same state handling as the B1 test, but using the register flag and the register message
        // keys.
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState.equals(Worker.State.RUNNING)) {
                testingRegisterConnection.set(true);
                logger.debug(app.getResourceBundle().getString("testingRegisterConnection"));
            } else if (newState.equals(Worker.State.SUCCEEDED)) {
                testingRegisterConnection.set(false);
                logger.debug(app.getResourceBundle().getString("testConnectionToRegisterSuccessfullyPassed"));
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(app.getResourceBundle().getString("information"));
                alert.setHeaderText(null);
                alert.setContentText(app.getResourceBundle().getString("testConnectionToRegisterSuccessfullyPassed"));
                alert.showAndWait();
            } else if (newState.equals(Worker.State.FAILED)) {
                testingRegisterConnection.set(false);
                Throwable exception = task.getException();
                logger.debug(app.getResourceBundle().getString("testConnectionToRegisterFailed.reason") + exception.getMessage());
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(app.getResourceBundle().getString("error"));
                alert.setHeaderText(null);
                alert.setContentText(exception.getMessage());
                alert.showAndWait();
            }
        });
    }

    @FXML
    private void handleCancel() {
        // Closes without touching the Settings object, so saveClicked stays false.
        dialogStage.close();
    }

    @FXML
    private void handleDocumentationLinkClick() {
        // The link only writes the URL to the application logger.
        logger.info("Documentation: " + documentationUrl);
    }

    /**
     * Gathers every empty required field, non-numeric number field and empty choice box into one
     * message so the user sees all problems in one alert. A null text counts the same as an empty
     * string.
     */
    private boolean isInputValid() {
        String errorMessage = "";
        // Each failed check appends one line and checking continues. For example, a blank address
        // plus a port of "80a" yields a two-line message.
        if (b1AddressField.getText() == null || b1AddressField.getText().length() == 0) {
            errorMessage += "No valid B1 address specified.\n";
        }
        if (b1ApiKeyField.getText() == null || b1ApiKeyField.getText().length() == 0) {
            errorMessage += "No valid B1 API key specified.\n";
        }
        if (b1PrivateKeyField.getText() == null || b1PrivateKeyField.getText().length() == 0) {
            errorMessage += "No valid B1 private key specified.\n";
        }
        if (registerDbAddressField.getText() == null || registerDbAddressField.getText().length() == 0) {
            errorMessage += "No valid register DB address specified.\n";
        }
        // The field must be one or more ASCII digits: "8080" passes, while "", "80a" and "-1"
        // fail.
        if (registerDbPortField.getText() == null || !registerDbPortField.getText().matches("\\d+")) {
            errorMessage += "No valid register DB port specified.\n";
        }
        if (registerDbNameField.getText() == null || registerDbNameField.getText().length() == 0) {
            errorMessage += "No valid register DB name specified.\n";
        }
        if (registerDbUserField.getText() == null || registerDbUserField.getText().length() == 0) {
            errorMessage += "No valid register DB user specified.\n";
        }
        if (registerDbPasswordField.getText() == null || registerDbPasswordField.getText().length() == 0) {
            errorMessage += "No valid register DB password specified.\n";
        }
        if (registerSaleSyncIntervalField.getText() == null || !registerSaleSyncIntervalField.getText().matches("\\d+")) {
            errorMessage += "No valid register sync period specified.\n";
        }
        if (b1SyncIntervalField.getText() == null || !b1SyncIntervalField.getText().matches("\\d+")) {
            errorMessage += "No valid B1 sync period specified.\n";
        }
        if (languageChoiceBox.getValue() == null) {
            errorMessage += "No valid language specified.\n";
        }
        if (registerProductSyncIntervalChoiceBox.getValue() == null) {
            errorMessage += "No valid register product sync period specified.\n";
        }
        // All four VAT boxes share a single message, so the user is not told which one is empty.
        if (registerVat21MapChoiceBox.getValue() == null || registerVat9MapChoiceBox.getValue() == null
                || registerVat5MapChoiceBox.getValue() == null || registerVat0MapChoiceBox.getValue() == null) {
            errorMessage += "No valid B1 VAT code specified.\n";
        }
        // An empty message means every check passed. Otherwise an error alert owned by the dialog
        // stage blocks until dismissed, and handleSave leaves the dialog open.
        if (errorMessage.length() == 0) {
            return true;
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogStage);
            alert.setTitle("Invalid Fields");
            alert.setHeaderText("Please correct invalid fields");
            alert.setContentText(errorMessage);
            alert.showAndWait();
            return false;
        }
    }

}
