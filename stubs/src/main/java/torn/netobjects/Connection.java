// Stand-in for the maker's object-call library (torn.netobjects), not served by any registry: objects sent and answered over a socket.
package torn.netobjects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class Connection {

    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;

    Connection(Socket socket) throws IOException {
        this.socket = socket;
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
    }

    public synchronized Object sendObject(Object request) throws IOException {
        out.writeObject(request);
        out.flush();
        out.reset();
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
