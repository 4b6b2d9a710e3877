// Stand-in for the maker's Omea framework (torn.omea), not served by any registry: it keeps the address and opens no connection.
package torn.omea.net;

public class DefaultClient extends GenericClient {

    protected final String host;
    protected final int port;

    public DefaultClient(String host, int port, int connections, Delegate delegate, DefaultTimeouts timeouts) {
        super(delegate);
        this.host = host;
        this.port = port;
    }
}
