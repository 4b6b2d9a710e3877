/*
 * Optionally copies log records into a single debug.log file in the home directory, only when the
 * system property logs.debug is "yes". The file handler is created on the first installHandler
 * call, and that one handler is then added to each named logger.
 */
package palio.application.log;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import palio.application.Home;

public class DebugLogger {

    private static Handler debugHandler = null;
    private static boolean initialized = false;

    public static boolean isDebugLogsEnabled() {
        return "yes".equals(System.getProperty("logs.debug"));
    }

    public static void installHandler(String logger) {
        if (!isDebugLogsEnabled()) {
            return;
        }

        // The lock makes concurrent first calls create just one handler.
        synchronized (DebugLogger.class) {
            if (!initialized) {
                initialized = true;
                try {
                    debugHandler = new FileHandler(Home.getHomeDirectory() + "/debug.log");
                    debugHandler.setFormatter(new SimpleFormatter());
                } catch (IOException e) {
                    CommonsLogger.getLogger("palio.application").log(Level.WARNING, "debug-logs-initialization", e);
                }
            }
        }

        // If opening the file failed, debugHandler stays null while initialized stays true, so
        // later calls neither retry nor add anything.
        if (debugHandler != null) {
            Logger.getLogger(logger).addHandler(debugHandler);
        }
    }

}
