package palio.connectors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;
import torn.netobjects.Request;
import torn.netobjects.Response;

/** A remote:// connector calling the modules of an instance served on the server's remotePort. */
class RemoteConnectorTest {

    /**
     * The user property is fixed and only the password varies, so the same URL can be tried with
     * good and bad credentials.
     */
    static String connector(String name, String url, String password) {
        return "<connector name='" + name + "' url='" + url + "'><property name='user' value='demo'/>"
                + "<property name='password' value='" + password + "'/></connector>";
    }

    @Test
    void invokesModulesOfTheOtherInstanceAfterItsLogin() throws Exception {
        int port = TestServer.freePort();
        String url = "remote://127.0.0.1:" + port + "/other";
        // The remotePort line is added to the server properties and opens the listener reported in
        // the log. The target instance is secured with a SHA-256 sid over the shared repository.
        TestServer.startWith("remotePort=" + port + "\n", "other", TestServer.REPOSITORY
                + "<secure sid='example' algorithm='SHA-256'/>", "caller", connector("remote", url, "demo")
                + connector("intruder", url, "zle") + "<connector name='local' url='palio:other'/>");
        Instance caller = TestServer.instance("caller");
        TestServer.instance("other");
        assertTrue(TestServer.log().contains("Remote calls listening on port " + port));

        RemoteConnector remote = (RemoteConnector) caller.getConnector("remote");
        assertEquals("other", remote.invoke("palio", "currentInstance", new Object[0]));
        assertEquals(Long.valueOf(42), remote.invoke("palio", "toLong", new Object[]{"42"}));
        PalioException unknown = assertThrows(PalioException.class, () -> remote.invoke("palio", "nothing", null));
        assertTrue(unknown.getMessage().contains("Unknown function: $palio.nothing"), unknown.getMessage());
        // A refresh must keep a healthy connection, which is checked twice: no dropped-connection
        // line in the log, and a further call that still succeeds.
        remote.refresh();
        assertFalse(TestServer.log().contains("Connector remote Connection dropped"), TestServer.log());
        assertEquals("other", remote.invoke("palio", "currentInstance", new Object[0]));

        PalioException refused = assertThrows(PalioException.class,
                () -> ((RemoteConnector) caller.getConnector("intruder")).invoke("palio", "currentInstance", null));
        assertTrue(refused.getMessage().contains("Authorization failed"), refused.getMessage());
        // A palio: URL names the target instance and calls it inside the same server, with no
        // login step.
        assertEquals("other", ((PalioConnector) caller.getConnector("local")).invoke("palio", "currentInstance", null));

        // after a refused login the same connection gets no call
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Building the output stream first writes its header at once. Building the input
            // stream first could block waiting for the server's header while the server waits for
            // ours.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            out.writeObject(new Request(null, "login", new String[]{"demo", "zle"}, null, "other:PalioConnector"));
            out.flush();
            assertFalse(((Response) in.readObject()).wasSuccessful());
            out.writeObject(new Request(null, "invoke", new Object[]{"palio", "currentInstance", null}, null, null));
            out.flush();
            Response invoked = (Response) in.readObject();
            assertFalse(invoked.wasSuccessful());
            // The refused call comes back as an unsuccessful Response whose result is the
            // exception, not as a dropped connection.
            assertEquals("Not logged in", ((Exception) invoked.getResult()).getMessage());
        }
    }
}
