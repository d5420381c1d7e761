/*
 * Drives the main overview: a table of Sale rows shown straight from App's sale list, and a
 * console list of LogRecord entries handled by a LogView, with follow, clear and save controls.
 * FXML calls initialize first, which wires each column to a Sale property. setMainApp must then
 * run to supply App and the logger, create the LogView and set the table items. Saving writes the
 * console's current items to a .log file, and write errors are reported back through the same
 * logger.
 */
package lt.b1.cash.register.syncer.view;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.stage.FileChooser;

import lt.b1.cash.register.syncer.App;
import lt.b1.cash.register.syncer.logger.LogRecord;
import lt.b1.cash.register.syncer.logger.LogView;
import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Sale;

public class SaleOverviewController {

    @FXML
    private Button clearConsoleButton;
    @FXML
    private Button saveConsoleButton;
    @FXML
    private ToggleButton followToggleButton;
    @FXML
    private ListView<LogRecord> consoleListView;
    @FXML
    private TableView<Sale> saleTable;
    @FXML
    private TableColumn<Sale, LocalDate> receiptDateColumn;
    @FXML
    private TableColumn<Sale, Number> receiptIdColumn;
    @FXML
    private TableColumn<Sale, String> receiptNumberColumn;
    @FXML
    private TableColumn<Sale, String> customReceiptNumberColumn;
    @FXML
    private TableColumn<Sale, Number> paidWithMoneyColumn;
    @FXML
    private TableColumn<Sale, Number> paidWithOtherColumn;
    @FXML
    private TableColumn<Sale, Number> paidWithCardColumn;
    @FXML
    private TableColumn<Sale, Number> totalColumn;
    @FXML
    private TableColumn<Sale, Number> vatColumn;
    @FXML
    private TableColumn<Sale, Number> discountColumn;
    @FXML
    private TableColumn<Sale, String> loyaltyCardNumberColumn;
    @FXML
    private TableColumn<Sale, String> cashRegisterNumberColumn;
    @FXML
    private TableColumn<Sale, String> cashierFullNameColumn;

    private App app;
    /**
     * Taken from App in setMainApp and used only by the save handler's error paths.
     */
    private Logger logger;

    @FXML
    private void initialize() {
        // Selected before setMainApp binds the LogView follow flag to this toggle, so following
        // starts on.
        followToggleButton.setSelected(true);
        // Each factory returns the row's JavaFX property rather than a plain value, so a cell
        // redraws whenever that property changes on the Sale.
        receiptDateColumn.setCellValueFactory(cellData -> cellData.getValue().receiptDateProperty());
        receiptIdColumn.setCellValueFactory(cellData -> cellData.getValue().receiptIdProperty());
        receiptNumberColumn.setCellValueFactory(cellData -> cellData.getValue().receiptNumberProperty());
        customReceiptNumberColumn.setCellValueFactory(cellData -> cellData.getValue().customReceiptNumberProperty());
        paidWithMoneyColumn.setCellValueFactory(cellData -> cellData.getValue().paidWithMoneyProperty());
        paidWithOtherColumn.setCellValueFactory(cellData -> cellData.getValue().paidWithOtherProperty());
        paidWithCardColumn.setCellValueFactory(cellData -> cellData.getValue().paidWithCardProperty());
        totalColumn.setCellValueFactory(cellData -> cellData.getValue().totalProperty());
        vatColumn.setCellValueFactory(cellData -> cellData.getValue().vatProperty());
        discountColumn.setCellValueFactory(cellData -> cellData.getValue().discountProperty());
        loyaltyCardNumberColumn.setCellValueFactory(cellData -> cellData.getValue().loyaltyCardNumberProperty());
        cashRegisterNumberColumn.setCellValueFactory(cellData -> cellData.getValue().cashRegisterNumberProperty());
        cashierFullNameColumn.setCellValueFactory(cellData -> cellData.getValue().cashierFullNameProperty());
    }

    public void setMainApp(App mainApp) {
        app = mainApp;
        logger = mainApp.getLogger();
        LogView logView = new LogView(logger, consoleListView);
        // One-way binding: the toggle is the only source of the follow flag, and the flag cannot
        // be set directly while bound.
        logView.followProperty().bind(followToggleButton.selectedProperty());
        // The table shows App's own list, not a copy, so rows added to or removed from it appear
        // here without further calls.
        saleTable.setItems(app.getSaleData());
    }

    @FXML
    private void handleClearConsole() {
        // Empties the list view's item list only; nothing is saved first.
        consoleListView.getItems().clear();
    }

    @FXML
    private void handleSaveConsole() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("LOG files (*.log)", "*.log");
        fileChooser.getExtensionFilters().add(extFilter);
        // Returns null when the user cancels the dialog, and then nothing is written.
        File file = fileChooser.showSaveDialog(app.getPrimaryStage());
        if (file != null) {
            // The check is case-sensitive, so "today" becomes "today.log" and "today.LOG" becomes
            // "today.LOG.log".
            if (!file.getPath().endsWith(".log")) {
                file = new File(file.getPath() + ".log");
            }
            Writer writer = null;
            try {
                // FileWriter replaces any existing file of that name and writes in the platform
                // default charset.
                writer = new BufferedWriter(new FileWriter(file));
                for (LogRecord item : consoleListView.getItems()) {
                    // One line per record, using the record's toString, in the order the list view
                    // shows them.
                    writer.write(item.toString() + "\n");
                }
            } catch (Exception ex) {
                // Reports the failure through the same logger, so it appears in the console this
                // method was saving.
                logger.error(ex.getMessage(), ex.getStackTrace());
            } finally {
                // writer stays null when the file could not be opened
                if (writer != null) {
                    try {
                        try {
                            // The inner finally makes close run even when flush throws. The outer
                            // catch then logs whichever of the two failed.
                            writer.flush();
                        } finally {
                            writer.close();
                        }
                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex.getStackTrace());
                    }
                }
            }
        }
    }

    /**
     * Follow changes already reach the LogView through the binding made in setMainApp.
     */
    @FXML
    private void handleToggleFollow() {
    }

}
