package palio.connectors;

import java.util.Properties;

/**
 * Konektor katalogu LDAP (ldap://host:port lub ldaps://host:port).
 */
public class LDAPConnector
    extends Connector {

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("ldap://") || URL.startsWith("ldaps://");
  }

  public LDAPConnector(String url, Properties properties) {
    super(url, properties);
  }

  public void close() {}

  protected void refresh() {}
}
