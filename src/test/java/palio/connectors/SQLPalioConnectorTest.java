/*
 * Opens one instance with three connectors: an HSQLDB file database that traces reads and writes,
 * a PostgreSQL connector on the local server, and one whose role does not exist. Each database
 * then gets the same round of DDL, inserts, reads and updates. The HSQLDB test also checks the
 * trace file's format, including the page and object of the current request. The PostgreSQL tests
 * cover sequences, a failing query and a refused login. The instance is started once for all
 * tests, so they share its connectors and tables.
 */
package palio.connectors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Current;
import palio.Instance;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.TestServer;

/** Reads, writes and executes through the SQL connectors of an instance, on HSQLDB and on the machine's PostgreSQL. */
class SQLPalioConnectorTest {

    static File dir;
    static Instance instance;

    @BeforeAll
    static void start() throws Exception {
        // The directory returned here is kept so the HSQLDB test can later read the trace file
        // written beneath it.
        dir = TestServer.start("sql",
                "<connector name='hsql' url='jdbc:hsqldb:file:$DIR/db/data' traceRead='true' traceWrite='true'>"
                        + "<property name='user' value='SA'/></connector>"
                        + "<connector name='pg' url='jdbc:postgresql://127.0.0.1:5432/test'>"
                        + "<property name='user' value='postgres'/></connector>"
                        + "<connector name='nouser' url='jdbc:postgresql://127.0.0.1:5432/test'>"
                        + "<property name='user' value='no_such_role'/></connector>");
        instance = TestServer.instance("sql");
    }

    /**
     * Used for both databases. The table is dropped first so reruns start empty. The asserts check
     * the type each column comes back as: bigint as Long, varchar as String, numeric(10,2) as
     * BigDecimal with its scale kept, and timestamp as a value equal to the inserted Date. SQL
     * NULL comes back as null.
     */
    private static void readsAndWrites(SQLPalioConnector sql, String table) throws PalioException {
        sql.execute("drop table if exists " + table, null);
        sql.execute("create table " + table + " (id bigint, name varchar(20), price numeric(10,2), made timestamp)", null);
        Date made = new Date(1700000000000L);
        assertEquals(1, sql.write("insert into " + table + " values (?, ?, ?, ?)", new Object[]{1L, "one", new BigDecimal("1.50"), made}));
        assertEquals(1, sql.write("insert into " + table + " values (?, ?, ?, ?)", new Object[]{2L, null, null, null}));

        Object[] row = sql.readLine("select id, name, price, made from " + table + " where id = ?", new Object[]{1L});
        assertArrayEquals(new Object[]{1L, "one", new BigDecimal("1.50"), made}, row);
        List rows = sql.read("select id, name from " + table + " order by id", null);
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[]{2L, null}, (Object[]) rows.get(1));
        // readLine gives null, not an empty array, when no row matches.
        assertNull(sql.readLine("select id from " + table + " where id = 3"));
        // write returns the number of affected rows, here both rows, because the update has no
        // where clause.
        assertEquals(2, sql.write("update " + table + " set name = ?", new Object[]{"all"}));
    }

    @Test
    void hsqldbReadsWritesAndExecutes() throws Exception {
        SQLPalioConnector hsql = (SQLPalioConnector) instance.getConnector("hsql");
        readsAndWrites(hsql, "items");
        // a DOUBLE column reports scale 0 and keeps its fraction
        assertEquals(new BigDecimal("2.5"), hsql.readLine("select cast(2.5 as double) from items where id = 1")[0]);

        // a query run by an object of a page
        Current current = new Current(instance, null, null, null, null, "test");
        // The page and object set on this thread's current request are what the trace line of the
        // next query reports as Page: 3 (lista) | Object: 5 (wiersz).
        current.setPage(3L, "lista");
        current.setObjectExecutionContext(new ObjectExecutionContext(5L, "wiersz", null));
        Instance.setCurrent(current);
        hsql.readLine("select id from items where id = 2");

        String trace = TestServer.read(new File(dir, "logs/sql/connector.hsql.log"));
        // a channel asked for with no instance is the server's log
        assertSame(org.apache.log4j.Logger.getLogger("palio"), palio.Logger.getLogger(null, "connector.none"));
        assertTrue(trace.contains("Connector hsql | READ | Page: 3 (lista) | Object: 5 (wiersz) | [\"select id from items where id = 2\"]"), trace);
        // A trace line holds the statement in quotes, then any parameters in brackets, then the
        // result count. Queries run before a current page was set carry no page or object part.
        assertTrue(trace.contains("Connector hsql | READ | [\"select id, name from items order by id\"] |  Result count 2"), trace);
        assertTrue(trace.contains("Connector hsql | WRITE | [\"update items set name = ?\"] | [all] |  Result count 2"), trace);
    }

    @Test
    void postgresqlReadsWritesExecutesAndGivesSequences() throws Exception {
        SQLPalioConnector pg = (SQLPalioConnector) instance.getConnector("pg");
        readsAndWrites(pg, "palio_items");

        pg.execute("drop sequence if exists palio_seq", null);
        pg.execute("create sequence palio_seq", null);
        // A freshly created sequence starts at 1, and each getSequence call advances it by one.
        assertEquals(1L, pg.getSequence("palio_seq"));
        assertEquals(2L, pg.getSequence("palio_seq"));
    }

    @Test
    void sqlErrorsAndRefusedLoginsAreReported() throws Exception {
        SQLPalioConnector pg = (SQLPalioConnector) instance.getConnector("pg");
        // A failing query is reported with its SQL text in the message.
        PalioException bad = assertThrows(PalioException.class, () -> pg.readLine("select * from no_such_table"));
        assertTrue(bad.getMessage().contains("select * from no_such_table"), bad.getMessage());
        // the connection survives the error and serves the next query
        assertArrayEquals(new Object[]{"ok"}, pg.readLine("select 'ok'"));

        PalioException refused = assertThrows(PalioException.class,
                () -> ((SQLPalioConnector) instance.getConnector("nouser")).readLine("select 1"));
        // The refused login names the role in its message, so the cause of a failed connection
        // shows in the exception.
        assertTrue(refused.getMessage().contains("no_such_role"), refused.getMessage());
    }
}
