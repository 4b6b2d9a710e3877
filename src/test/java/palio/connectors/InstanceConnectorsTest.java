/*
 * Starts three instances from XML in one server. In the good instance, each connector element must
 * yield the connector class chosen by its URL scheme or by its class attribute, whether bare or
 * fully qualified. A cluster connector there must hand out the connector named in its pool. The
 * other two instances carry an unknown class and an unknown URL scheme; they must fail to open,
 * leave error lines in the log, and not be registered with the server.
 */
package palio.connectors;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioServer;
import palio.TestServer;

/** Connectors created from instance XML files, and the instances that fail to start. */
class InstanceConnectorsTest {

    @Test
    void createsConnectorsByUrlAndClassAndLogsTheBrokenInstances() throws Exception {
        TestServer.start(
                "good", "<connector name='db' url='jdbc:hsqldb:mem:good'/>"
                        + "<connector name='pg' url='jdbc:postgresql://127.0.0.1:5432/test'/>"
                        + "<connector name='byClass' class='HSQLDBConnector' url='jdbc:hsqldb:mem:byclass'/>"
                        + "<connector name='full' class='palio.connectors.PostgreSQLConnector' url='jdbc:postgresql://127.0.0.1/test'/>"
                        + "<connector name='db2' url='jdbc:db2://127.0.0.1:50000/test'/>"
                        + "<connector name='oracle' url='jdbc:oracle:thin:@127.0.0.1:1521/test'/>"
                        + "<connector name='mssql' url='jdbc:sqlserver://127.0.0.1:1433'/>"
                        + "<connector name='ftp' url='ftp://127.0.0.1:2121'/>"
                        + "<connector name='remote' url='remote://127.0.0.1:5466/other'/>"
                        + "<connector name='both' url='cluster' ><property name='pool' value='db byClass'/></connector>",
                "badclass", "<connector name='x' class='NoSuchConnector' url='jdbc:hsqldb:mem:x'/>",
                "badurl", "<connector name='x' url='nosuch://host'/>");

        Instance good = TestServer.instance("good");
        assertInstanceOf(HSQLDBConnector.class, good.getConnector("db"));
        assertInstanceOf(PostgreSQLConnector.class, good.getConnector("pg"));
        assertInstanceOf(HSQLDBConnector.class, good.getConnector("byClass"));
        assertInstanceOf(PostgreSQLConnector.class, good.getConnector("full"));
        assertInstanceOf(DB2SQLConnector.class, good.getConnector("db2"));
        assertInstanceOf(OracleConnector.class, good.getConnector("oracle"));
        assertInstanceOf(MSSQLConnector.class, good.getConnector("mssql"));
        assertInstanceOf(FTPConnector.class, good.getConnector("ftp"));
        assertInstanceOf(RemoteConnector.class, good.getConnector("remote"));
        // The cluster's pool property lists member names separated by spaces. assertSame checks
        // that getConnector returns the very db connector object, the first name in the list.
        assertSame(good.getConnector("db"), ((ClusterConnector) good.getConnector("both")).getConnector());
        // info() gives the connector name followed by its simple class name in parentheses.
        assertEquals("byClass (HSQLDBConnector)", good.getConnector("byClass").info());

        // The wait covers only the badurl error. The badclass lines are then looked for in the
        // same returned log text.
        String log = TestServer.awaitLog("Error during creating instance badurl", 10000);
        assertTrue(log.contains("Error during creating instance badclass"));
        assertTrue(log.contains("NoSuchConnector not found."));
        // The unknown scheme reaches the JDBC driver lookup, whose message names the URL it could
        // not serve.
        assertTrue(log.contains("No Driver can service this URL: nosuch://host"));
        assertNull(PalioServer.getInstance("badclass"));
        assertNull(PalioServer.getInstance("badurl"));
    }
}
