/*
 * Runs SQL over pooled JDBC connections and turns common column types into Long, BigDecimal, Date,
 * String or byte[]. read, readLine, write and execute all end in run, which borrows a connection,
 * prepares the statement with bound parameters and returns the connection to the pool. On a
 * connection error, runInCluster retries the command once on another cluster connector. The user,
 * role and session operations are built on write and on the subclass's getSequence.
 * runInTransaction instead keeps one connection for a Transaction and commits or rolls back as a
 * unit.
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * Konektor danych do baz SQL przez JDBC. Podklasa ustawia sterownik
 * i dopasowuje typy danych do swojej bazy. Parametry "user" i "password"
 * konektora trafiają do sterownika.
 */
public abstract class SQLPalioConnector
    extends PooledConnector
    implements PalioConnectable {

  /**
   * Ładuje sterownik JDBC; gdy go brak, zapisuje to w logu i zwraca null.
   */
  static Driver loadDriver(String className, String database) {
    try {
      // Any failure, such as a driver class missing from the classpath, is logged and yields null.
      // A null driver later makes acceptsURL return false and newConnection throw.
      return (Driver) Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (Exception e) {
      Logger.info("No "+database+" Driver.");
      return null;
    }
  }

  static boolean acceptsURL(Driver driver, String url)
      throws PalioException {
    try {
      return driver != null && driver.acceptsURL(url);
    }
    catch (SQLException e) {
      throw new PalioException(e);
    }
  }

  /**
   * Set by the subclass constructor; it is null when that subclass's driver failed to load.
   */
  protected Driver driver;

  public SQLPalioConnector(String url, Properties properties) {
    super(url, properties);
  }

  /**
   * Zamienia wartość kolumny na typ PALIO: Long, BigDecimal, Date, String
   * lub byte[].
   */
  protected Object resolveDataValue(ResultSet rSet, int column)
      throws SQLException {
    ResultSetMetaData metaData = rSet.getMetaData();
    switch (metaData.getColumnType(column)) {
      case Types.NUMERIC:
      case Types.DECIMAL:
        // NUMERIC and DECIMAL with scale 0 fall through to the integer case, so a NUMBER(10,2)
        // value comes back as a BigDecimal and a NUMBER(10,0) value as a Long.
        if (metaData.getScale(column) > 0) {
          return rSet.getBigDecimal(column);
        }
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
        long value = rSet.getLong(column);
        // getLong gives 0 for SQL NULL, so wasNull separates NULL from a real zero.
        return rSet.wasNull() ? null : new Long(value);
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        Timestamp date = rSet.getTimestamp(column);
        // The time of day is kept: the Timestamp's milliseconds become a java.util.Date.
        return date != null ? new Date(date.getTime()) : null;
      case Types.CLOB:
        Clob clob = rSet.getClob(column);
        // LOB positions start at 1, and the whole CLOB or BLOB is read into memory.
        return clob != null ? clob.getSubString(1L, (int) clob.length()) : null;
      case Types.BLOB:
        Blob blob = rSet.getBlob(column);
        return blob != null ? blob.getBytes(1L, (int) blob.length()) : null;
      default:
        return rSet.getObject(column);
    }
  }

  protected abstract void setNull(PreparedStatement pStat, int index)
      throws SQLException;

  /**
   * Zwiększa i zwraca wartość sekwencji.
   */
  public abstract Long getSequence(String sequenceName)
      throws PalioException;

  public Long getFreeUserID()
      throws PalioException {
    return getSequence("p_users_seq");
  }

  public Long getFreeSessionID()
      throws PalioException {
    return getSequence("p_sessions_seq");
  }

  public void addUser(Long id, String login, byte[] password, Date expireDate, Long expireSessions,
      Long sessionTimeout)
      throws PalioException {
    write("insert into P_USERS (ID, LOGIN, PASSWORD, EXPIRE_DATE, EXPIRE_SESSIONS, SESSION_TIMEOUT)"
        +" values (?, ?, ?, ?, ?, ?)", new Object[] {id, login, password, expireDate, expireSessions, sessionTimeout});
  }

  public void updateUser(Long id, String column, Object value)
      throws PalioException {
    // column goes into the SQL text as given, while value and id are bound as parameters.
    write("update P_USERS set "+column+" = ? where ID = ?", new Object[] {value, id});
  }

  public void addRoleToUser(Long userID, Long roleID, Long regionID)
      throws PalioException {
    write("insert into P_USER_ROLES (USER_ID, ROLE_ID, REGION_ID) values (?, ?, ?)",
        new Object[] {userID, roleID, regionID});
  }

  public void removeRoleFromUser(Long userID, Long roleID, Long regionID)
      throws PalioException {
    // An SQL comparison with NULL never matches, so a null region needs "is null" and one
    // parameter fewer.
    write("delete from P_USER_ROLES where USER_ID = ? and ROLE_ID = ? and "
        +(regionID != null ? "REGION_ID = ?" : "REGION_ID is null"),
        regionID != null ? new Object[] {userID, roleID, regionID} : new Object[] {userID, roleID});
  }

  public void addSession(Long id, String key, Long userID, String clientIP, HashMap headers)
      throws PalioException {
    StringBuilder columns = new StringBuilder("ID, SESSION_KEY, USER_ID, CLIENT_IP");
    LinkedList values = new LinkedList(Arrays.asList(new Object[] {id, key, userID, clientIP}));
    // Each header adds one column and one value in the same iteration, which keeps the two in
    // step.
    for (Iterator i = headers != null ? headers.entrySet().iterator() : null; i != null && i.hasNext(); ) {
      Map.Entry header = (Map.Entry) i.next();
      columns.append(", ").append(header.getKey());
      values.add(header.getValue());
    }
    // There is one placeholder per value. For example, two headers give six values and "?, ?, ?,
    // ?, ?, ?".
    write("insert into P_SESSIONS ("+columns+") values (?"+", ?".repeat(values.size()-1)+")", values.toArray());
  }

  public void updateSession(Long id, Long userID)
      throws PalioException {
    write("update P_SESSIONS set USER_ID = ? where ID = ?", new Object[] {userID, id});
  }

  public void removeSession(Long id)
      throws PalioException {
    write("delete from P_SESSIONS where ID = ?", new Object[] {id});
  }

  protected PooledConnection newConnection(PooledConnection connection)
      throws PalioException {
    if (driver == null) {
      throw new PalioException(nameForLog+' '+"No JDBC driver for "+url);
    }
    try {
      java.sql.Connection jdbc = driver.connect(url, properties);
      // Reusing the given holder through init lets reconnect return the same SQLConnection object
      // with a fresh JDBC connection.
      if (connection == null) {
        return new SQLConnection(jdbc);
      }
      ( (SQLConnection) connection).init(jdbc);
      return connection;
    }
    catch (SQLException e) {
      throw new PalioException(nameForLog, e);
    }
  }

  /**
   * Pierwszy wiersz wyniku zapytania lub null, gdy wynik jest pusty.
   */
  public Object[] readLine(String sql)
      throws PalioException {
    return readLine(sql, null);
  }

  public Object[] readLine(String sql, Object[] params)
      throws PalioException {
    List rows = query(sql, params, 1);
    // Only one row is fetched, because max is 1. An empty result gives null, not an empty array.
    return rows.isEmpty() ? null : (Object[]) rows.get(0);
  }

  /**
   * Wszystkie wiersze wyniku zapytania, każdy jako Object[].
   */
  public List read(String sql, Object[] params)
      throws PalioException {
    return query(sql, params, 0);
  }

  /**
   * Wykonuje polecenie zmieniające dane.
   * @return liczba zmienionych wierszy
   */
  public int write(String sql, Object[] params)
      throws PalioException {
    return update(sql, params, traceWrite, "WRITE");
  }

  /**
   * Wykonuje dowolne polecenie SQL (np. DDL lub procedurę).
   */
  public void execute(String sql, Object[] params)
      throws PalioException {
    update(sql, params, traceExecute, "EXECUTE");
  }

  private List query(String sql, Object[] params, int max)
      throws PalioException {
    long before = System.currentTimeMillis();
    // The measured time also covers a retry on another cluster connector.
    List rows = (List) runInCluster(sql, params, max);
    if (traceRead) {
      log(sql, params, 0, max, rows.size(), System.currentTimeMillis()-before, "READ");
    }
    return rows;
  }

  private int update(String sql, Object[] params, boolean trace, String option)
      throws PalioException {
    long before = System.currentTimeMillis();
    // A max of -1 makes run return the update count as an Integer.
    int count = ( (Integer) runInCluster(sql, params, -1)).intValue();
    if (trace) {
      log(sql, params, 0, 0, count, System.currentTimeMillis()-before, option);
    }
    return count;
  }

  /**
   * Wykonuje polecenie; gdy zawiedzie połączenie (SQLState 08) konektora z klastra
   * (ClusterConnector), klaster przechodzi na następny konektor, który je wykonuje.
   */
  private Object runInCluster(String sql, Object[] params, int max)
      throws PalioException {
    try {
      return run(sql, params, max);
    }
    catch (PalioException e) {
      // SQLState class 08 marks connection errors. String.valueOf turns a missing state into
      // "null", which does not match.
      if (cluster == null || !(e.getCause() instanceof SQLException)
          || !String.valueOf( ((SQLException) e.getCause()).getSQLState()).startsWith("08")) {
        throw e;
      }
      // The next connector's run is called directly, so only one other connector is tried, and its
      // failure propagates.
      return ( (SQLPalioConnector) cluster.nextConnector(this)).run(sql, params, max);
    }
  }

  /**
   * Wykonuje polecenie na połączeniu z puli. Zapytanie (max >= 0) zwraca
   * listę co najwyżej max wierszy (0 - wszystkie), pozostałe polecenia
   * (max < 0) - liczbę zmienionych wierszy.
   */
  private Object run(String sql, Object[] params, int max)
      throws PalioException {
    SQLConnection connection = (SQLConnection) getConnection();
    try {
      return run(connection, sql, params, max);
    }
    finally {
      // The connection goes back to the pool even when the command fails, and putConnection leaves
      // it out if it is closed.
      putConnection(connection);
    }
  }

  private Object run(SQLConnection connection, String sql, Object[] params, int max)
      throws PalioException {
    try {
      PreparedStatement pStat = prepare(connection, sql, params);
      try {
        // When max is negative, any statement runs through execute. The result is the update
        // count, which JDBC reports as -1 when the statement returned rows.
        if (max < 0) {
          pStat.execute();
          return new Integer(pStat.getUpdateCount());
        }
        LinkedList rows = new LinkedList();
        ResultSet rSet = pStat.executeQuery();
        int columns = rSet.getMetaData().getColumnCount();
        // A max of 0 reads every row; otherwise reading stops after max rows.
        while ( (max == 0 || rows.size() < max) && rSet.next()) {
          Object[] row = new Object[columns];
          for (int i = 0; i < columns; i++) {
            row[i] = resolveDataValue(rSet, i+1);
          }
          rows.add(row);
        }
        return rows;
      }
      finally {
        // Closing the statement also closes its result set, as JDBC specifies.
        pStat.close();
      }
    }
    catch (SQLException e) {
      // The SQL text is added to the message, and the SQLException is passed to the
      // PalioException.
      throw new PalioException(nameForLog+" ["+sql+"]", e);
    }
  }

  /**
   * Polecenia jednej transakcji JDBC, wykonywane przez runInTransaction na
   * jednym połączeniu: read i write jak w konektorze.
   */
  public abstract static class Transaction {

    /**
     * runInTransaction sets these fields only for the duration of run. read and write use this one
     * connection directly, without the pool or cluster failover.
     */
    private SQLPalioConnector connector;
    private SQLConnection connection;

    protected abstract Object run()
        throws PalioException;

    public List read(String sql, Object[] params)
        throws PalioException {
      return (List) connector.run(connection, sql, params, 0);
    }

    public int write(String sql, Object[] params)
        throws PalioException {
      return ( (Integer) connector.run(connection, sql, params, -1)).intValue();
    }
  }

  /**
   * Wykonuje transakcję: zatwierdza ją, gdy run się uda, a wycofuje całą
   * przy każdym wyjątku.
   * @return wynik run
   */
  public Object runInTransaction(Transaction transaction)
      throws PalioException {
    SQLConnection connection = (SQLConnection) getConnection();
    try {
      java.sql.Connection jdbc = connection.getConnection();
      // With autocommit off, every read and write inside run belongs to one transaction.
      jdbc.setAutoCommit(false);
      try {
        transaction.connector = this;
        transaction.connection = connection;
        Object result = transaction.run();
        jdbc.commit();
        return result;
      }
      catch (PalioException | SQLException | RuntimeException e) {
        // The rollback happens before the exception is rethrown. A SQLException from commit is
        // also caught here, so a failed commit is rolled back too.
        jdbc.rollback();
        throw e;
      }
      finally {
        transaction.connection = null;
        // Autocommit is restored before the connection goes back to the pool, so later pooled
        // statements commit on their own.
        jdbc.setAutoCommit(true);
      }
    }
    catch (SQLException e) {
      // Wraps SQLExceptions from setAutoCommit, commit or rollback, including one that the inner
      // catch rethrows.
      throw new PalioException(nameForLog+" [rollback]", e);
    }
    finally {
      putConnection(connection);
    }
  }

  private PreparedStatement prepare(SQLConnection connection, String sql, Object[] params)
      throws SQLException {
    // Parameters are bound 1-based in array order, and a null params array binds nothing.
    PreparedStatement pStat = connection.getConnection().prepareStatement(sql);
    for (int i = 0; params != null && i < params.length; i++) {
      if (params[i] == null) {
        // Null binding is left to the subclass, which picks the SQL type; MSSQLConnector and
        // OracleConnector use VARCHAR.
        setNull(pStat, i+1);
      }
      else if (params[i] instanceof Date) {
        // Any Date, including a java.sql.Date, is bound as a Timestamp with the same milliseconds,
        // so the time of day is kept.
        pStat.setTimestamp(i+1, new Timestamp( ((Date) params[i]).getTime()));
      }
      else {
        pStat.setObject(i+1, params[i]);
      }
    }
    return pStat;
  }
}
