// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/** The base table with a leading column of 1-based row numbers. */
public class IndexedTableModel extends AbstractTableModel {

    private final TableModel base;
    private final String indexColumnName;

    public IndexedTableModel(TableModel base, String indexColumnName) {
        this.base = base;
        this.indexColumnName = indexColumnName;
        base.addTableModelListener(e -> {
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                fireTableStructureChanged();
            } else {
                int column = e.getColumn() == TableModelEvent.ALL_COLUMNS ? e.getColumn() : e.getColumn() + 1;
                fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), column, e.getType()));
            }
        });
    }

    public int getRowCount() {
        return base.getRowCount();
    }

    public int getColumnCount() {
        return base.getColumnCount() + 1;
    }

    public String getColumnName(int column) {
        return column == 0 ? indexColumnName : base.getColumnName(column - 1);
    }

    public Class getColumnClass(int column) {
        return column == 0 ? Integer.class : base.getColumnClass(column - 1);
    }

    public boolean isCellEditable(int row, int column) {
        return column > 0 && base.isCellEditable(row, column - 1);
    }

    public Object getValueAt(int row, int column) {
        return column == 0 ? Integer.valueOf(row + 1) : base.getValueAt(row, column - 1);
    }

    public void setValueAt(Object value, int row, int column) {
        if (column > 0) {
            base.setValueAt(value, row, column - 1);
        }
    }
}
