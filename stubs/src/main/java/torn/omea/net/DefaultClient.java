// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A GenericClient over one TCP socket to host:port; every call shares it, so connections is not used. */
public class DefaultClient extends GenericClient {

    protected final String host;
    protected final int port;

    public DefaultClient(String host, int port, int connections, Delegate delegate, DefaultTimeouts timeouts) {
        super(delegate, timeouts);
        this.host = host;
        this.port = port;
    }

    protected Socket openSocket() throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeouts.getConnectTimeout());
        } catch (IOException ex) {
            s.close();
            throw ex;
        }
        return s;
    }

    public String toString() {
        return host + ":" + port;
    }
}
