/*
 * Adapts the JDBC connector to Oracle. The driver is loaded once for the class and may be null, in
 * which case acceptsURL answers false. Nulls are bound as VARCHAR, and connections are checked
 * against dual.
 */
package palio.connectors;

import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import palio.PalioException;

/**
 * Konektor danych do bazy danych Oracle.
 */
public class OracleConnector
    extends SQLPalioConnector {

  private static final Driver oracleDriver =
      loadDriver("oracle.jdbc.OracleDriver", "Oracle");

  public static final boolean acceptsURL(String URL)
      throws PalioException {
    return acceptsURL(oracleDriver, URL);
  }

  public OracleConnector(String url, Properties properties) {
    super(url, properties);
    this.driver = oracleDriver;
  }

  protected final void setNull(PreparedStatement pStat, int index)
      throws SQLException {
    pStat.setNull(index, Types.VARCHAR);
  }

  protected final void refreshConnection(PooledConnection connection)
      throws SQLException {
    ( (SQLConnection) connection).getStatement().executeQuery("select 1 from dual");
  }

  public Long getSequence(String sequenceName)
      throws PalioException {
    // The value arrives as a Long because an integer NUMBER with scale 0 is turned into a Long by
    // resolveDataValue.
    return (Long) readLine("select "+sequenceName+".nextval from dual")[0];
  }
}
