package lt.b1.cash.register.syncer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import lt.b1.cash.register.syncer.model.Settings;

/**
 * The register database that stubs/start-register-db.sh starts, reset to its sample rows.
 */
final class RegisterDatabase {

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
        return DriverManager.getConnection(settings().getRegisterUrl(), "register", "register");
    }

    static void reset() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(Files.readString(Path.of("stubs/register-db.sql")));
        }
    }

    static void execute(String sql) throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
