/*
 * Wraps one JDBC connection, opened through DriverManager when the session is built and shared by
 * every statement made from it. Plain statements have their SQLException rethrown unchecked, so
 * callers need no catch, while prepared statements still throw it checked.
 */
package app.devices;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One open JDBC connection to a MariaDB database, handed to every method that runs SQL.
 */
public class DbSession
{
    private final Connection connection;

    public DbSession(String url, String user, String password) throws SQLException {
        connection = DriverManager.getConnection(url, user, password);
    }

    /**
     * Callers create statements outside their try blocks, so a failure here is thrown unchecked.
     */
    public Statement createStatement() {
        try {
            return connection.createStatement();
        } catch (SQLException e) {
            // The SQLException stays attached as the cause, so its SQL state and vendor code
            // remain reachable from the unchecked exception.
            throw new IllegalStateException("createStatement failed: " + e.getMessage(), e);
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }
}
