package palio.connectors;

import java.io.IOException;
import java.util.Properties;

import palio.PalioException;

import torn.netobjects.ClientManager;
import torn.netobjects.Connection;
import torn.netobjects.Logger;
import torn.netobjects.Request;
import torn.netobjects.Response;

/**
 * Implementacja RPC dla Palio.
 *
 */
public class RemoteConnector extends PooledConnector {
    protected String host  = null;

    protected String remoteInstance  = null;

    protected int port  = -1;

    protected final String login;
    protected final String password;

    /**
     * Errors reported by the client library go to the instance's error log file; plain messages go
     * to its normal log file.
     */
    protected final ClientManager manager = new ClientManager(
        new Logger() {
            public void log(Throwable e) {
                palio.Logger.getLogger(RemoteConnector.this.instance, RemoteConnector.this.logErrorFile).error("RemoteConnector: " + e.getMessage(), e);
            }
            public void log(String msg) {
                palio.Logger.getLogger(RemoteConnector.this.instance, RemoteConnector.this.logFile).info("RemoteConnector: " + msg);
            }
        }
    );


    public RemoteConnector(String url, Properties properties) {
        super(url, properties);
        parseURL(url);
        login = properties.getProperty("user");
        password = properties.getProperty("password");
        // The timeout property is in seconds: "30" sets a 30000 ms socket timeout.
        String timeout = properties.getProperty("timeout");
        if (timeout != null)
            manager.setSocketTimeout(Integer.parseInt(timeout) * 1000);
        manager.setConnectionType(0);
        manager.setAddress(host, port);
    }

    /**
     * A passed-in conn is re-initialised in place so the pool keeps the same object; otherwise a
     * new wrapper is built.
     */
    protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
        try {
            Connection connection = manager.createConnection();
            try {
                authorizeConnection(connection);
            } catch (PalioException e) {
                // Closes the raw connection before rethrowing, so a failed login leaves no open
                // socket.
                connection.close();
                throw e;
            }
            if (conn != null) {
                ((NetobjectsConnection)conn).init(this, connection);
                return conn;
            }
            return new NetobjectsConnection(this, connection);
        } catch (IOException e) {
            throw new PalioException(nameForLog, e);
        }
    }

    /**
     * Sends a "refresh" request addressed to this connector's name and requires the reply "OK".
     */
    void refreshConnection(PooledConnection connection) throws PalioException, IOException {
        torn.netobjects.Response resp = (torn.netobjects.Response)
            ((NetobjectsConnection)connection).getConnection().sendObject(
                new Request(null, "refresh", null, null, name));
        Object result = resp.getResult();
        if (!result.equals("OK"))
            throw new PalioException(nameForLog + ' ' + "Answer wasn't OK");
    }

    protected static boolean acceptsURL(String url) {
        return url.startsWith("remote://");
    }

    protected void parseURL(String url) {
        String[] splitted = url.split("[:/]");
        host = splitted[3];
        port = Integer.parseInt(splitted[4]);
        remoteInstance = splitted[5];
    }

    protected void authorizeConnection(Connection connection) throws PalioException {
        // Without a user property no login request is sent.
        if (login == null)
            return;
        long before = traceRead ? System.currentTimeMillis() : 0;
        try {
            // The login goes to the remote instance's PalioConnector with login and password as
            // arguments.
            Response r = (Response)connection.sendObject(
                new Request(null, "login", new String[]{login, password}, null, remoteInstance + ":PalioConnector")
            );
            if (!r.wasSuccessful())
                throw new PalioException(nameForLog + ' ' + "Authorization failed");
        } catch (IOException e) {
            log("Authorization Error", e);
            throw new PalioException(nameForLog, e);
        } finally {
            // Timing is logged in finally, so failed logins are traced too.
            if (traceRead)
                log("AUTORIZATION", null, 0, 0, -1, System.currentTimeMillis() - before, null);
        }
    }

    /**
     * On failure the response's result holds the remote Throwable, which is rethrown as a
     * PalioException.
     */
    private Object sendInternalRequest(Connection connection, String query, Object[] args) throws PalioException, IOException {
        torn.netobjects.Response resp = (torn.netobjects.Response)
            connection.sendObject(new Request(null, query, args, null, name));
        Object result = resp.getResult();
        if (resp.wasSuccessful())
            return result;
        throw PalioException.putException(nameForLog, (Throwable)result);
    }

    /**
     * Only one retry is made: a second IOException closes the reconnected connection and is
     * wrapped in a PalioException.
     */
    protected Object sendRequest(String query, Object[] args) throws PalioException {
        long before = traceRead ? System.currentTimeMillis() : 0;
        NetobjectsConnection conn = null;
        try {
            conn = (NetobjectsConnection)getConnection();
            return sendInternalRequest(conn.getConnection(), query, args);
        } catch (IOException ex) {
            log("Making reconnect", ex);
            conn = (NetobjectsConnection)reconnect(conn, ex);
            try {
                return sendInternalRequest(conn.getConnection(), query, args);
            } catch (IOException e) {
                if (conn != null)
                    conn.close();
                throw new PalioException(nameForLog, e);
            }
        } finally {
            // Hands back whichever connection conn refers to at this point, including one produced
            // by reconnect.
            putConnection(conn);
            if (traceRead)
                log(query, args, 0, 0, -1, System.currentTimeMillis() - before, null);
        }
    }

    public Object invoke(String moduleName, String methodName, Object[] parameters) throws PalioException {
        // The three values travel as one argument array to the remote "invoke" handler.
        return sendRequest("invoke", new Object[]{moduleName, methodName, parameters});
    }
}
