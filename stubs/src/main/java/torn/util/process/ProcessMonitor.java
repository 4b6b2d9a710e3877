// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util.process;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import torn.stdframe.WaitDialog;
import torn.util.Timeout;

/**
 * Runs a process on a background thread; if it lasts longer than the delay a wait dialog shows until it ends.
 * The "when done" runnables then run on the event dispatch thread.
 */
public class ProcessMonitor {

    private final int delay;
    private final Runnable process;
    private final ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
    private String title = bundle.getString("waitDialog.title");
    private String text = bundle.getString("waitDialog.text");
    private Component parent;
    private Runnable whenDone;
    private WaitDialog dialog;
    private boolean done;

    public ProcessMonitor(int delayMillis, Runnable process) {
        this.delay = delayMillis;
        this.process = process;
    }

    public void setWaitDialogTitle(String t) {
        title = t;
    }

    public void setWaitDialogText(String t) {
        text = t;
    }

    public void setWaitDialogParent(Component c) {
        parent = c;
    }

    public void runWhenMonitoringDone(Runnable r) {
        whenDone = r;
    }

    public void start() {
        SwingUtilities.invokeLater(() -> {
            final Timeout timeout = new Timeout(delay, this::showDialog);
            timeout.start();
            Thread worker = new Thread(() -> {
                try {
                    process.run();
                } finally {
                    SwingUtilities.invokeLater(() -> {
                        timeout.stop();
                        finish();
                    });
                }
            }, "ProcessMonitor");
            worker.setDaemon(true);
            worker.start();
        });
    }

    private void showDialog() {
        if (done) {
            return;
        }
        Window w = parent == null ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        dialog = w instanceof Dialog ? new WaitDialog((Dialog) w, title, false, text, bundle.getString("cancel"))
                : new WaitDialog(w instanceof Frame ? (Frame) w : null, title, false, text, bundle.getString("cancel"));
        dialog.pack();
        dialog.setLocationRelativeTo(w);
        dialog.setVisible(true);
    }

    private void finish() {
        done = true;
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
        if (whenDone != null) {
            whenDone.run();
        }
    }
}
