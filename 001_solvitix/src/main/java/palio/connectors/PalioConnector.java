package palio.connectors;

import java.util.Properties;

/**
 * Konektor do instancji jPALIO na tym serwerze (palio:instancja).
 */
public class PalioConnector
    extends Connector {

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("palio:");
  }

  public PalioConnector(String url, Properties properties) {
    super(url, properties);
  }

  public void close() {}

  protected void refresh() {}
}
