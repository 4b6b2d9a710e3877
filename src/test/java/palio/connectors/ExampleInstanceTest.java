package palio.connectors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioServer;
import palio.TestServer;

/** The README's start: the shipped example configuration and its repository. */
class ExampleInstanceTest {

    @Test
    void startsTheExampleInstanceOnItsRepository() throws Exception {
        PalioServer.main(new String[]{"001_solvitix/config/palio.properties"});
        Instance example = TestServer.instance("example");
        assertNotNull(example);
        assertTrue(TestServer.log().contains("Instance example opened from "
                + new File("001_solvitix/config/instances/example.xml").getAbsolutePath()));

        HSQLDBConnector palio = (HSQLDBConnector) example.getConnector("palio");
        long user = palio.getFreeUserID().longValue();
        assertEquals(user + 1, palio.getFreeUserID().longValue());
        assertNotNull(palio.getFreeSessionID());
    }
}
