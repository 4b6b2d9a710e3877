/*
 * Sends user and session changes from this instance to the other cluster servers and applies the
 * changes they send back. send opens one TCP connection per configured server and writes the
 * password, the change name and the argument array as serialized objects, then waits for a boolean
 * acknowledgement. A daemon thread started in the constructor accepts connections on the cluster
 * port. It checks the password, passes the change to receive, which updates users and sessions
 * only through Instance, and replies with whether the password matched. Failures on either side
 * are logged to the instance log.
 */
package palio.cluster;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.Utils;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * Klaster instancji (&lt;cluster port password&gt;&lt;server host port/&gt;): rozsyła zmiany
 * użytkowników i sesji do skonfigurowanych serwerów i przyjmuje je od nich na swoim porcie.
 * Wiadomość to hasło klastra, nazwa zmiany i jej argumenty; odbiorca stosuje zmianę
 * tylko w pamięci (repozytorium zmienił już nadawca) i potwierdza ją.
 */
public class Cluster implements Runnable {

    private final Instance instance;
    private final String password;
    private final ServerSocket serverSocket;
    /**
     * InetSocketAddress entries added by addServer. send iterates over them in the order they were
     * added.
     */
    private final LinkedList servers = new LinkedList();

    public Cluster(final Instance instance, final int port, final String password) throws IOException {
        this.instance = instance;
        this.password = password;
        // Binding the port can throw IOException, which aborts construction before the thread
        // starts.
        this.serverSocket = new ServerSocket(port);
        final Thread thread = new Thread(this, "jPALIO - cluster " + instance.getName());
        thread.setDaemon(true);
        thread.start();
    }

    public void addServer(final String host, final int port) {
        servers.add(new InetSocketAddress(host, port));
    }

    public void sendSessionOpen(final Long sessionID) throws PalioException {
        final PSession session = instance.getSession(sessionID);
        // The session must already be registered on this instance; a missing id makes getSession
        // return null and session.getKey() throws.
        send("sessionOpen", new Object[]{sessionID, session.getKey(), session.getUserID(), session.getClientIP()});
    }

    public void sendSessionAuthorized(final Long sessionID, final Long userID) throws PalioException {
        send("sessionAuthorized", new Object[]{sessionID, userID});
    }

    /** @param parameter kolumna P_USERS, jak w PalioConnectable.updateUser */
    public void sendUserParameter(final Long userID, final String parameter, final Object value)
            throws PalioException {
        send("userParameter", new Object[]{userID, parameter, value});
    }

    /** @param elementType 11 - użytkownik */
    public void sendAddOrRemoveRoleAuthorization(final boolean add, final int elementType, final Long elementID,
            final Long roleID, final Long regionID) throws PalioException {
        // For example, add=true, type 11, element 7, role 3, region null is sent as {TRUE, 11, 7,
        // 3, null}, and a receiver calls setRole(true, 3, null) on user 7.
        send("role", new Object[]{Boolean.valueOf(add), Integer.valueOf(elementType), elementID, roleID, regionID});
    }

    /** Wysyła zmianę do każdego serwera klastra; niedostępny serwer trafia do logu instancji. */
    private void send(final String change, final Object[] args) {
        // Servers are contacted one after another, so a slow server delays the rest by up to the
        // 5000 ms connect timeout.
        for (Iterator i = servers.iterator(); i.hasNext();) {
            final InetSocketAddress server = (InetSocketAddress) i.next();
            try (Socket socket = new Socket()) {
                socket.connect(server, 5000);
                final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(password);
                out.writeObject(change);
                out.writeObject(args);
                out.flush();
                // The input stream is opened only after flush. Its constructor waits for the
                // receiver's stream header, which the receiver writes only once it has handled the
                // message.
                if (!new ObjectInputStream(socket.getInputStream()).readBoolean()) {
                    Logger.error(instance, "Cluster server " + server + " refused " + change);
                }
            } catch (IOException e) {
                Logger.error(instance, "Cluster server " + server + " unavailable", e);
            }
        }
    }

    public void run() {
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                // readObject may only build the classes allowed by the Utils.NETWORK_CLASSES
                // filter; anything else throws and is logged below.
                in.setObjectInputFilter(Utils.NETWORK_CLASSES);
                final boolean accepted = password.equals(in.readObject());
                if (accepted) {
                    // The change name and its arguments are read only after the password matches.
                    receive((String) in.readObject(), (Object[]) in.readObject());
                } else {
                    Logger.error(instance, "Cluster message with a wrong password from " + socket.getInetAddress());
                }
                final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                // The reply says only whether the password matched. If receive throws, no reply is
                // written, so the sender's readBoolean hits the end of the stream and logs the
                // server as unavailable.
                out.writeBoolean(accepted);
                out.flush();
            } catch (Exception e) {
                // Each connection fails on its own; the loop keeps accepting.
                Logger.error(instance, "Cluster message not applied", e);
            }
        }
    }

    private void receive(final String change, final Object[] args) throws PalioException {
        // Unknown change names do nothing but are still acknowledged.
        if ("sessionOpen".equals(change)) {
            new PSession(instance, (Long) args[0], (String) args[1],
                    args[2] != null ? instance.getUser((Long) args[2]) : null, (String) args[3]);
        } else if ("sessionAuthorized".equals(change)) {
            instance.getUser((Long) args[1]).loginExternal(instance.getSession((Long) args[0]));
        } else if ("userParameter".equals(change)) {
            instance.getUser((Long) args[0]).updateExternal((String) args[1], args[2]);
        } else if ("role".equals(change) && ((Integer) args[1]).intValue() == 11) {
            instance.getUser((Long) args[2]).setRole(((Boolean) args[0]).booleanValue(), (Long) args[3],
                    (Long) args[4]);
        }
    }
}
