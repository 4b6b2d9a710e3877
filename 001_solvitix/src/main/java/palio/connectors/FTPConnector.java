/*
 * Moves files between local paths and an FTP server over pooled connections. newConnection opens a
 * client, logs in and switches to binary mode. Each transfer borrows a connection and copies the
 * file. On an I/O error it asks the pool to reconnect and retries once, then hands the connection
 * back in finally.
 */
package palio.connectors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import palio.Logger;
import palio.PalioException;

/**
 * Konektor przesyłający pliki na serwer FTP i pobierający je z niego.
 */

public class FTPConnector
    extends PooledConnector {

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("ftp://");
  }

  private final String host;
  private final int port;
  private final String user;
  private final String password;

  public FTPConnector(String url, Properties properties) {
    super(url, properties);
    String[] splitted = url.split("[:/]");
    this.host = splitted[3];
    this.port = splitted.length == 5 ? Integer.parseInt(splitted[4]) : FTPClient.DEFAULT_PORT;
    this.user = properties.getProperty("user");
    this.password = properties.getProperty("password");
    traceWrite = traceRead || traceWrite || traceExecute;
  }

  protected PooledConnection newConnection(PooledConnection conn) throws
      PalioException {
    FTPClient ftp = new FTPClient();
    try {
      // With remote verification off, data connections may come from an address other than the
      // control host.
      ftp.setRemoteVerificationEnabled(false);
      ftp.connect(host, port);
      ftp.login(user, password);
      // A 530 reply after login disconnects and fails, and the server's reply text goes into the
      // exception.
      if (ftp.getReplyCode() == FTPReply.NOT_LOGGED_IN) {
        PalioException refused = new PalioException(nameForLog+' '+ftp.getReplyString());
        ftp.disconnect();
        throw refused;
      }
      Logger.getLogger(instance, logFile).info(ftp.getReplyString());
      ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
      // A connection passed in is re-initialized with the new client and reused; otherwise a fresh
      // wrapper is made.
      if (conn != null) {
        ( (FTPConnection) conn).init(ftp);
        return conn;
      }
      else {
        return new FTPConnection(this, ftp);
      }
    }
    catch (IOException e) {
      // On an I/O failure the client is disconnected quietly and the original error is wrapped.
      try {
        ftp.disconnect();
      }
      catch (IOException disconnectEx) {}
      throw new PalioException(nameForLog, e);
    }
  }

  /**
   * Asking for the system type is a cheap round trip to test the control connection.
   */
  void refreshConnection(PooledConnection connection)
      throws Exception {
    ( (FTPConnection) connection).getClient().getSystemName();
  }

  public void retriveFile(String remotePath, String localPath)
      throws PalioException {
    FTPClient c = null;
    FTPConnection conn = null;
    BufferedOutputStream os = null;
    try {
      conn = (FTPConnection) getConnection();
      c = conn.getClient();
      // The local file is truncated on open, and it is reopened for the retry, so a partial first
      // attempt is overwritten.
      os = new BufferedOutputStream(new FileOutputStream(localPath));
      c.retrieveFile(remotePath, os);
      os.flush();
    }
    catch (FileNotFoundException ex) {
      throw new PalioException(ex);
    }
    catch (IOException ex) {
      // Warunek ponownej próby.
      conn = (FTPConnection) reconnect(conn, ex);
      try {
        if (conn != null) {
          os.close();
          os = new BufferedOutputStream(new FileOutputStream(localPath));
          conn.getClient().retrieveFile(remotePath, os);
          os.flush();
        }
        else {
          throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"));
        }
      }
      catch (IOException retryEx) {
        throw new PalioException(nameForLog, retryEx);
      }
    }
    finally {
      try {
        if (os != null) {
          os.close();
        }
      }
      catch (IOException e) {}
      // putConnection is reached on both success and failure, including with null after a failed
      // reconnect.
      putConnection(conn);
    }
  }

  public void storeFile(String remotePath, String localPath)
      throws PalioException {
    FTPClient c = null;
    FTPConnection conn = null;
    BufferedInputStream is = null;
    try {
      conn = (FTPConnection) getConnection();
      c = conn.getClient();
      is = new BufferedInputStream(new FileInputStream(localPath));
      c.storeFile(remotePath, is);
    }
    catch (FileNotFoundException ex) {
      throw new PalioException(ex);
    }
    catch (IOException ex) {
      // Warunek ponownej próby.
      conn = (FTPConnection) reconnect(conn, ex);
      try {
        if (conn != null) {
          // The input stream is reopened so the retry sends the file from its first byte.
          is.close();
          is = new BufferedInputStream(new FileInputStream(localPath));
          conn.getClient().storeFile(remotePath, is);
        }
        else {
          throw new PalioException(nameForLog, new NullPointerException(
              "Reconnect failed"));
        }
      }
      catch (IOException retryEx) {
        throw new PalioException(nameForLog, retryEx);
      }
    }
    finally {
      try {
        if (is != null) {
          is.close();
        }
      }
      catch (IOException e) {}
      putConnection(conn);
    }
  }
}
