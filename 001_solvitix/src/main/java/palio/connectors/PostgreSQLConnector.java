/*
 * Adapts the shared SQL connector to PostgreSQL. A single driver instance is loaded when the class
 * loads, acceptsURL asks that driver whether it takes a URL, and every new connector reuses it.
 * Result columns are converted by JDBC type into Long, scaled BigDecimal, java.util.Date, String
 * or byte arrays, and resolveJavaType maps Java classes back to JDBC types. getSequence advances a
 * database sequence through readLine.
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
 * Connector do bazy postgresql.
 */
class PostgreSQLConnector extends SQLPalioConnector {
    private static Driver postgresqlDriver;
    static {
        // If the driver class cannot be loaded, postgresqlDriver stays null, so acceptsURL returns
        // false for every URL and constructed connectors get a null driver.
        try {
            postgresqlDriver = (Driver) Class.forName("org.postgresql.Driver").newInstance();
        } catch (Exception e) {
            Logger.info("No PostgreSQL Driver.");
        }
    }

    public static final boolean acceptsURL(String url) throws PalioException {
        try {
            return postgresqlDriver != null && postgresqlDriver.acceptsURL(url);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public PostgreSQLConnector(String url, Properties properties) {
        super(url, properties);
        driver = postgresqlDriver;
    }

    public int getType() {
        return 3;
    }

    /**
     * Reads column metadata on every call to choose a conversion by JDBC type and scale.
     */
    protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
        ResultSetMetaData metaData = rSet.getMetaData();
        int dataType = metaData.getColumnType(column);
        int scale = metaData.getScale(column);
        Timestamp date;
        switch (dataType) {
        case Types.NUMERIC:{
                // Positive scale keeps decimals: with scale 2, a stored 3.145 is rounded half-even
                // to 3.14.
                if (scale > 0) {
                    BigDecimal val = rSet.getBigDecimal(column);
                    return val != null ? val.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
                } else {
                    long val = rSet.getLong(column);
                    // getLong yields 0 for SQL NULL, so wasNull is what separates NULL from a real
                    // zero.
                    if (rSet.wasNull())
                        return null;
                    else
                        return new Long(val);
                }
            }
        // DATE, TIMESTAMP and TIME all go through getTimestamp and come back as a Date with the
        // same millisecond value.
        case Types.DATE:
            date = rSet.getTimestamp(column);
            return date != null ? new Date(date.getTime()) : null;
        case Types.TIMESTAMP:
            date = rSet.getTimestamp(column);
            return date != null ? new Date(date.getTime()) : null;
        case Types.TIME:
            date = rSet.getTimestamp(column);
            return date != null ? new Date(date.getTime()) : null;
        case Types.BINARY:
            return rSet.getBytes(column);
        case Types.CLOB:{
                Clob clob = rSet.getClob(column);
                // The whole value is read from position 1, with its length cast to int.
                return clob != null ? clob.getSubString(1L, (int) clob.length()) : null;
            }
        case Types.BLOB:{
                Blob blob = rSet.getBlob(column);
                return blob != null ? blob.getBytes(1L, (int) blob.length()) : null;
            }
        }
        // Any type not handled above is left to the driver's own mapping.
        return rSet.getObject(column);
    }

    /**
     * Long and BigDecimal both map to NUMERIC; unlisted classes map to OTHER.
     */
    protected final int resolveJavaType(Class javaClass) {
        if (javaClass == String.class)
            return Types.CHAR;
        if (javaClass == Timestamp.class)
            return Types.TIMESTAMP;
        if (javaClass == Long.class)
            return Types.NUMERIC;
        if (javaClass == BigDecimal.class)
            return Types.NUMERIC;
        if (javaClass == Clob.class)
            return Types.CLOB;
        if (javaClass == Blob.class)
            return Types.BLOB;
        if (javaClass == byte[].class)
            return Types.BINARY;
        return Types.OTHER;
    }

    protected final void setNull(PreparedStatement pStat, int index) throws SQLException {
        // The null is bound with setObject and no explicit SQL type.
        pStat.setObject(index, null);
    }

    /**
     * Intentionally empty: nothing is done to refresh a pooled connection for this database.
     */
    protected final void refreshConnection(PooledConnection connection) throws SQLException {}

    protected void writeClob(Clob clob, String body) throws SQLException {
        clob.setString(1L, body);
    }

    protected void writeBlob(Blob blob, byte[] body) throws SQLException {
        blob.setBytes(1L, body);
    }

	/**
	 * Zwieksza i zwraca sekwencji 
	 */
	public Long getSequence(String sequenceName) throws PalioException {
		// quotes doubled so the name cannot close the SQL string literal
		String quotedName = sequenceName == null ? null : sequenceName.replace("'", "''");
		// The first column of the single result row is cast to Long; a name my_seq gives select
		// nextval('my_seq').
		return (Long) readLine("select nextval('" + quotedName + "')")[0];
	}

}
