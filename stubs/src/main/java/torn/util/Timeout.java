// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import javax.swing.Timer;

/** One-shot countdown; the action runs on the event dispatch thread. */
public class Timeout {

    private final Timer timer;

    public Timeout(int delayMillis, final Runnable action) {
        timer = new Timer(delayMillis, e -> action.run());
        timer.setRepeats(false);
    }

    public void start() {
        timer.restart();
    }

    public void stop() {
        timer.stop();
    }
}
