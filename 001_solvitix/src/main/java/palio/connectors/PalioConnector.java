/*
 * Gives calls into a named jPALIO instance on this server. A login goes through the instance's
 * user, and invoke runs a module function with a temporary Current bound to the calling thread.
 * The static listener accepts remote connectors on a socket and serves each client in its own
 * thread, reading serialized Request objects and answering each with a Response. A client must log
 * in first, which fixes the instance and the session that later invoke calls run under. That
 * session is logged out when the connection ends.
 */
package palio.connectors;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.compiler.PalioCompiler;
import palio.pelements.PSession;
import palio.pelements.PUser;

import torn.netobjects.Request;
import torn.netobjects.Response;

/**
 * Konektor do instancji jPALIO na tym serwerze (palio:instancja): wywołuje funkcje
 * jej modułów i loguje jej użytkowników. Tak też serwer odpowiada konektorom
 * zdalnym (RemoteConnector): logowanie na cel "instancja:PalioConnector" wiąże
 * połączenie z sesją użytkownika tej instancji, a kolejne żądania refresh
 * i invoke idą do niej.
 */
public class PalioConnector
    extends Connector {

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("palio:");
  }

  private final String instanceName;

  public PalioConnector(String url, Properties properties) {
    super(url, properties);
    // Everything after the "palio:" prefix is the instance name, e.g. "palio:shop" gives "shop".
    instanceName = url.substring("palio:".length());
  }

  private Instance target()
      throws PalioException {
    // The instance is looked up on every call, so an instance missing at that moment fails the
    // call with a PalioException instead of a null reference.
    Instance target = PalioServer.getInstance(instanceName);
    if (target == null) {
      throw new PalioException("No instance "+instanceName);
    }
    return target;
  }

  /**
   * Loguje użytkownika instancji według reguł PUser.login.
   * @return otwarta sesja
   */
  public PSession login(String login, String password, String clientIP)
      throws PalioException {
    PUser user = target().getUser(login);
    if (user == null) {
      throw new PalioException("BadLogin");
    }
    return user.login(password, clientIP, null, null);
  }

  public Object invoke(String moduleName, String methodName, Object[] parameters)
      throws PalioException {
    return invoke(null, moduleName, methodName, parameters);
  }

  private Object invoke(PSession session, String moduleName, String methodName, Object[] parameters)
      throws PalioException {
    // The thread's previous Current is saved and restored in finally, so a nested call leaves the
    // caller's context as it was.
    Current previous = Instance.getCurrent();
    Current current = new Current(target(), null, null, null, null, "remote");
    current.setSession(session);
    Instance.setCurrent(current);
    try {
      // A null parameter array becomes an empty one, and any failure, checked or not, is rethrown
      // through PalioException.putException.
      return PalioCompiler.call(moduleName, methodName, parameters != null ? parameters : new Object[0], 0);
    }
    catch (Exception e) {
      throw PalioException.putException(e);
    }
    finally {
      Instance.setCurrent(previous);
    }
  }

  public void close() {}

  protected void refresh() {}

  /**
   * Przyjmuje połączenia konektorów zdalnych na porcie z ustawień serwera (remotePort).
   */
  public static void listen(int port)
      throws IOException {
    final ServerSocket serverSocket = new ServerSocket(port);
    // Accepting runs in a daemon thread, so it does not keep the JVM alive. An accept failure is
    // only logged, and the loop continues.
    Thread thread = new Thread("jPALIO - remote calls") {
      public void run() {
        while (true) {
          try {
            final Socket socket = serverSocket.accept();
            new Thread("jPALIO - remote call from "+socket.getInetAddress()) {
              public void run() {
                serve(socket);
              }
            }.start();
          }
          catch (IOException e) {
            Logger.error("Remote calls port "+serverSocket.getLocalPort(), e);
          }
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
    Logger.info("Remote calls listening on port "+serverSocket.getLocalPort());
  }

  private static void serve(Socket socket) {
    PalioConnector connector = null;
    PSession session = null;
    try {
      // The output stream is created and flushed first because the ObjectInputStream constructor
      // blocks until it reads the peer's stream header, so opening input first on both ends would
      // hang.
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
      out.flush();
      ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
      in.setObjectInputFilter(Utils.NETWORK_CLASSES);
      while (true) {
        Request request = (Request) in.readObject();
        Object[] args = request.getArgs();
        Response response;
        try {
          if ("login".equals(request.getMethod())) {
            String target = request.getTarget();
            // The instance name is the target up to the first colon, e.g. "shop:PalioConnector"
            // gives "shop". A target with no colon throws here and is answered as a failed
            // Response.
            PalioConnector logged = new PalioConnector("palio:"+target.substring(0, target.indexOf(':')), new Properties());
            session = logged.login((String) args[0], (String) args[1], socket.getInetAddress().getHostAddress());
            // The connector is set only after login succeeds, so every request sent before a login
            // is refused.
            connector = logged;
            response = new Response(Boolean.TRUE, true);
          }
          else if (connector == null) {
            throw new PalioException("Not logged in");
          }
          else if ("refresh".equals(request.getMethod())) {
            response = new Response("OK", true);
          }
          else if ("invoke".equals(request.getMethod())) {
            response = new Response(connector.invoke(session, (String) args[0], (String) args[1], (Object[]) args[2]),
                true);
          }
          else {
            throw new PalioException("Unknown request "+request.getMethod());
          }
        }
        catch (Exception e) {
          // Each request error, including a bad cast of args, is sent back as a failed Response,
          // and the connection stays open.
          response = new Response(e, false);
        }
        out.writeObject(response);
        out.flush();
        // Resetting clears the stream's back-reference table, so later replies are written in full
        // and the table does not grow with each request.
        out.reset();
      }
    }
    catch (EOFException e) {
      // klient zamknął połączenie
    }
    catch (Exception e) {
      Logger.error("Remote call from "+socket.getInetAddress(), e);
    }
    finally {
      try {
        socket.close();
        if (session != null) {
          // Passing true also drops the session from its user's session list.
          session.logout(true);
        }
      }
      catch (Exception e) {
        Logger.error("Remote call from "+socket.getInetAddress(), e);
      }
    }
  }
}
