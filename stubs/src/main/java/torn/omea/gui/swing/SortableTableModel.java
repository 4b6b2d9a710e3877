// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.swing;

import javax.swing.table.TableModel;

public interface SortableTableModel extends TableModel {
    boolean isEnabled();

    void sortTable(int column, boolean ascending);
}
