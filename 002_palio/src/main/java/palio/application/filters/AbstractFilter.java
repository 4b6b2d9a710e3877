/*
 * Base class for filters that keeps the change-listener list, so subclasses only call
 * fireChangeEvent when their query changes.
 */
package palio.application.filters;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractFilter implements Filter
{
    private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    public void addChangeListener(final ChangeListener listener)
    {
        // addIfAbsent ignores a listener that is already registered, so each listener gets any
        // given event only once.
        listeners.addIfAbsent(listener);
    }

    public void removeChangeListener(final ChangeListener listener)
    {
        listeners.remove(listener);
    }

    protected void fireChangeEvent(final ChangeEvent e)
    {
        // Iteration runs over a snapshot of the copy-on-write list. Listeners added or removed
        // during firing do not affect the current pass.
        for (ChangeListener l : listeners)
        {
            l.stateChanged(e);
        }
    }
}
