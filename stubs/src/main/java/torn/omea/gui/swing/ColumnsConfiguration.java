// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.swing;

public class ColumnsConfiguration {
    public static class Column {
        private final String slot;
        private final String title;
        private final int minWidth;
        private final int preferredWidth;
        private final int maxWidth;

        public Column(String slot, String title) {
            this(slot, title, -1, -1, -1);
        }

        public Column(String slot, String title, int minWidth, int preferredWidth, int maxWidth) {
            this.slot = slot;
            this.title = title;
            this.minWidth = minWidth;
            this.preferredWidth = preferredWidth;
            this.maxWidth = maxWidth;
        }

        public String getSlot() {
            return slot;
        }

        public String getTitle() {
            return title;
        }
    }

    private final Column[] columns;

    public ColumnsConfiguration(Column... columns) {
        this.columns = columns.clone();
    }

    public int getColumnCount() {
        return columns.length;
    }

    public Column getColumn(int i) {
        return columns[i];
    }

    public int getMinColumnWidth(int i) {
        return columns[i].minWidth;
    }

    public int getPreferredColumnWidth(int i) {
        return columns[i].preferredWidth;
    }

    public int getMaxColumnWidth(int i) {
        return columns[i].maxWidth;
    }
}
