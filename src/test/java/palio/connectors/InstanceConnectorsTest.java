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
                        + "<connector name='full' class='palio.connectors.PostgreSQLConnector' url='jdbc:postgresql://127.0.0.1/test'/>",
                "badclass", "<connector name='x' class='NoSuchConnector' url='jdbc:hsqldb:mem:x'/>",
                "badurl", "<connector name='x' url='nosuch://host'/>");

        Instance good = TestServer.instance("good");
        assertInstanceOf(HSQLDBConnector.class, good.getConnector("db"));
        assertInstanceOf(PostgreSQLConnector.class, good.getConnector("pg"));
        assertInstanceOf(HSQLDBConnector.class, good.getConnector("byClass"));
        assertInstanceOf(PostgreSQLConnector.class, good.getConnector("full"));
        assertEquals("byClass (HSQLDBConnector)", good.getConnector("byClass").info());

        String log = TestServer.awaitLog("Error during creating instance badurl", 10000);
        assertTrue(log.contains("Error during creating instance badclass"));
        assertTrue(log.contains("NoSuchConnector not found."));
        assertTrue(log.contains("No Driver can service this URL: nosuch://host"));
        assertNull(PalioServer.getInstance("badclass"));
        assertNull(PalioServer.getInstance("badurl"));
    }
}
