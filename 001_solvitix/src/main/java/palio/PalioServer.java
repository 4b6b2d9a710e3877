/*
 * Starts the server from a settings file. Each instance XML file in the instances directory is
 * parsed and started, and a file that fails is logged and skipped. Then the remote connector port
 * and the Jetty HTTP front, which routes every path to PalioServlet, are opened, each only when
 * its port setting is not negative. Running instances are kept by name in a static map:
 * registering a new one under a taken name closes the old one's listeners, and a shutdown hook
 * closes those of every registered instance. registerMethod repeats a no-argument method on one
 * shared timer.
 */
package palio;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import palio.config.InstancesConfiguration;
import palio.config.PalioConfig;
import palio.connectors.PalioConnector;

/**
 * Serwer jPALIO: czyta ustawienia serwera, uruchamia instancje z plików XML
 * katalogu instancji, przyjmuje żądania HTTP (PalioServlet) i wywołania konektorów zdalnych
 * (PalioConnector) na portach z ustawień i wywołuje cyklicznie zarejestrowane metody.
 */
public final class PalioServer {

    private static final HashMap instances = new HashMap();

    /**
     * One non-daemon timer thread serves every registerMethod task, so a slow method delays the
     * others, and the thread keeps the JVM running.
     */
    private static final Timer timer = new Timer("jPALIO - timer");

    static {
        Runtime.getRuntime().addShutdownHook(new Thread("jPALIO - shutdown") {
            public void run() {
                synchronized (instances) {
                    for (java.util.Iterator i = instances.values().iterator(); i.hasNext();) {
                        ((Instance) i.next()).closeListeners();
                    }
                }
            }
        });
    }

    /** @param args plik ustawień serwera (domyślnie palio.properties) */
    public static void main(final String[] args) throws Exception {
        PalioConfig.load(new File(args.length > 0 ? args[0] : "palio.properties"));
        InstancesConfiguration.setInstancesDir(PalioConfig.getInstancesDir());
        final File[] files = InstancesConfiguration.getAllFiles();
        for (int i = 0; i < files.length; i++) {
            try {
                InstancesConfiguration.startInstanceFromDOM(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(files[i]).getDocumentElement(), InstancesConfiguration.getDefaultInstanceName(files[i]),
                        files[i].getPath());
            } catch (Exception e) {
                Logger.error("Cannot read instance configuration " + files[i], e);
            }
        }
        if (PalioConfig.getRemotePort() >= 0) {
            PalioConnector.listen(PalioConfig.getRemotePort());
        }
        if (PalioConfig.getPort() >= 0) {
            final Server server = new Server(PalioConfig.getPort());
            final ServletContextHandler context = new ServletContextHandler();
            context.addServlet(new ServletHolder(new PalioServlet()), "/*");
            server.setHandler(context);
            server.start();
            // The connector's local port is logged rather than the setting, so a port setting of 0
            // shows the port actually bound.
            Logger.info("HTTP front listening on port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        }
    }

    static void registerInstance(final Instance instance) {
        synchronized (instances) {
            final Instance previous = (Instance) instances.put(instance.getName(), instance);
            // Registering the same object again does not close its own listeners.
            if (previous != null && previous != instance) {
                previous.closeListeners();
            }
        }
    }

    public static Instance getInstance(final String name) {
        synchronized (instances) {
            return (Instance) instances.get(name);
        }
    }

    /**
     * Wywołuje bezargumentową metodę obiektu co podany czas.
     * @param interval odstęp w milisekundach
     */
    public static void registerMethod(final Object target, final String methodName, final Instance instance,
            final int interval) {
        Method found = null;
        // Searches from the runtime class up through its superclasses, so the most derived
        // declaration wins and private or inherited methods are found; setAccessible below makes
        // non-public ones callable.
        for (Class c = target.getClass(); found == null && c != null; c = c.getSuperclass()) {
            try {
                found = c.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException e) {
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No method " + methodName + " in " + target.getClass().getName());
        }
        final Method method = found;
        method.setAccessible(true);
        // The first call comes after interval ms, then repeats at a fixed delay; interval must be
        // positive, because Timer rejects a period of 0. Exceptions thrown by the method arrive
        // wrapped in InvocationTargetException and are logged with their cause.
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    method.invoke(target);
                } catch (InvocationTargetException e) {
                    Logger.error(instance, "Error in " + methodName + " of " + target, e.getCause());
                } catch (IllegalAccessException e) {
                    Logger.error(instance, "Error in " + methodName + " of " + target, e);
                }
            }
        }, interval, interval);
    }
}
