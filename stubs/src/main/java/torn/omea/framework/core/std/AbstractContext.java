// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core.std;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

public abstract class AbstractContext implements OmeaContext {

    private final List<ContextListener> contextListeners = new CopyOnWriteArrayList<ContextListener>();

    protected AbstractContext() {
    }

    public void addContextListener(ContextListener l) {
        contextListeners.add(l);
    }

    public void removeContextListener(ContextListener l) {
        contextListeners.remove(l);
    }

    protected void fireTransactionCommited(TransactionNotice notice) {
        for (ContextListener l : contextListeners) {
            l.transactionCommited(notice);
        }
    }

    protected void fireContextOpened() {
        for (ContextListener l : contextListeners) {
            l.contextOpened();
        }
    }

    protected void fireContextClosed() {
        for (ContextListener l : contextListeners) {
            l.contextClosed();
        }
    }
}
