// Stand-in for the maker's object-call library (torn.netobjects), not served by any registry.
package torn.netobjects;

import java.io.IOException;
import java.net.Socket;

public class ClientManager {

    private final Logger logger;
    private int socketTimeout;
    private String host;
    private int port;

    public ClientManager(Logger logger) {
        this.logger = logger;
    }

    public void setSocketTimeout(int millis) {
        socketTimeout = millis;
    }

    /** Jedyny rodzaj połączenia: strumień obiektów po TCP (0). */
    public void setConnectionType(int type) {
        if (type != 0)
            throw new IllegalArgumentException("Unknown connection type: " + type);
    }

    public void setAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public Connection createConnection() throws IOException {
        Socket socket = new Socket(host, port);
        socket.setSoTimeout(socketTimeout);
        logger.log("Connected to " + host + ':' + port);
        return new Connection(socket);
    }
}
