/*
 * JDBC connector for DB2. The driver is loaded once per class, and accepted URLs are those the
 * driver itself accepts. The hooks serve the SQL base class: they map result columns to Java
 * values and Java classes to SQL types, bind nulls, run a keepalive query, write LOBs and read
 * sequences.
 */
package palio.connectors;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * Konektor danych do bazy danych DB2.
 */
public class DB2SQLConnector
    extends SQLPalioConnector {
  
  private static Driver db2sqlDriver;

  static {
    // If the driver class cannot be loaded, the field stays null; acceptsURL then returns false
    // and the factory tries the next type.
    try {
      db2sqlDriver =
          (Driver) Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance();
    }
    catch (Exception e) {
      Logger.info("No DB2SQL Driver.");
    }
  }
  
  /**
   * Metoda statyczna ustalająca czy podany URL jest obsługiwany przez ten
   * konektor danych.
   *
   * @param URL String URL do opracowania.
   * @return boolean Czy podany URL jest obsługiwany przez ten
   * konektor danych.
   */
  public final static boolean acceptsURL(String URL)
      throws PalioException {
    try {
      return db2sqlDriver != null && db2sqlDriver.acceptsURL(URL);
    }
    catch (SQLException e) {
      throw new PalioException(e);
    }
  }

  public DB2SQLConnector(String url, Properties properties) {
    super(url, properties);
    this.driver = db2sqlDriver;
  }

  public int getType() {
    return 7;
  }

  protected final Object resolveDataValue(ResultSet rSet, int column) throws
      SQLException {
    // Pobranie metadanych kolumny.
    ResultSetMetaData metaData = rSet.getMetaData();
    int dataType = metaData.getColumnType(column);
    int scale = metaData.getScale(column);
    
    switch (dataType) {
      // Liczby
      case Types.NUMERIC:
      case Types.INTEGER:
        // A positive scale yields a BigDecimal set to that scale with half-even rounding, e.g.
        // scale 2 gives 12.50. Otherwise the value is a Long, and wasNull turns SQL NULL into null
        // instead of 0.
        if (scale > 0) {
          BigDecimal val = rSet.getBigDecimal(column);

          return val != null ? val.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
        } 
        long val = rSet.getLong(column);
        if (rSet.wasNull()) {
          return null;
        }
        else {
          return new Long(val);
        }
      
      // Wartości binarne
      case Types.BINARY:
        return rSet.getBytes(column);

      // Data
      case Types.DATE:
        // DATE, TIMESTAMP and TIME are all read as Timestamp and returned as java.util.Date with
        // the same milliseconds.
        Timestamp date = rSet.getTimestamp(column);

        return date != null ? new Date(date.getTime()) : null;

      // Timestamp
      case Types.TIMESTAMP:
        date = rSet.getTimestamp(column);

        return date != null ? new Date(date.getTime()) : null;
      case Types.TIME:
        date = rSet.getTimestamp(column);
        return date != null ? new Date(date.getTime()) : null;

        // Large Objects
      case Types.BLOB: 
        Blob blob = rSet.getBlob(column);

        // The whole LOB is read into memory starting at position 1, because JDBC LOB positions are
        // 1-based; the length is cast to int.
        return blob != null ? blob.getBytes(1, (int) blob.length()) : null;
      case Types.CLOB: 
        Clob clob = rSet.getClob(column);

        return clob != null ? clob.getSubString(1, (int) clob.length()) :
            null;
      default:
        return rSet.getObject(column);
    }
  }

  protected final int resolveJavaType(Class javaClass) {
    // Both Long and BigDecimal map to INTEGER here; any class not listed becomes OTHER.
    if (javaClass == String.class) {
      return Types.CHAR;
    }
    else if (javaClass == Timestamp.class) {
      return Types.TIMESTAMP;
    }
    else if (javaClass == Long.class) {
      return Types.INTEGER;
    }
    else if (javaClass == BigDecimal.class) {
      return Types.INTEGER;
    }
    else if (javaClass == Clob.class) {
      return Types.CLOB;
    }
    else if (javaClass == Blob.class) {
      return Types.BLOB;
    }
    else if (javaClass == byte[].class) {
      return Types.BINARY;
    }
    else {
      return Types.OTHER;
    }
  }

  protected final void setNull(PreparedStatement pStat, int index)
      throws SQLException {
    // Null is bound as a string for every column type.
    pStat.setString(index, null);
  }

  
  /**
   * A cheap query used to check that a pooled connection still answers.
   */
  protected final void refreshConnection(PooledConnection connection)
      throws SQLException {
    ( (SQLConnection) connection).getStatement().executeQuery("values current_date");
  }
  
  protected void writeClob(Clob clob, String body) throws SQLException {
    clob.setString(1L, body);
  }

  protected void writeBlob(Blob blob, byte[] body) throws SQLException {
    blob.setBytes(1L, body);
  }

  /**
   * The sequence name is concatenated into the statement text, and the first value of the returned
   * row is cast to Long.
   */
  public Long getSequence(String sequenceName)
      throws PalioException {
    return (Long) readLine("values nextval for "+sequenceName)[0];
  }

}
