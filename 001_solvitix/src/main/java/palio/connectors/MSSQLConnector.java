/*
 * Adapts the JDBC connector to SQL Server. The driver is loaded once for the class and may be
 * null, in which case acceptsURL answers false. Nulls are bound as VARCHAR, and connections are
 * checked with select 1.
 */
package palio.connectors;

import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import palio.PalioException;

/**
 * Konektor danych do bazy danych Microsoft SQL Server.
 */
public class MSSQLConnector
    extends SQLPalioConnector {

  private static final Driver mssqlDriver =
      loadDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver", "MSSQL");

  public static final boolean acceptsURL(String URL)
      throws PalioException {
    return acceptsURL(mssqlDriver, URL);
  }

  public MSSQLConnector(String url, Properties properties) {
    super(url, properties);
    this.driver = mssqlDriver;
  }

  protected final void setNull(PreparedStatement pStat, int index)
      throws SQLException {
    pStat.setNull(index, Types.VARCHAR);
  }

  protected final void refreshConnection(PooledConnection connection)
      throws SQLException {
    ( (SQLConnection) connection).getStatement().executeQuery("select 1");
  }

  public Long getSequence(String sequenceName)
      throws PalioException {
    // The value arrives as a Long because an integer sequence value has scale 0, and
    // resolveDataValue turns such a value into a Long.
    return (Long) readLine("select next value for "+sequenceName)[0];
  }
}
