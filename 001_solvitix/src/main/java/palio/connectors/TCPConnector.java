package palio.connectors;

import java.util.Properties;

/**
 * Konektor połączeń TCP (tcp://host:port).
 */
public class TCPConnector
    extends Connector {

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("tcp://");
  }

  public TCPConnector(String url, Properties properties) {
    super(url, properties);
  }

  public void close() {}

  protected void refresh() {}
}
