/*
 * Pool holder for a JDBC connection and one lazily created Statement. init can put a fresh
 * connection into the same holder.
 */
package palio.connectors;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Połączenie JDBC w puli konektora SQL.
 */
public class SQLConnection
    extends PooledConnection {

  private Connection connection;
  private Statement statement;

  SQLConnection(Connection connection) {
    init(connection);
  }

  void init(Connection connection) {
    this.connection = connection;
    // Drops the statement of the previous connection, so getStatement creates a new one on the new
    // connection.
    this.statement = null;
  }

  Connection getConnection() {
    return connection;
  }

  /**
   * Polecenie wielokrotnego użytku, np. do sprawdzania połączenia.
   */
  public Statement getStatement()
      throws SQLException {
    if (statement == null) {
      statement = connection.createStatement();
    }
    return statement;
  }

  public void close() {
    try {
      connection.close();
    }
    catch (SQLException e) {}
  }

  boolean isClosed() {
    try {
      return connection.isClosed();
    }
    catch (SQLException e) {
      // A failed check counts as closed, so putConnection drops the connection.
      return true;
    }
  }
}
