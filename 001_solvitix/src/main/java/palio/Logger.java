/*
 * Sends server and instance messages to log4j. Messages go to the logger "palio", or to
 * "palio.<instance>" when an instance is given, so they follow the log4j hierarchy under "palio".
 * Named channels are file loggers: getLogger prefers a channel configured on the instance, then an
 * existing logger that already has appenders, and otherwise creates a file under the instance's
 * log directory with createLogger. Channel loggers do not pass lines up to their parent loggers.
 */
package palio;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;

import palio.config.PalioConfig;

/**
 * Logi serwera i instancji. Nazwane kanały instancji (np. connector.nazwa)
 * zapisywane są do plików: katalog_logów/instancja/kanał.log.
 */
public final class Logger {

    /**
     * Used whenever createLogger gets a null pattern.
     */
    private static final String defaultPattern = "%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n";

    /**
     * The root "palio" logger, which is also used whenever no instance is given.
     */
    private static final org.apache.log4j.Logger server = org.apache.log4j.Logger.getLogger("palio");

    public static void info(final String message) {
        server.info(message);
    }

    public static void warn(final String message) {
        server.warn(message);
    }

    public static void debug(final String message) {
        server.debug(message);
    }

    public static void error(final String message, final Throwable ex) {
        server.error(message, ex);
    }

    public static void info(final Instance instance, final String message) {
        instanceLog(instance).info(message);
    }

    public static void error(final Instance instance, final String message) {
        instanceLog(instance).error(message);
    }

    public static void error(final Instance instance, final String message, final Throwable ex) {
        instanceLog(instance).error(message, ex);
    }

    public static void fatal(final Instance instance, final String message) {
        instanceLog(instance).fatal(message);
    }

    /** Główny log instancji. */
    private static org.apache.log4j.Logger instanceLog(final Instance instance) {
        // A child of "palio", so with no appenders of its own it writes through the appenders it
        // inherits.
        return instance != null ? org.apache.log4j.Logger.getLogger("palio." + instance.getName()) : server;
    }

    /**
     * Tworzy kanał logu instancji zapisywany do pliku.
     * @param dir katalog pliku, null - katalog logów instancji
     * @param pattern wzorzec linii, null - domyślny
     * @param level poziom logowania, null - dziedziczony
     */
    public static org.apache.log4j.Logger createLogger(final String instanceName, final String name, final String dir,
            final String pattern, final String level) throws IOException {
        // For example, instance shop and channel connector.db with a null dir give the logger
        // palio.shop.connector.db and the file <logs dir>/shop/connector.db.log.
        final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("palio." + instanceName + '.' + name);
        final File file = new File(dir != null ? new File(dir) : new File(PalioConfig.getLogsDir(), instanceName), name + ".log");
        // Old appenders are removed, so calling this again for the same name replaces the file
        // target instead of adding a second one.
        log.removeAllAppenders();
        log.addAppender(new FileAppender(new PatternLayout(pattern != null ? pattern : defaultPattern), file.getPath()));
        // Additivity is off, so channel lines do not also reach the instance and server logs.
        log.setAdditivity(false);
        if (level != null) {
            // log4j's Level.toLevel returns DEBUG for a name it does not recognize.
            log.setLevel(Level.toLevel(level));
        }
        return log;
    }

    /** Zwraca kanał logu instancji: skonfigurowany lub domyślny plik o nazwie kanału. */
    public static org.apache.log4j.Logger getLogger(final Instance instance, final String name) {
        final String instanceName = instance != null ? instance.getName() : null;
        if (instance != null && instance.getLoggers().containsKey(name)) {
            return (org.apache.log4j.Logger) instance.getLoggers().get(name);
        }
        synchronized (Logger.class) {
            // The lock stops two threads from creating appenders for the same channel. A logger
            // that exists but has no appenders is not counted as set up.
            final org.apache.log4j.Logger log = LogManager.exists("palio." + instanceName + '.' + name);
            if (log != null && log.getAllAppenders().hasMoreElements()) {
                return log;
            }
            // With no instance there is no directory to create, so the server logger is used.
            if (instanceName == null) {
                return server;
            }
            try {
                return createLogger(instanceName, name, null, null, null);
            } catch (IOException e) {
                server.error("Cannot open log " + name + " of instance " + instanceName, e);
                return server;
            }
        }
    }
}
