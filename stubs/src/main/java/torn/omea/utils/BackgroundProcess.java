// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.utils;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

public abstract class BackgroundProcess implements Runnable {

    public static class CanceledException extends RuntimeException {

        public CanceledException() {
            super("Process canceled");
        }
    }

    private final String title;
    private volatile boolean canceled = false;
    private volatile Thread thread = null;

    protected BackgroundProcess(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    protected abstract void performProcess();

    public void run() {
        try {
            performProcess();
        } catch (CanceledException ex) {
            // cancellation simply ends the process
        }
    }

    public synchronized void start() {
        if (thread != null) {
            throw new IllegalStateException("Process already started: " + title);
        }
        thread = new Thread(this, title == null ? "BackgroundProcess" : title);
        thread.setUncaughtExceptionHandler((t, e) ->
                OmeaLogger.getLogger("torn.omea").log(Level.SEVERE, "Background process failed: " + t.getName(), e));
        thread.start();
    }

    public boolean isRunning() {
        Thread t = thread;
        return t != null && t.isAlive();
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    protected void checkCanceled() throws CanceledException {
        if (isCanceled()) {
            throw new CanceledException();
        }
    }

    protected void executeGUI(Runnable r) throws CanceledException {
        checkCanceled();
        executeGUI_anyway(r);
    }

    protected void executeGUI_anyway(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
