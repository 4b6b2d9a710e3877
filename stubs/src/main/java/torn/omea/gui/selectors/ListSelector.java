// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

import java.awt.Point;
import java.util.Collection;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListModel;

public class ListSelector extends AbstractSelector {
    private final JList list;

    public ListSelector(JList list, JComponent pane, ObjectListModel listModel, ObjectSetModel set) {
        super(list, pane);
        this.list = list;
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                selectionUpdated();
            }
        });
        list.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                contentUpdated();
            }

            public void intervalRemoved(ListDataEvent e) {
                contentUpdated();
            }

            public void contentsChanged(ListDataEvent e) {
                contentUpdated();
            }
        });
    }

    protected Object readSelection() {
        int lead = list.getLeadSelectionIndex();
        int index = lead >= 0 && list.isSelectedIndex(lead) ? lead : list.getMinSelectionIndex();
        return index >= 0 && index < list.getModel().getSize() ? list.getModel().getElementAt(index) : null;
    }

    protected boolean selectionEmpty() {
        return list.isSelectionEmpty();
    }

    protected boolean writeSelection(Object item) {
        if (item == null) {
            list.clearSelection();
            return true;
        }
        ListModel model = list.getModel();
        for (int i = 0, n = model.getSize(); i < n; i++) {
            if (Objects.equals(item, model.getElementAt(i))) {
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                return true;
            }
        }
        return false;
    }

    protected Object firstItem() {
        return list.getModel().getSize() > 0 ? list.getModel().getElementAt(0) : null;
    }

    protected Object itemAt(Point point) {
        int index = list.locationToIndex(point);
        return index >= 0 && list.getCellBounds(index, index).contains(point) ? list.getModel().getElementAt(index) : null;
    }

    public Collection getSelectedItems() {
        return list.getSelectedValuesList();
    }
}
