// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.utils;

public class Threads {

    public static Thread startAsynchronous(String name, boolean daemon, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(daemon);
        thread.start();
        return thread;
    }
}
