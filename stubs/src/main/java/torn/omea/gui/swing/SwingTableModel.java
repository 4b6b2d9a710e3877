// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.swing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.util.Disposable;

public class SwingTableModel extends AbstractTableModel
        implements SortableTableModel, ObjectListListener, ObjectChangesListener<Object>, Disposable {
    public static final Object LOADING = new Object();
    public static final Object NOT_EXIST = new Object();

    private final ObjectListModel<?> list;
    private final ObjectContentModel<?> content;
    private final ColumnsConfiguration columns;
    private final List<Object> rows = new ArrayList<>();
    private Comparator<Object> order;

    public SwingTableModel(ObjectListModel<?> list, ObjectContentModel<?> content, ColumnsConfiguration columns) {
        this.list = list;
        this.content = content;
        this.columns = columns;
        list.addObjectListListener(this);
        content.addObjectChangesListener(this);
        reload();
    }

    public void dispose() {
        list.removeObjectListListener(this);
        content.removeObjectChangesListener(this);
    }

    private ObjectFunctionModel function(int column) {
        return content.extractSlot(columns.getColumn(column).getSlot());
    }

    @SuppressWarnings("unchecked")
    private Object value(Object object, int column) {
        ObjectFunctionModel f = function(column);
        if (f == null) {
            return null;
        }
        try {
            return f.getResult(object);
        } catch (ResultUnavailableException e) {
            return e.getVariant() == ResultUnavailableException.Variant.UNAVAILABLE ? LOADING : NOT_EXIST;
        }
    }

    private void reload() {
        rows.clear();
        for (int i = 0, n = list.getObjectCount(); i < n; i++) {
            rows.add(list.getObject(i));
        }
        if (order != null) {
            rows.sort(order);
        }
        fireTableDataChanged();
    }

    public Object getObjectAt(int row) {
        return rows.get(row);
    }

    public int getRowOf(Object object) {
        return rows.indexOf(object);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.getColumnCount();
    }

    public String getColumnName(int column) {
        return columns.getColumn(column).getTitle();
    }

    public Class<?> getColumnClass(int column) {
        ObjectFunctionModel f = function(column);
        return f == null ? Object.class : f.getResultSpace().getObjectClass();
    }

    public Object getValueAt(int row, int column) {
        return value(rows.get(row), column);
    }

    public boolean isEnabled() {
        return true;
    }

    public void sortTable(final int column, final boolean ascending) {
        Comparator<Object> byValue = (a, b) -> Comparators.default_ascending.compare(key(a, column), key(b, column));
        order = column < 0 ? null : ascending ? byValue : byValue.reversed();
        reload();
    }

    private Object key(Object object, int column) {
        Object v = value(object, column);
        return v == LOADING || v == NOT_EXIST ? null : v;
    }

    public void intervalAdded(int from, int to) {
        if (order != null) {
            reload();
            return;
        }
        for (int i = from; i <= to; i++) {
            rows.add(i, list.getObject(i));
        }
        fireTableRowsInserted(from, to);
    }

    public void intervalRemoved(int from, int to) {
        if (order != null) {
            reload();
            return;
        }
        rows.subList(from, to + 1).clear();
        fireTableRowsDeleted(from, to);
    }

    public void contentsChanged(int from, int to) {
        if (order != null) {
            reload();
            return;
        }
        for (int i = from; i <= to; i++) {
            rows.set(i, list.getObject(i));
        }
        fireTableRowsUpdated(from, to);
    }

    public void listChanged() {
        reload();
    }

    public void objectChanged(Object object) {
        int row = rows.indexOf(object);
        if (row < 0) {
            return;
        }
        if (order != null) {
            reload();
        } else {
            fireTableRowsUpdated(row, row);
        }
    }

    public void allObjectsChanged() {
        if (order != null) {
            reload();
        } else if (!rows.isEmpty()) {
            fireTableRowsUpdated(0, rows.size() - 1);
        }
    }
}
