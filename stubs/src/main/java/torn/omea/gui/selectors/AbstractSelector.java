// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import torn.util.VetoException;

public abstract class AbstractSelector implements Selector {
    private final List<SelectedObjectListener> objectListeners = new CopyOnWriteArrayList<>();
    private final List<VetoableSelectedObjectListener> vetoableListeners = new CopyOnWriteArrayList<>();
    private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    private final JComponent control;
    private final JComponent pane;
    private Object current;
    private Object pending;
    private boolean adjusting;
    private boolean autoSelection;

    protected AbstractSelector(JComponent control, JComponent pane) {
        this.control = control;
        this.pane = pane;
    }

    protected abstract Object readSelection();

    protected abstract boolean writeSelection(Object item);

    protected abstract Object firstItem();

    public abstract Collection getSelectedItems();

    public JComponent getPane() {
        return pane;
    }

    public JComponent getControl() {
        return control;
    }

    public Object getSelectedItem() {
        return current;
    }

    public void setAutoSelectionEnabled(boolean enabled) {
        autoSelection = enabled;
        contentUpdated();
    }

    public void setSelectedItem(Object item) throws VetoException {
        if (Objects.equals(item, current)) {
            return;
        }
        checkVeto(current, item);
        pending = write(item) || item == null ? null : item;
        apply(readSelection());
    }

    private boolean write(Object item) {
        adjusting = true;
        try {
            return writeSelection(item);
        } finally {
            adjusting = false;
        }
    }

    private void checkVeto(Object from, Object to) throws VetoException {
        for (VetoableSelectedObjectListener l : vetoableListeners) {
            l.selectedObjectWillChange(from, to);
        }
    }

    protected void selectionUpdated() {
        if (adjusting) {
            return;
        }
        Object next = readSelection();
        if (!Objects.equals(next, current)) {
            try {
                checkVeto(current, next);
            } catch (VetoException e) {
                if (write(current)) {
                    return;
                }
            }
        }
        pending = null;
        apply(next);
    }

    protected void contentUpdated() {
        SwingUtilities.invokeLater(() -> {
            Object wanted = pending != null ? pending : autoSelection && current == null ? firstItem() : null;
            if (wanted != null && write(wanted)) {
                pending = null;
                apply(readSelection());
            }
        });
    }

    private void apply(Object next) {
        Object previous = current;
        current = next;
        if (!Objects.equals(previous, next)) {
            for (SelectedObjectListener l : objectListeners) {
                l.selectedObjectChanged(previous, next);
            }
        }
        for (SelectionListener l : selectionListeners) {
            l.selectionChanged();
        }
    }

    public void addObjectSelectionListener(SelectedObjectListener l) {
        objectListeners.add(l);
    }

    public void removeObjectSelectionListener(SelectedObjectListener l) {
        objectListeners.remove(l);
    }

    public void addVetoableObjectSelectionListener(VetoableSelectedObjectListener l) {
        vetoableListeners.add(l);
    }

    public void removeVetoableObjectSelectionListener(VetoableSelectedObjectListener l) {
        vetoableListeners.remove(l);
    }

    public void addSelectionListener(SelectionListener l) {
        selectionListeners.add(l);
    }

    public void removeSelectionListener(SelectionListener l) {
        selectionListeners.remove(l);
    }
}
