// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.utils;

import java.util.logging.Level;

public class Threads {

    public static Thread startAsynchronous(String name, boolean daemon, Runnable runnable) {
        Thread thread = name == null ? new Thread(runnable) : new Thread(runnable, name);
        thread.setDaemon(daemon);
        thread.setUncaughtExceptionHandler((t, e) ->
                OmeaLogger.getLogger("torn.omea").log(Level.SEVERE, "Uncaught exception in " + t.getName(), e));
        thread.start();
        return thread;
    }

    public static Thread startAsynchronous(boolean daemon, Runnable runnable) {
        return startAsynchronous(null, daemon, runnable);
    }
}
