// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;

public class EventDispatcherQueryMonitor implements QueryMonitor {
    private final QueryMonitor target;

    public EventDispatcherQueryMonitor(QueryMonitor target) {
        this.target = target;
    }

    private static void post(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public void performObject(OmeaObject object) {
        post(() -> target.performObject(object));
    }

    public void queryError(OmeaException error) {
        post(() -> target.queryError(error));
    }

    public void queryCompleted() {
        post(target::queryCompleted);
    }
}
