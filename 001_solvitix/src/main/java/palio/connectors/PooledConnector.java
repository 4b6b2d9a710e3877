package palio.connectors;

import java.util.LinkedList;
import java.util.Properties;

import palio.PalioException;

/**
 * Konektor przechowujący pulę połączeń wielokrotnego użytku. Połączenia
 * tworzy podklasa; pula otwiera je dopiero wtedy, gdy są potrzebne.
 */
public abstract class PooledConnector extends Connector {

  private final LinkedList pool = new LinkedList();

  public PooledConnector(String url, Properties properties) {
    super(url, properties);
  }

  /**
   * Tworzy nowe połączenie lub, gdy podano stare, otwiera je ponownie.
   */
  protected abstract PooledConnection newConnection(PooledConnection connection)
      throws PalioException;

  /**
   * Sprawdza połączenie; wyjątek oznacza, że jest zepsute.
   */
  abstract void refreshConnection(PooledConnection connection)
      throws Exception;

  protected PooledConnection getConnection()
      throws PalioException {
    synchronized (pool) {
      if (!pool.isEmpty()) {
        return (PooledConnection) pool.removeFirst();
      }
    }
    return newConnection(null);
  }

  /**
   * Oddaje połączenie do puli; zamknięte połączenia są pomijane.
   */
  protected void putConnection(PooledConnection connection) {
    if (connection != null && !connection.isClosed()) {
      synchronized (pool) {
        pool.addFirst(connection);
      }
    }
  }

  /**
   * Zamyka zepsute połączenie i otwiera je ponownie.
   * @return połączenie lub null, gdy nie udało się go otworzyć
   */
  protected PooledConnection reconnect(PooledConnection connection,
                                       Exception cause) {
    log("Reconnect", cause);
    if (connection != null) {
      connection.close();
    }
    try {
      return newConnection(connection);
    }
    catch (PalioException e) {
      log("Reconnect failed", e);
      return null;
    }
  }

  public void close() {
    synchronized (pool) {
      while (!pool.isEmpty()) {
        ( (PooledConnection) pool.removeFirst()).close();
      }
    }
  }

  /**
   * Sprawdza wolne połączenia; zepsute zamyka i usuwa z puli.
   */
  protected void refresh()
      throws PalioException {
    PooledConnection[] connections;
    synchronized (pool) {
      connections = (PooledConnection[]) pool.toArray(new PooledConnection[pool.size()]);
      pool.clear();
    }
    for (int i = 0; i < connections.length; i++) {
      try {
        refreshConnection(connections[i]);
        putConnection(connections[i]);
      }
      catch (Exception e) {
        log("Connection dropped", e);
        connections[i].close();
      }
    }
  }
}
