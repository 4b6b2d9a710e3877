/*
 * Pool entry for a remote connection. closed is kept locally because isClosed never asks the
 * connection, and init clears it when the holder is reused.
 */
package palio.connectors;

import torn.netobjects.Connection;

/**
 * Połączenie z serwerem jPALIO w puli konektora zdalnego.
 */
public class NetobjectsConnection
    extends PooledConnection {

  private Connection connection;
  private boolean closed;

  NetobjectsConnection(RemoteConnector owner, Connection connection) {
    init(owner, connection);
  }

  void init(RemoteConnector owner, Connection connection) {
    this.connection = connection;
    // Reset so that a reopened holder is accepted back into the pool.
    this.closed = false;
  }

  Connection getConnection() {
    return connection;
  }

  public void close() {
    closed = true;
    connection.close();
  }

  boolean isClosed() {
    return closed;
  }
}
