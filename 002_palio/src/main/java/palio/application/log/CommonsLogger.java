/*
 * Configures java.util.logging once at startup and hands out the application's loggers. initialize
 * sets the root level from the debug-logs switch, sends everything under "feedback" to
 * feedback.log in the home directory, attaches the log window's handler to the application and
 * omea loggers, and adds debug.log when debug logs are on. getLogger and getFeedbackLogger assert
 * that initialize ran first, and their loggers take message texts from the logs resource bundle.
 */
package palio.application.log;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import palio.application.Home;

import torn.omea.utils.OmeaLogger;

public class CommonsLogger {

    private static boolean initialized = false;
    private static Logger[] loggers; // LogManager holds loggers weakly: their handlers must not be collected

    public static void initialize() {
        assert !initialized;
        // Set before the rest so that the getLogger call in the catch below passes its assertion.
        initialized = true;

        // ALL only when the logs.debug property is "yes"; otherwise FINE and lower records are
        // dropped.
        Logger.getLogger("").setLevel(DebugLogger.isDebugLogsEnabled() ? Level.ALL : Level.INFO);

        Logger.getLogger("feedback").setLevel(Level.ALL);
        try {
            FileHandler myHandler = new FileHandler(Home.getHomeDirectory() + "/feedback.log");
            myHandler.setFormatter(new SimpleFormatter());
            Logger.getLogger("feedback").addHandler(myHandler);
        } catch (IOException e) {
            // This runs before the log window handler is attached below, so the warning does not
            // appear in that window.
            getLogger("palio.application").log(Level.WARNING, "feedback-logs-initialization", e);
        }

        getLogger("palio.application").addHandler(LogFrame.getInstance().getLogHandler());
        OmeaLogger.getLogger("torn.omea").addHandler(LogFrame.getInstance().getLogHandler());

        DebugLogger.installHandler("palio.application");
        DebugLogger.installHandler("torn.omea");
        loggers = new Logger[]{Logger.getLogger("feedback"), getLogger("palio.application"), OmeaLogger.getLogger("torn.omea")};
    }

    public static Logger getLogger(String loggerSubname) {
        assert initialized;
        // Accepts "palio.application" or a dotted child such as "palio.application.gui";
        // "palio.applicationX" fails.
        assert loggerSubname.equals("palio.application") || loggerSubname.startsWith("palio.application.");
        return Logger.getLogger(loggerSubname, "palio/application/text/logs");
    }

    public static Logger getFeedbackLogger() {
        assert initialized;
        return Logger.getLogger("feedback.palio.application", "palio/application/text/logs");
    }

}
