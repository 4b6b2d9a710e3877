// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui;

import java.util.Collection;

import javax.swing.JComponent;

import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.SelectionListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.VetoableSelectedObjectListener;
import torn.util.VetoException;

public class ComponentFactory {
    public static Selector replaceSelectorPane(final Selector selector, final JComponent pane) {
        return new Selector() {
            public JComponent getPane() {
                return pane;
            }

            public JComponent getControl() {
                return selector.getControl();
            }

            public Object getSelectedItem() {
                return selector.getSelectedItem();
            }

            public Collection getSelectedItems() {
                return selector.getSelectedItems();
            }

            public void setSelectedItem(Object item) throws VetoException {
                selector.setSelectedItem(item);
            }

            public void addObjectSelectionListener(SelectedObjectListener l) {
                selector.addObjectSelectionListener(l);
            }

            public void removeObjectSelectionListener(SelectedObjectListener l) {
                selector.removeObjectSelectionListener(l);
            }

            public void addVetoableObjectSelectionListener(VetoableSelectedObjectListener l) {
                selector.addVetoableObjectSelectionListener(l);
            }

            public void removeVetoableObjectSelectionListener(VetoableSelectedObjectListener l) {
                selector.removeVetoableObjectSelectionListener(l);
            }

            public void addSelectionListener(SelectionListener l) {
                selector.addSelectionListener(l);
            }

            public void removeSelectionListener(SelectionListener l) {
                selector.removeSelectionListener(l);
            }
        };
    }
}
