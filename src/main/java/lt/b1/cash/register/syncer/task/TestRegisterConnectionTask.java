/*
 * Checks that a PostgreSQL database can be reached with the given address, port, name and
 * credentials by opening a JDBC connection and closing it at once. Any SQLException from the
 * driver leaves call() and marks the task failed. Success shows only that the connection could be
 * opened.
 */
package lt.b1.cash.register.syncer.task;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javafx.concurrent.Task;

import lt.b1.cash.register.syncer.component.DbUtils;

public class TestRegisterConnectionTask extends Task<Void> {

    // Connection data
    private final String dbAddress;
    private final String dbPort;
    private final String dbName;
    private final String dbUser;
    private final String dbPassword;

    private Connection connection;

    public TestRegisterConnectionTask(String dbAddress, String dbPort, String dbName, String dbUser, String dbPassword) {
        this.dbAddress = dbAddress;
        this.dbPort = dbPort;
        this.dbName = dbName;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    @Override
    public Void call() throws SQLException {
        try {
            connection = DriverManager.getConnection(
                    "jdbc:postgresql://" + dbAddress + ":" + dbPort + "/" + dbName,
                    dbUser,
                    dbPassword
            );
        } finally {
            DbUtils.closeQuietly(connection);
        }

        return null;
    }
}
