package lt.b1.cash.register.syncer.component;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DbUtils {

    /**
     * Closes the connection, ignoring a null connection and any error on close.
     */
    public static void closeQuietly(Connection connection) {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException ex) {
            // Nothing more can be done with a connection that fails to close.
        }
    }

    /**
     * Binds the values to the statement's placeholders in the order given.
     */
    public static void setValues(PreparedStatement statement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
    }
}
