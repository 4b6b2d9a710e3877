/*
 * Starts two in-memory HSQLDB servers holding the values first and second, and an instance whose
 * cluster connector both pools them in that order. Reads go through the connector that both hands
 * out; a failed statement leaves it in place, while shutting the first database down makes that
 * same object read from the second, switches both's current connector and writes a warning to its
 * log.
 */
package palio.connectors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.DriverManager;
import java.sql.Statement;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;

/** A cluster connector over two HSQLDB servers on this machine. */
class ClusterConnectorTest {

    /** An HSQLDB server whose table t holds the one value given. */
    static String database(String value) throws Exception {
        // Each call starts its own server on a free port with log and error output silenced; the
        // database name and in-memory path are the value itself.
        int port = TestServer.freePort();
        Server server = new Server();
        server.setLogWriter(null);
        server.setErrWriter(null);
        server.setDatabaseName(0, value);
        server.setDatabasePath(0, "mem:" + value);
        server.setPort(port);
        server.start();
        String url = "jdbc:hsqldb:hsql://127.0.0.1:" + port + "/" + value;
        Statement statement = DriverManager.getConnection(url, "SA", "").createStatement();
        statement.execute("create table t (v varchar(10))");
        statement.execute("insert into t values ('" + value + "')");
        return url;
    }

    static String connector(String name, String url) {
        return "<connector name='" + name + "' url='" + url + "'><property name='user' value='SA'/></connector>";
    }

    @Test
    void readsFromTheFirstAndMovesToTheSecondWhenItFails() throws Exception {
        String first = database("first");
        File dir = TestServer.start("failover", connector("first", first) + connector("second", database("second"))
                + "<connector name='both' url='cluster'><property name='pool' value='first second'/></connector>");
        Instance instance = TestServer.instance("failover");
        ClusterConnector both = (ClusterConnector) instance.getConnector("both");
        SQLPalioConnector current = (SQLPalioConnector) both.getConnector();
        assertEquals("first", current.readLine("select v from t")[0]);
        assertThrows(PalioException.class, () -> current.readLine("select nothing from t"));
        // A bad query fails without moving both off the first connector.
        assertSame(current, both.getConnector());

        DriverManager.getConnection(first, "SA", "").createStatement().execute("shutdown");
        // The connector object fetched before the shutdown now returns the second database's row.
        assertEquals("second", current.readLine("select v from t")[0]);
        assertSame(instance.getConnector("second"), both.getConnector());
        assertTrue(TestServer.read(new File(dir, "logs/failover/connector.both.warn.log"))
                .contains("WARN  Change cluster connector: both from first to second"));
    }
}
