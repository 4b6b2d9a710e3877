package palio.connectors;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import palio.TestServer;

/** A connector with refresh set is refreshed by the server on its interval (in minutes). */
class RefreshTest {

    @Test
    void brokenPooledConnectionIsDroppedOnTheRefreshInterval() throws Exception {
        // refresh is in minutes, so the 90 s wait below covers one interval with time to spare.
        TestServer.start("refreshed", "<connector name='db' url='jdbc:hsqldb:mem:refreshed' refresh='1'/>");
        SQLPalioConnector db = (SQLPalioConnector) TestServer.instance("refreshed").getConnector("db");
        SQLConnection pooled = (SQLConnection) db.getConnection();
        db.putConnection(pooled);
        // the database goes away under the idle pooled connection
        db.execute("shutdown", null);
        // Shutting the database down leaves the pooled connection open; only the refresh finds it
        // broken and drops it.
        assertFalse(pooled.isClosed());

        String log = TestServer.awaitLog("Connector db Connection dropped", 90000);
        assertTrue(log.contains("ERROR Connector db Connection dropped"), log);
        assertNotSame(pooled, db.getConnection());
    }
}
