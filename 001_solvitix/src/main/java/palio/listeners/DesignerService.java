/*
 * Runs a socket server per instance. Clients log in once and then exchange serialized requests and
 * replies for named services. Each accepted client gets its own Connection thread, which
 * authorizes the first message and then loops reading {id, service, request} and writing {id,
 * reply}. serve dispatches by service name to the repository, the patch service, the scheduler,
 * the version pools or the connector list. The set of open connections is shared by these threads
 * and guarded by its own lock, and notice uses it to push {null, service, notice} messages to
 * other clients after a change.
 */
package palio.listeners;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeMap;

import palio.Instance;
import palio.Logger;
import palio.Utils;
import palio.connectors.Connector;
import palio.services.designer.DesignerRepository;
import palio.services.portal.agents.VersionerMetaData;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.CallParts;

/**
 * Usługa projektanta (&lt;designer name port&gt;, domyślnie port 5465): klient torn.omea.net.DefaultClient
 * loguje się {instancja, login, hasło} jako administrator z &lt;admin&gt; albo użytkownik projektanta
 * z repozytorium, potem wywołuje {id, usługa, żądanie} i dostaje {id, odpowiedź}. Usługa palio.designer
 * to obiekty Omea repozytorium (DesignerRepository); zmiany zatwierdzone przez jednego klienta trafiają
 * do pozostałych jako {null, usługa, TransactionNotice}. Usługa palio.scheduler podaje stan wykonania zadania
 * harmonogramu instancji i je zatrzymuje. palio.versioner-sql to wersje treści
 * obiektów i stron zapisywane przy zatwierdzeniu, palio.versioner-source te z serwera źródła wersji, a
 * palio.connectors lista konektorów instancji.
 */
public class DesignerService implements Runnable {

    /**
     * Service names as sent in the second element of each call; serve compares them with equals.
     */
    public static final String DESIGNER = "palio.designer";
    public static final String PATCHES = "palio.patches";
    public static final String PORTAL = "palio.portal";
    public static final String SCHEDULER = "palio.scheduler";
    public static final String VERSIONER_SQL = "palio.versioner-sql";
    public static final String VERSIONER_SOURCE = "palio.versioner-source";
    public static final String CONNECTORS = "palio.connectors";

    protected final Instance instance;
    private final DesignerRepository repository;
    private final PatchService patches;
    private final ServerSocket serverSocket;
    /**
     * Open Connection threads, added only after a successful login. Every access is synchronized
     * on this set because connection threads, close and notice all change or read it.
     */
    private final HashSet connections = new HashSet();

    public DesignerService(final Instance instance, final Properties properties) throws IOException {
        this.instance = instance;
        this.repository = new DesignerRepository(instance);
        this.patches = new PatchService(repository);
        // The port comes from the trimmed "port" property, with 5465 when it is absent. A
        // non-numeric value makes the constructor throw NumberFormatException.
        this.serverSocket = new ServerSocket(Integer.parseInt(properties.getProperty("port", "5465").trim()));
        // The accept loop starts inside the constructor, as soon as the socket is bound, on a
        // daemon thread named after the runtime class and the instance.
        final Thread thread = new Thread(this, "jPALIO - " + getClass().getSimpleName() + " " + instance.getName());
        thread.setDaemon(true);
        thread.start();
        Logger.info(getClass().getSimpleName() + " of instance " + instance.getName() + " listening on port "
                + serverSocket.getLocalPort());
    }

    public void run() {
        // The loop ends only when close shuts the server socket. The accept exception that follows
        // is not logged, because the socket is then closed.
        while (!serverSocket.isClosed()) {
            try {
                final Connection connection = new Connection(serverSocket.accept());
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    Logger.error(instance, getClass().getSimpleName() + " port " + serverSocket.getLocalPort(), e);
                }
            }
        }
    }

    /** Przestaje przyjmować połączenia i rozłącza klientów. */
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            Logger.error(instance, "Closing " + getClass().getSimpleName(), e);
        }
        final Object[] open;
        synchronized (connections) {
            // The set is copied under the lock and the connections are closed outside the
            // iteration, because Connection.close removes its own entry and would change the set
            // under the iterator.
            open = connections.toArray();
        }
        for (int i = 0; i < open.length; i++) {
            ((Connection) open[i]).close();
        }
    }

    /** {instancja, login, hasło}: administrator z konfiguracji albo użytkownik projektanta z repozytorium. */
    private PalioUser authorize(final Object message) throws OmeaException {
        // Anything other than a three-element array is treated as an all-null login, so it fails
        // the instance check with "Unknown instance null".
        final Object[] login = message instanceof Object[] && ((Object[]) message).length == 3 ? (Object[]) message
                : new Object[3];
        if (!instance.getName().equals(login[0])) {
            throw new OmeaException("Unknown instance " + login[0]);
        }
        if (!(login[1] instanceof String) || !(login[2] instanceof String)) {
            throw new OmeaException("Bad login or password");
        }
        // Instance.isAdmin is asked first. When it accepts, the repository is not consulted and an
        // AdminUser carrying that login is returned.
        if (instance.isAdmin((String) login[1], (String) login[2])) {
            return new AdminUser((String) login[1]);
        }
        final DesignerUser user = repository.designerUser((String) login[1], (String) login[2]);
        if (user == null) {
            throw new OmeaException("Bad login or password");
        }
        return user;
    }

    /**
     * Odpowiedź na żądanie usługi: wartość albo wyjątek OmeaException. Zmiany z palio.patches i palio.portal
     * dostają wszyscy klienci jako zawiadomienie palio.designer, wywołujący dostaje potwierdzenie.
     */
    protected Object serve(final PalioUser user, final String service, final Object request) throws OmeaException {
        // Patch and portal requests share one PatchService. A plain reply goes straight back. A
        // TransactionNotice is first checked for task changes, then sent to every client, the
        // caller included, as a palio.designer notice, and the caller receives
        // CallParts.CONFIRMATION.
        if (PATCHES.equals(service) || PORTAL.equals(service)) {
            final Object reply = patches.serve(user, (Object[]) request);
            if (!(reply instanceof TransactionNotice)) {
                return reply;
            }
            notice(null, DESIGNER, scheduled((TransactionNotice) reply));
            return CallParts.CONFIRMATION;
        } else if (SCHEDULER.equals(service)) {
            return schedule((Object[]) request);
        } else if (VERSIONER_SQL.equals(service)) {
            return versions((Object[]) request);
        } else if (VERSIONER_SOURCE.equals(service)) {
            return versionSource((Object[]) request);
        } else if (CONNECTORS.equals(service)) {
            return connectors((Object[]) request);
        } else if (!DESIGNER.equals(service)) {
            throw new OmeaException("Unknown service " + service);
        }
        // Designer requests are arrays whose first element names the operation and whose second
        // carries an id, a query or the changes. A wrong element type throws ClassCastException,
        // which the connection turns into an OmeaException reply.
        final Object[] call = (Object[]) request;
        if ("USER".equals(call[0])) {
            return user;
        } else if ("GET".equals(call[0])) {
            return repository.get((OmeaObjectId) call[1]);
        } else if ("SELECT".equals(call[0])) {
            return new ArrayList(repository.select((Query) call[1], user));
        } else if ("NEW".equals(call[0])) {
            return repository.newObject((Query) call[1]);
        } else if ("COMMIT".equals(call[0])) {
            // A commit passes the user's login and the patches active for that user. The resulting
            // notice first reloads the scheduler when a task changed. versioned then splits off
            // the version objects, and the caller's thread passes the rest on to the other
            // clients.
            return versioned(scheduled(repository.commit((Collection) call[1], user.getLogin(),
                    patches.active(user))));
        }
        throw new OmeaException("Unknown request " + call[0] + " of " + service);
    }

    /**
     * palio.scheduler: {"GET_STATE", id zadania} -&gt; null, gdy zadanie nie jest wykonywane, albo
     * {Thread.State, StackTraceElement[]} wątku wykonania; {"STOP", id} przerywa trwające wykonanie.
     */
    private Object schedule(final Object[] call) throws OmeaException {
        if ("GET_STATE".equals(call[0])) {
            return instance.getScheduler().getState((Long) call[1]);
        } else if ("STOP".equals(call[0])) {
            try {
                instance.getScheduler().stop((Long) call[1]);
            } catch (InterruptedException e) {
                // An interrupt while waiting for the task to stop is reported to the client as an
                // OmeaException naming the task id.
                throw new OmeaException("Stopping task " + call[1] + " interrupted");
            }
            return CallParts.CONFIRMATION;
        }
        throw new OmeaException("Unknown request " + call[0] + " of " + SCHEDULER);
    }

    /**
     * palio.versioner-sql: {"GET", id} albo {"SELECT", Query} po puli versions (VersionerMetaData), tylko do odczytu.
     */
    private Object versions(final Object[] call) throws OmeaException {
        final OmeaPool versions = VersionerMetaData.getInstance().getPool("versions");
        // Both requests are accepted only when the id or query targets the versions pool, so this
        // service cannot read other repository pools. Anything else ends in the Unknown request
        // error.
        if ("GET".equals(call[0]) && ((OmeaObjectId) call[1]).getPool().equals(versions)) {
            return repository.get((OmeaObjectId) call[1]);
        } else if ("SELECT".equals(call[0]) && ((Query) call[1]).getPool().equals(versions)) {
            return new ArrayList(repository.select((Query) call[1]));
        }
        throw new OmeaException("Unknown request " + call[0] + " of " + VERSIONER_SQL);
    }

    /**
     * palio.versioner-source: te same żądania co palio.versioner-sql, przekazane do źródła wersji instancji
     * (palio.versioner-sql innego serwera z &lt;versioner&gt;&lt;source&gt;).
     */
    private Object versionSource(final Object[] call) throws OmeaException {
        final OmeaContext source = instance.getVersionSource();
        if (source == null) {
            // With no version source, every request to this service fails before anything is sent.
            throw new OmeaException("No version source");
        }
        try {
            if ("GET".equals(call[0])) {
                return source.get((OmeaObjectId) call[1]);
            } else if ("SELECT".equals(call[0])) {
                return new ArrayList(source.select((Query) call[1]).getObjects());
            }
        } catch (OmeaException e) {
            Logger.error(instance, "Version source: " + e.getMessage());
            throw new OmeaException("Cannot reach the version source: " + e.getMessage());
        } catch (RuntimeException e) {
            Logger.error(instance, "Version source: " + e, e);
            throw new OmeaException("Cannot reach the version source: " + e);
        }
        throw new OmeaException("Unknown request " + call[0] + " of " + VERSIONER_SOURCE);
    }

    /**
     * palio.connectors: {"LIST"} -&gt; wiersze {nazwa, URL albo klasa, odświeżanie w minutach albo null,
     * traceRead, traceWrite, traceExecute} konektorów instancji.
     */
    private Object connectors(final Object[] call) throws OmeaException {
        if (!"LIST".equals(call[0])) {
            throw new OmeaException("Unknown request " + call[0] + " of " + CONNECTORS);
        }
        final ArrayList<Object[]> rows = new ArrayList<Object[]>();
        // Copying into a TreeMap orders the rows by the connector map's keys. Each row comes from
        // Connector.describe.
        for (Object connector : new TreeMap(instance.getConnectors()).values()) {
            rows.add(((Connector) connector).describe());
        }
        return rows;
    }

    /** Nowe wersje zatwierdzenia idą do wszystkich klientów jako zawiadomienie palio.versioner-sql, nie designer. */
    private TransactionNotice versioned(final TransactionNotice notice) {
        final OmeaPool versions = VersionerMetaData.getInstance().getPool("versions");
        final ArrayList<OmeaObjectId> designer = new ArrayList<OmeaObjectId>();
        final ArrayList<OmeaObjectId> added = new ArrayList<OmeaObjectId>();
        // Changed ids are split by pool. For example, ids {page 1, version 7} send a
        // palio.versioner-sql notice for version 7 to all clients and return a designer notice
        // holding page 1. With no version ids, the original notice is returned unchanged.
        for (OmeaObjectId id : notice.getChangedObjects()) {
            (id.getPool().equals(versions) ? added : designer).add(id);
        }
        if (added.isEmpty()) {
            return notice;
        }
        notice(null, VERSIONER_SQL, new TransactionNotice(added));
        return new TransactionNotice(designer);
    }

    /** Po zatwierdzeniu zmian w puli zadań harmonogram instancji czyta zadania na nowo. */
    private TransactionNotice scheduled(final TransactionNotice notice) {
        for (OmeaObjectId id : notice.getChangedObjects()) {
            // One reload covers any number of changed tasks, hence the break after the first id
            // from the tasks pool.
            if ("tasks".equals(id.getPool().getId())) {
                instance.getScheduler().reload();
                break;
            }
        }
        return notice;
    }

    /** Połączenie jednego klienta, obsługiwane we własnym wątku. */
    private final class Connection extends Thread {

        private final Socket socket;
        /**
         * Written only through the synchronized send, because this connection's thread and threads
         * broadcasting notices write to the same stream.
         */
        private ObjectOutputStream out;

        Connection(final Socket socket) {
            super("jPALIO - " + DesignerService.this.getClass().getSimpleName() + " client " + socket.getInetAddress());
            this.socket = socket;
        }

        public void run() {
            try {
                // The output header is written and flushed first, because the peer's
                // ObjectInputStream constructor blocks until it arrives.
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                in.setObjectInputFilter(Utils.NETWORK_CLASSES);
                final PalioUser user;
                try {
                    // The first object must be the login. A refusal is sent back as the exception
                    // itself, and the thread returns, closing the socket in finally.
                    user = authorize(in.readObject());
                } catch (OmeaException e) {
                    Logger.info(instance, "Designer login refused from " + socket.getInetAddress() + ": "
                            + e.getMessage());
                    send(e);
                    return;
                }
                send(CallParts.CONFIRMATION);
                // Registered only after login, so a socket that has not logged in never receives
                // notices.
                synchronized (connections) {
                    connections.add(this);
                }
                Logger.info(instance, "Designer " + user.getLogin() + " connected from " + socket.getInetAddress());
                while (true) {
                    final Object[] call = (Object[]) in.readObject();
                    Object reply;
                    try {
                        // call is {request id, service, request}. OmeaExceptions become the reply,
                        // and other exceptions are logged and wrapped, so the loop keeps serving.
                        reply = serve(user, (String) call[1], call[2]);
                    } catch (OmeaException e) {
                        reply = e;
                    } catch (Exception e) {
                        Logger.error(instance, "Designer call " + call[1] + " failed", e);
                        reply = new OmeaException(e.toString());
                    }
                    send(new Object[]{call[0], reply});
                    // A TransactionNotice reply, such as a designer commit, is also passed to
                    // every other client under the same service name after the caller has its
                    // answer.
                    if (reply instanceof TransactionNotice) {
                        notice(this, (String) call[1], reply);
                    }
                }
            } catch (Exception e) {
                // An end of stream or socket error ends the loop. It is logged only when the
                // socket was still open, not when close shut it.
                if (!socket.isClosed()) {
                    Logger.info(instance, "Designer connection from " + socket.getInetAddress() + " ended: " + e);
                }
            } finally {
                close();
            }
        }

        synchronized void send(final Object message) throws IOException {
            out.writeObject(message);
            // Resetting after each message drops the handle table, so an object sent again with
            // new state is written in full rather than as a back-reference.
            out.reset();
            out.flush();
        }

        void close() {
            // The entry is removed before the socket is closed. Repeated calls, from the outer
            // close, from notice on a write failure and from the thread's finally, do no harm.
            synchronized (connections) {
                connections.remove(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                Logger.error(instance, "Closing designer connection", e);
            }
        }
    }

    /** Przekazuje zawiadomienie usługi wszystkim klientom oprócz nadawcy (null: wszystkim). */
    private void notice(final Connection sender, final String service, final Object notice) {
        final Object[] open;
        synchronized (connections) {
            open = connections.toArray();
        }
        for (int i = 0; i < open.length; i++) {
            // The sender is skipped because it already got its reply. A client whose write fails
            // is closed and dropped from the set, and closing its socket ends its reading loop.
            if (open[i] != sender) {
                try {
                    ((Connection) open[i]).send(new Object[]{null, service, notice});
                } catch (IOException e) {
                    ((Connection) open[i]).close();
                }
            }
        }
    }
}
