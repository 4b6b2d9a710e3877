package palio.connectors;

/**
 * Połączenie przechowywane w puli konektora.
 */
public abstract class PooledConnection {

  /**
   * Zamyka połączenie, nie zgłaszając wyjątków.
   */
  public abstract void close();

  abstract boolean isClosed();
}
