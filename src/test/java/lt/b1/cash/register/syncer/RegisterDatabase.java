/*
 * Gives tests direct JDBC access to the register database at a fixed loopback address with fixed
 * credentials. Every call opens its own connection and closes it when done. reset runs the whole
 * sample script as one statement, so each test starts from the same rows. pluRows renders plu in a
 * fixed column order so a test can compare it with one list.
 */
package lt.b1.cash.register.syncer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lt.b1.cash.register.syncer.model.Settings;

/**
 * The register database that stubs/start-register-db.sh starts, reset to its sample rows.
 */
final class RegisterDatabase {

    /**
     * Returns a new Settings on every call, so a caller may change it without affecting other
     * callers.
     */
    static Settings settings() {
        Settings settings = new Settings();
        settings.setRegisterDbAddress("127.0.0.1");
        settings.setRegisterDbPort(5432);
        settings.setRegisterDbName("sqlpos");
        settings.setRegisterDbUser("register");
        settings.setRegisterDbPassword("register");
        return settings;
    }

    static Connection connect() throws Exception {
        // The user and password are given literally here, not read from the settings object.
        return DriverManager.getConnection(settings().getRegisterUrl(), "register", "register");
    }

    static void reset() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // The script path is resolved against the working directory, and the script must be
            // able to rerun over existing data.
            statement.execute(Files.readString(Path.of("stubs/register-db.sql")));
        }
    }

    static void execute(String sql) throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** The rows of plu, ordered by id, each as its ten values joined by semicolons. */
    static List<String> pluRows() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = RegisterDatabase.connect();
             ResultSet rs = connection.createStatement().executeQuery(
                     "select id, pluime, plucod, plubar, cena, vat, cialoqty, grp, grpname, freeprc from plu order by id")) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns count from 1, and a null column shows as the text null.
                for (int i = 1; i <= 10; i++) {
                    row.append(i > 1 ? ";" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
