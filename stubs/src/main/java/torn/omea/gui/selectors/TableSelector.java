// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.swing.SwingTableModel;

public class TableSelector extends AbstractSelector {
    private final JTable table;
    private final ObjectListModel listModel;
    private boolean reloading;

    public TableSelector(JTable table, JComponent pane, ObjectListModel listModel, ObjectSetModel set) {
        super(table, pane);
        this.table = table;
        this.listModel = listModel;
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !reloading) {
                selectionUpdated();
            }
        });
        table.getModel().addTableModelListener(e -> {
            if (e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE && !reloading) {
                // whole table reloaded (e.g. sorted): keep the selected object selected
                reloading = true;
                SwingUtilities.invokeLater(() -> {
                    reloading = false;
                    if (getSelectedItem() == null || !writeSelection(getSelectedItem())) {
                        selectionUpdated();
                    }
                });
            }
            contentUpdated();
        });
    }

    private Object objectAt(int row) {
        if (row < 0 || row >= table.getRowCount()) {
            return null;
        }
        int index = table.convertRowIndexToModel(row);
        return table.getModel() instanceof SwingTableModel ? ((SwingTableModel) table.getModel()).getObjectAt(index)
                : listModel.getObject(index);
    }

    private int rowOf(Object object) {
        int index = table.getModel() instanceof SwingTableModel ? ((SwingTableModel) table.getModel()).getRowOf(object)
                : listModel.indexOf(object);
        return index < 0 ? -1 : table.convertRowIndexToView(index);
    }

    protected Object readSelection() {
        int lead = table.getSelectionModel().getLeadSelectionIndex();
        return objectAt(lead >= 0 && table.isRowSelected(lead) ? lead : table.getSelectedRow());
    }

    protected boolean writeSelection(Object item) {
        if (item == null) {
            table.clearSelection();
            return true;
        }
        int row = rowOf(item);
        if (row < 0 || !Objects.equals(item, objectAt(row))) {
            return false;
        }
        table.setRowSelectionInterval(row, row);
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
        return true;
    }

    protected Object firstItem() {
        return objectAt(0);
    }

    protected Object itemAt(Point point) {
        return objectAt(table.rowAtPoint(point));
    }

    public Collection getSelectedItems() {
        List<Object> items = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            items.add(objectAt(row));
        }
        return items;
    }
}
