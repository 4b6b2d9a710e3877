// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import torn.omea.framework.errors.OmeaException;

/**
 * The client side of one socket: connects on the first call, authorizes through the delegate, then sends
 * {callId, service, request} and matches the {callId, reply} answers; {null, service, notice} goes to the
 * listeners of that service. A refused authorization, a lost connection or shutdown() ends the client for good.
 */
public abstract class GenericClient implements Client {

    public interface Delegate {

        void subscriptionStarted();

        void subscriptionFailed(OmeaException ex);

        void authorization(Call call) throws OmeaException;
    }

    protected final Delegate delegate;
    protected final DefaultTimeouts timeouts;
    private final Object connectLock = new Object();
    private final Object writeLock = new Object();
    private final AtomicLong callIds = new AtomicLong();
    private final Map<Long, CompletableFuture<Object>> pending = new ConcurrentHashMap<Long, CompletableFuture<Object>>();
    private final Map<String, List<ServiceListener>> listeners = new ConcurrentHashMap<String, List<ServiceListener>>();
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "omea-client-notices " + this);
        t.setDaemon(true);
        return t;
    });
    private Socket socket;
    private volatile ObjectOutputStream out;
    private volatile boolean open;
    private volatile OmeaException failure;

    protected GenericClient(Delegate delegate, DefaultTimeouts timeouts) {
        this.delegate = delegate;
        this.timeouts = timeouts != null ? timeouts : new DefaultTimeouts();
    }

    /** A connected socket to the server. */
    protected abstract Socket openSocket() throws IOException;

    public Object call(String service, Object request) throws OmeaException {
        try {
            connect();
        } catch (OmeaException ex) {
            return ex;
        }
        Long id = callIds.incrementAndGet();
        CompletableFuture<Object> reply = new CompletableFuture<Object>();
        pending.put(id, reply);
        try {
            if (failure != null) {
                return failure;
            }
            try {
                write(new Object[]{id, service, request});
            } catch (OmeaException ex) {
                close(ex);
                return ex;
            }
            int timeout = timeouts.getReplyTimeout();
            return timeout > 0 ? reply.get(timeout, TimeUnit.MILLISECONDS) : reply.get();
        } catch (TimeoutException ex) {
            return new OmeaException("No reply from " + this + " to " + service + " within " + timeouts.getReplyTimeout() + " ms");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return new OmeaException("Call to " + service + " interrupted");
        } catch (ExecutionException ex) {
            return ex.getCause();
        } finally {
            pending.remove(id);
        }
    }

    public boolean isConnected() {
        return open;
    }

    public void addServiceListener(String service, ServiceListener l) {
        listeners.computeIfAbsent(service, s -> new CopyOnWriteArrayList<ServiceListener>()).add(l);
    }

    public void removeServiceListener(String service, ServiceListener l) {
        List<ServiceListener> list = listeners.get(service);
        if (list != null) {
            list.remove(l);
        }
    }

    public void shutdown() {
        close(new OmeaException("Connection to " + this + " closed"));
    }

    private void connect() throws OmeaException {
        synchronized (connectLock) {
            if (failure != null) {
                throw failure;
            }
            if (open) {
                return;
            }
            Socket s = null;
            OmeaException refused;
            try {
                s = openSocket();
                s.setSoTimeout(timeouts.getConnectTimeout());
                ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
                o.flush();
                ObjectInputStream in = new ObjectInputStream(s.getInputStream());
                synchronized (this) {
                    socket = s;
                    out = o;
                }
                delegate.authorization(message -> write(message));
                Object answer = in.readObject();
                if (CallParts.CONFIRMATION.equals(answer)) {
                    s.setSoTimeout(0);
                    open = true;
                    Thread reader = new Thread(() -> read(in), "omea-client " + this);
                    reader.setDaemon(true);
                    reader.start();
                    delegate.subscriptionStarted();
                    fireConnectionChanged(true);
                    return;
                }
                refused = answer instanceof Throwable ? omea((Throwable) answer)
                        : new OmeaException("Unexpected answer from " + this + ": " + answer);
            } catch (IOException | ClassNotFoundException | OmeaException | RuntimeException ex) {
                // the server could not be reached: the next call tries again
                synchronized (this) {
                    socket = null;
                    out = null;
                }
                closeQuietly(s);
                OmeaException error = ex instanceof OmeaException ? (OmeaException) ex
                        : new OmeaException("Cannot connect to " + this + ": " + ex.getMessage(), ex);
                delegate.subscriptionFailed(error);
                throw error;
            }
            close(refused);
            delegate.subscriptionFailed(refused);
            throw refused;
        }
    }

    private void write(Object message) throws OmeaException {
        ObjectOutputStream o = out;
        if (o == null) {
            throw failure != null ? failure : new OmeaException("Not connected to " + this);
        }
        try {
            synchronized (writeLock) {
                o.writeObject(message);
                o.reset();
                o.flush();
            }
        } catch (IOException ex) {
            throw lost(ex);
        }
    }

    private void read(ObjectInputStream in) {
        try {
            while (true) {
                Object[] message = (Object[]) in.readObject();
                if (message[0] == null) {
                    final List<ServiceListener> list = listeners.get((String) message[1]);
                    final Object notice = message[2];
                    if (list != null) {
                        notifier.execute(() -> {
                            for (ServiceListener l : list) {
                                l.noticeReceived(notice);
                            }
                        });
                    }
                } else {
                    CompletableFuture<Object> reply = pending.remove(message[0]);
                    if (reply != null) {
                        reply.complete(message[1]);
                    }
                }
            }
        } catch (Exception ex) {
            close(lost(ex));
        }
    }

    private void close(OmeaException error) {
        Socket s;
        boolean wasOpen;
        synchronized (this) {
            if (failure != null) {
                return;
            }
            failure = error;
            wasOpen = open;
            open = false;
            s = socket;
            socket = null;
            out = null;
        }
        closeQuietly(s);
        for (CompletableFuture<Object> reply : pending.values()) {
            reply.complete(error);
        }
        if (wasOpen) {
            fireConnectionChanged(false);
        }
        notifier.shutdown();
    }

    private void fireConnectionChanged(final boolean state) {
        notifier.execute(() -> {
            for (List<ServiceListener> list : listeners.values()) {
                for (ServiceListener l : list) {
                    l.connectionChanged(state);
                }
            }
        });
    }

    private OmeaException lost(Exception ex) {
        return new OmeaException("Connection to " + this + " lost: " + ex, ex);
    }

    private static OmeaException omea(Throwable t) {
        return t instanceof OmeaException ? (OmeaException) t : new OmeaException(t.getMessage(), t);
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }
}
