/*
 * Reads sales from and writes products to a register's PostgreSQL database over one JDBC
 * connection, opened in the constructor and kept until closeDbConnection. Sales are read in two
 * steps: getSales returns receipt headers newer than a given time, then getSaleItems fetches each
 * receipt's lines by id and date. upsertProduct checks the plu table by id and delegates to
 * updateProduct or addProduct, while deleteProducts empties that table. Money, quantity and rate
 * columns become integer hundredths through Utils. SQL errors are logged and turned into false or
 * into lists holding whatever was read so far.
 */
package lt.b1.cash.register.syncer.component;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.Product;
import lt.b1.cash.register.syncer.model.Sale;
import lt.b1.cash.register.syncer.model.SaleItem;
import lt.b1.cash.register.syncer.model.Settings;

public class RegisterDB {

    private final Connection          connection;
    private final ResourceBundle      rb;
    private final Logger              logger;

    private final String              dbAddress;
    private final Integer             dbPort;
    private final String              dbName;
    private final String              dbUser;
    private final String              dbPassword;
    private final Map<Integer, Integer> vatMap;

    /**
     * Observable flag set true once the connection opens and false when it is closed.
     */
    private       BooleanProperty     connected = new SimpleBooleanProperty(false);

    /**
     * Opens the connection at once with autocommit on, so each statement commits by itself; a
     * SQLException is logged and rethrown, so no object is created.
     */
    public RegisterDB(Settings settings, ResourceBundle rb, Logger logger) throws Exception {

        try {

            this.rb             = rb;
            this.logger         = logger;

            this.dbAddress      = settings.getRegisterDbAddress();
            this.dbPort         = settings.getRegisterDbPort();
            this.dbName         = settings.getRegisterDbName();
            this.dbUser         = settings.getRegisterDbUser();
            this.dbPassword     = settings.getRegisterDbPassword();
            this.vatMap         = settings.getRegisterVatMap();

            this.connection     = DriverManager.getConnection("jdbc:postgresql://" + dbAddress + ":" + dbPort + "/" + dbName, dbUser, dbPassword);
            this.connection.setAutoCommit(true);
            this.connection.setReadOnly(false);

            connected.set(true);

        } catch (SQLException ex) {

            logger.error(ex.getMessage(), ex.getStackTrace());

            throw ex;
        }

    }

    public BooleanProperty connectedProperty() {
        return connected;
    }

    /**
     * Closes the connection without throwing; later queries on this object fail and are logged.
     */
    public void closeDbConnection() {
        DbUtils.closeQuietly(connection);
        connected.set(false);
    }


    /**
     * Returns one Sale per receipt whose timestamp, built from the YYYYMMDD date column plus the
     * time column, is strictly after latestSaleDateTime and earlier than one minute past the
     * database's current time, ordered by receipt id. The sales table holds one row per line, so
     * VAT and discount are summed per receipt and the latest line time becomes date_time, while
     * the first eleven columns are grouped on.
     */
    public List<Sale> getSales(LocalDateTime latestSaleDateTime) {

        List<Sale> list = new ArrayList<>();

        try {

            String sql =
                "select " +
                    "cast(s.docid as integer) as cekio_id, " +
                    "s.docid AS kap_cekionr, " +
                    "s.BON AS kap_kvito_nr, " +
                    "s.ecrid as kap_kasos_aparatas, " +
                    "s.operno AS kap_kasinininkas, " +
                    "to_date(s.date, 'YYYYMMDD') as kap_data, " +
                    "s.grynais as kap_apmoketa_grynais, " +
                    "coalesce(s.cekiais,0)+coalesce(s.kreditas,0)+ coalesce(s.pay1,0)+ coalesce(s.pay2,0)+ coalesce(s.pay3,0)+ coalesce(s.pay4,0) as kap_apmoketa_kitaip, " +
                    "coalesce(s.kortele,0) as kap_apmoketa_kortele, " +
                    "s.bontotal as kap_kvito_suma, " +
                    "s.lojuser as kap_lojalumo_kortele, " +
                    "sum(s.pvm) as kap_pvm_suma, " +
                    "sum(s.nadbotst) as kap_kvito_nuolaida, " +
                    "max(to_timestamp(s.date||' '||s.\"time\",'YYYYMMDD HH24:MI:SS')) as date_time " +
                    "from sales s " +
                    "where (to_timestamp(s.date||' '||s.\"time\",'YYYYMMDD HH24:MI:SS') < (CURRENT_TIMESTAMP+ interval' 1 minute')) and " +
                    "to_timestamp(s.date||' '||s.\"time\",'YYYYMMDD HH24:MI:SS') > ? " +
                    "group by 1,2,3,4,5,6,7,8,9,10,11 " +
                    "order by 1";

            PreparedStatement pstmnt = connection.prepareStatement(sql);
            // Formatting to seconds and parsing back drops any fraction of a second before
            // binding.
            pstmnt.setTimestamp(1, Timestamp.valueOf(latestSaleDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));

            ResultSet rs = pstmnt.executeQuery();

            while (rs.next()){
                // Amount columns become hundredths, so 12.50 becomes 1250; date_time is cut to its
                // first 19 characters, yyyy-MM-dd HH:mm:ss, dropping any fraction or offset in the
                // driver's text.
                list.add(
                    new Sale(
                    rs.getInt("cekio_id"),
                    rs.getString("kap_cekionr"),
                    rs.getString("kap_kvito_nr"),
                    rs.getString("kap_data"),
                    Utils.numericToInt(rs.getString("kap_apmoketa_grynais")),
                    Utils.numericToInt(rs.getString("kap_apmoketa_kitaip")),
                    Utils.numericToInt(rs.getString("kap_apmoketa_kortele")),
                    Utils.numericToInt(rs.getString("kap_kvito_suma")),
                    Utils.numericToInt(rs.getString("kap_pvm_suma")),
                    Utils.numericToInt(rs.getString("kap_kvito_nuolaida")),
                    rs.getString("kap_lojalumo_kortele"),
                    rs.getString("kap_kasos_aparatas"),
                    rs.getString("kap_kasinininkas"),
                    rs.getString("date_time").substring(0, 19)
                )
            );

            }

            pstmnt.close();
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace(), "b1");
        }

        return list;

    }

    /**
     * Fetches the lines of one receipt by its integer id and its receipt date. Unit price and line
     * total have the line discount added back and are truncated to two decimals: plucena 9.50,
     * nadbotst 1.00 and qty 2 give 10.00, stored as 1000. A line with qty 0 makes the division
     * fail, which is logged and leaves the list empty.
     */
    public List<SaleItem> getSaleItems(Sale sale) {

        List<SaleItem> list = new ArrayList<>();

        try {

            String sql =
                "select " +
                    "s.pluime as kapd_prekes_pav, " +
                    "s.plu as kapd_prekes_kodas, " +
                    "s.plubar as kapd_prekes_barcodas, " +
                    "s.qty as kapd_kiekis, " +
                    "trunc(s.plucena + s.nadbotst / qty, 2) as kapd_kaina, " +
                    "s.nadbotst as kapd_nuolaida, " +
                    "s.nuolproc as kapd_nuolaida_proc, " +
                    "s.vat_proc as kapd_pvm_tarifas, " +
                    "s.pvm as kapd_pvm_suma, " +
                    "trunc(s.total + s.nadbotst, 2) as kapd_suma " +
                    "from sales s " +
                    "where (cast(s.docid as integer) = ?) and " +
                    "to_date(s.date, 'YYYYMMDD') = ?";

            PreparedStatement pstmnt = connection.prepareStatement(sql);
            pstmnt.setInt(1, sale.getReceiptId());
            pstmnt.setDate(2, Date.valueOf(sale.getReceiptDate()));

            ResultSet rs = pstmnt.executeQuery();

            while (rs.next()){
                // Discount rate and VAT rate also become hundredths, so 21 becomes 2100, which
                // deflateToString reverses when the sale is sent.
                list.add(
                    new SaleItem(
                        rs.getString("kapd_prekes_pav"),
                        rs.getString("kapd_prekes_kodas"),
                        rs.getString("kapd_prekes_barcodas"),
                        Utils.numericToInt(rs.getString("kapd_kiekis")),
                        Utils.numericToInt(rs.getString("kapd_kaina")),
                        Utils.numericToInt(rs.getString("kapd_nuolaida")),
                        Utils.numericToInt(rs.getString("kapd_nuolaida_proc")),
                        Utils.numericToInt(rs.getString("kapd_pvm_suma")),
                        Utils.numericToInt(rs.getString("kapd_pvm_tarifas")),
                        Utils.numericToInt(rs.getString("kapd_suma"))
                    )
                );
            }

            pstmnt.close();
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace(), "b1");
        }

        return list;

    }

    /**
     * Returns false without touching the database for an inactive product or one whose group id is
     * missing or not positive. Otherwise it looks the id up in plu and updates the row if one is
     * found, or inserts it if not, returning that method's result.
     */
    public Boolean upsertProduct(Product product) {

        if (!product.isActive || product.groupId == null || product.groupId <= 0) return false;

        try {
            String sql = "SELECT id FROM plu WHERE id=?";
            PreparedStatement pstmnt = connection.prepareStatement(sql);

            pstmnt.setInt(1, product.id);

            ResultSet rs = pstmnt.executeQuery();

            Boolean result = rs.next() ? updateProduct(product) : addProduct(product);

            pstmnt.close();

            return result;
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace(), "b1");
            return false;
        }

    }

    /**
     * Overwrites every synced column of the row with this id, with arguments listed in placeholder
     * order and the id last. The name is cut to 100 characters and the group name to 50. The price
     * goes from hundredths back to a decimal, so 1250 becomes 12.5. VAT is mapped through vatMap,
     * with unmapped rates becoming 0, and the weighable flag is 1 only for 1. It returns true even
     * when no row matched.
     */
    public Boolean updateProduct(Product product) {

        try {

            String sql =
                    "UPDATE plu SET pluime = ?, plucod = ?, plubar = ?, cena = ?, vat = ?, cialoqty = ?, grp = ?, grpname = ?, freeprc = ? WHERE id = ?";
            PreparedStatement pstmnt =  connection.prepareStatement(sql);

            DbUtils.setValues(
                pstmnt,
                Utils.trim(product.name, 100),
                product.code,
                product.barcode,
                Utils.intToNumeric(product.priceWithVat),
                Utils.convertVat(product.vatRate, vatMap),
                Utils.convertCanBeWeighed(product.measurementUnitCanBeWeighed),
                product.groupId,
                Utils.trim(product.groupName, 50),
                product.freePrice,
                product.id
            );
            pstmnt.executeUpdate();

            pstmnt.close();

            return true;
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace(), "b1");
            return false;
        }

    }

    /**
     * Inserts a new plu row with the id first and the same conversions as updateProduct; an insert
     * that the database rejects, such as one with an existing id, is logged and returns false.
     */
    public Boolean addProduct(Product product) {

        try {

            String sql =
                    "insert into plu (id, pluime, plucod, plubar, cena, vat, cialoqty, grp, grpname, freeprc) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement pstmnt = connection.prepareStatement(sql);

            DbUtils.setValues(
                pstmnt,
                product.id,
                Utils.trim(product.name, 100),
                product.code,
                product.barcode,
                Utils.intToNumeric(product.priceWithVat),
                Utils.convertVat(product.vatRate, vatMap),
                Utils.convertCanBeWeighed(product.measurementUnitCanBeWeighed),
                product.groupId,
                Utils.trim(product.groupName,50 ),
                product.freePrice

            );

            pstmnt.executeUpdate();

            pstmnt.close();

            return true;
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace(), "b1");
            return false;
        }

    }

    /**
     * Removes every row from plu in a single autocommitted statement, with no filter.
     */
    public Boolean deleteProducts() {

        try {

            logger.debug(rb.getString("deletingProductsFromRegisterDb"));

            String sql = "delete from plu";
            PreparedStatement pstmnt =  connection.prepareStatement(sql);
            pstmnt.executeUpdate();
            pstmnt.close();

            return true;
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex.getStackTrace(), "b1");
            return false;
        }

    }

}
