// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import torn.util.VetoException;

public abstract class AbstractSelector implements Selector {
    private final List<SelectedObjectListener> objectListeners = new CopyOnWriteArrayList<>();
    private final List<VetoableSelectedObjectListener> vetoableListeners = new CopyOnWriteArrayList<>();
    private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    private final JComponent control;
    private final JComponent pane;
    private Object current;
    private boolean selected;
    private Object pending;
    private boolean adjusting;
    private boolean autoSelection;
    private SelectorPopupHandler popupHandler;

    protected AbstractSelector(JComponent control, JComponent pane) {
        this.control = control;
        this.pane = pane;
    }

    protected abstract Object readSelection();

    protected abstract boolean writeSelection(Object item);

    protected abstract Object firstItem();

    protected abstract Object itemAt(Point point);

    // a list may hold null as an item: selecting it is a change too
    protected boolean selectionEmpty() {
        return readSelection() == null;
    }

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

    public void setPopupHandler(SelectorPopupHandler handler) {
        if (popupHandler == null && handler != null) {
            control.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    Object item = popupHandler == null ? null : itemAt(e.getPoint());
                    if (item != null && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        popupHandler.performDoubleClick(item);
                    }
                }

                public void mousePressed(MouseEvent e) {
                    popup(e);
                }

                public void mouseReleased(MouseEvent e) {
                    popup(e);
                }
            });
        }
        popupHandler = handler;
    }

    private void popup(MouseEvent e) {
        if (popupHandler == null || !e.isPopupTrigger()) {
            return;
        }
        Object item = itemAt(e.getPoint());
        try {
            if (item != null) {
                setSelectedItem(item);
            }
        } catch (VetoException ex) {
            return;
        }
        JPopupMenu menu = popupHandler.createPopupMenu(item);
        if (menu != null) {
            menu.show(control, e.getX(), e.getY());
        }
    }

    public void setSelectedItem(Object item) throws VetoException {
        if (Objects.equals(item, current)) {
            return;
        }
        checkVeto(current, item);
        pending = write(item) || item == null ? null : item;
        apply(readSelection(), !selectionEmpty());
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
        boolean present = !selectionEmpty();
        if (!Objects.equals(next, current) || present != selected) {
            try {
                checkVeto(current, next);
            } catch (VetoException e) {
                if (write(current)) {
                    return;
                }
            }
        }
        pending = null;
        apply(next, present);
    }

    protected void contentUpdated() {
        SwingUtilities.invokeLater(() -> {
            Object wanted = pending != null ? pending : autoSelection && !selected ? firstItem() : null;
            if (wanted != null && write(wanted)) {
                pending = null;
                apply(readSelection(), !selectionEmpty());
            }
        });
    }

    private void apply(Object next, boolean present) {
        Object previous = current;
        boolean changed = !Objects.equals(previous, next) || present != selected;
        current = next;
        selected = present;
        if (changed) {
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
