// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

import java.util.Collection;

import javax.swing.JComponent;

import torn.util.VetoException;

public interface Selector {
    JComponent getPane();

    JComponent getControl();

    Object getSelectedItem();

    Collection getSelectedItems();

    void setSelectedItem(Object item) throws VetoException;

    void addObjectSelectionListener(SelectedObjectListener l);

    void removeObjectSelectionListener(SelectedObjectListener l);

    void addVetoableObjectSelectionListener(VetoableSelectedObjectListener l);

    void removeVetoableObjectSelectionListener(VetoableSelectedObjectListener l);

    void addSelectionListener(SelectionListener l);

    void removeSelectionListener(SelectionListener l);
}
