/*
 * JDBC connector for HSQLDB, with the same hook set as the other SQL connectors. It adds in-memory
 * ID counters for sessions and users. Each counter is seeded once from the highest stored ID and
 * then incremented under one lock shared by all instances of the class. Large-object writes only
 * log an error, and sequences are not available.
 */
package palio.connectors;

import java.io.IOException;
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
 * Konektor danych do bazy danych HSQLDB.
 */
class HSQLDBConnector
    extends SQLPalioConnector {

  private static Driver HSQLDBDriver;
  /**
   * Returns false when the driver failed to load in the static block, so the factory moves on.
   */
  public static final boolean acceptsURL(String URL)
      throws PalioException {
    try {
      return HSQLDBDriver != null && HSQLDBDriver.acceptsURL(URL);
    }
    catch (SQLException e) {
      throw new PalioException(e);
    }
  }

  public HSQLDBConnector(String url, Properties properties) {
    super(url, properties);
    this.driver = HSQLDBDriver;
  }

  public int getType() {
    return 5;
  }

  protected final Object resolveDataValue(ResultSet rSet, int column) throws
      SQLException {
    // Pobranie metadanych kolumny.
    ResultSetMetaData metaData = rSet.getMetaData();
    int dataType = metaData.getColumnType(column);
    int scale = metaData.getScale(column);

    switch (dataType) {
      // Liczby z częścią ułamkową
      case Types.NUMERIC:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        // A positive scale gives a BigDecimal at that scale. With scale 0, FLOAT, REAL and DOUBLE
        // become BigDecimal.valueOf of the double, so 2.5 stays 2.5, while NUMERIC becomes a Long.
        // wasNull maps SQL NULL to null.
        if (scale > 0) {
          BigDecimal decimal = rSet.getBigDecimal(column);
          return decimal != null ? decimal.setScale(scale,
                                                    BigDecimal.ROUND_HALF_EVEN) :
              null;
        }
        else if (dataType != Types.NUMERIC) {
          double doubleValue = rSet.getDouble(column);
          return rSet.wasNull() ? null : BigDecimal.valueOf(doubleValue);
        }
        else {
          long longValue = rSet.getLong(column);
          return rSet.wasNull() ? null : new Long(longValue);
        }

      // Integer
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        long val = rSet.getLong(column);
        if (rSet.wasNull()) {
          return null;
        }
        else {
          return new Long(val);
        }

      // Data
      case Types.DATE:
        // All three date kinds are read as Timestamp and returned as java.util.Date.
        Timestamp date = rSet.getTimestamp(column);
        return date != null ? new Date(date.getTime()) : null;
      case Types.TIME:
        date = rSet.getTimestamp(column);
        return date != null ? new Date(date.getTime()) : null;

      // Timestamp
      case Types.TIMESTAMP:
        date = rSet.getTimestamp(column);
        return date != null ? new Date(date.getTime()) : null;

      default:
        return rSet.getObject(column);
    
    }
  }

  protected final int resolveJavaType(Class javaClass)
      throws SQLException {
    if (javaClass == String.class) {
        return Types.CHAR;
      }
      else if (javaClass == Timestamp.class) {
        return Types.TIMESTAMP;
      }
      else if (javaClass == Long.class) {
        // Long maps to BIGINT and BigDecimal to NUMERIC; Clob and Blob are bound as VARCHAR and
        // BINARY.
        return Types.BIGINT;
    }
    else if (javaClass == BigDecimal.class) {
      return Types.NUMERIC;
      }
      else if (javaClass == Clob.class) {
        return Types.VARCHAR;
    }
    else if (javaClass == Blob.class) {
        return Types.BINARY;
      }
      else if (javaClass == byte[].class) {
        return Types.VARBINARY;
      }
      else {
        return Types.OTHER;
      }
    
  }


  protected final void setNull(PreparedStatement pStat, int index)
      throws SQLException {
    pStat.setString(index, null);
  }

  
  /**
   * A lightweight statement to test that a pooled connection still works.
   */
  protected final void refreshConnection(PooledConnection connection)
      throws SQLException {
    ( (SQLConnection) connection).getStatement().executeQuery("CALL IDENTITY()");
  }


  /**
   * These fields are static, so the counters and their lock are shared by every HSQLDB connector
   * in the JVM, including ones on different databases.
   */
  private static final Object lock = new Object();

  private static long sessionId;
  private static long userId;

  static {
    try {
      HSQLDBDriver =
          (Driver) Class.forName("org.hsqldb.jdbcDriver").newInstance();
    }
    catch (Exception e) {
      Logger.info("No HSQLDB Driver.");
    }
    // The value -1 marks a counter not yet seeded from the database.
    sessionId = -1;
    userId = -1;
  }

  public Long getFreeSessionID()
      throws PalioException {
    synchronized (lock) {
      // The counter is seeded on first use from the highest ID. If the highest stored ID is 41,
      // this returns 42, then 43 on the next call without another query. An empty table leaves -1,
      // so the first ID is 0. IDs inserted by others after seeding are not seen.
      if (sessionId == -1) {
        Object[] row =
            readLine("select ID from P_SESSIONS order by ID desc");
        if (row != null) {
          sessionId = ( (Long) row[0]).longValue();
        }
      }
      return new Long(++sessionId);
    }
  }

  /**
   * Uses the same scheme as getFreeSessionID, reading P_USERS under the same lock.
   */
  public Long getFreeUserID()
      throws PalioException {
    synchronized (lock) {
      if (userId == -1) {
        Object[] row =
            readLine("select ID from P_USERS order by ID desc");
        if (row != null) {
          userId = ( (Long) row[0]).longValue();
        }
      }
      return new Long(++userId);

    }
  }

  /**
   * The body is not written; the call only logs to the error file and returns normally.
   */
  protected void writeClob(Clob clob, String body)
      throws SQLException, IOException {
    Logger.getLogger(instance, logErrorFile).error(
        "Clob operations not supported on HSQLDB");
  }

  protected void writeBlob(Blob blob, byte[] body)
      throws SQLException, IOException {
    Logger.getLogger(instance, logErrorFile).error(
        "Blob operations not supported on HSQLDB");
  }


  /**
   * Always fails with PalioException.
   */
  public Long getSequence(String sequenceName) throws PalioException {
    throw new PalioException(nameForLog+' '+"method not implemented");
  }

}
