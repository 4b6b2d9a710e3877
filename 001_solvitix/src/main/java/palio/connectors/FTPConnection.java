/*
 * Wraps an FTP client for a connector pool. init swaps in a new client, and the pool treats the
 * entry as closed once its client is no longer connected.
 */
package palio.connectors;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Połączenie z serwerem FTP w puli konektora FTP.
 */
public class FTPConnection
    extends PooledConnection {

  private FTPClient client;

  FTPConnection(FTPConnector owner, FTPClient client) {
    this.client = client;
  }

  void init(FTPClient client) {
    this.client = client;
  }

  FTPClient getClient() {
    return client;
  }

  /**
   * IOExceptions are swallowed, so close never throws.
   */
  public void close() {
    try {
      client.logout();
      client.disconnect();
    }
    catch (IOException e) {}
  }

  boolean isClosed() {
    return !client.isConnected();
  }
}
