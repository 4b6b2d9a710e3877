// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ListModel;

public class DataModels {

    public static ComboBoxModel createComboBoxModel(ListModel items) {
        return new ListComboBoxModel(items);
    }

    public static ComboBoxModel createComboBoxModel(Object[] items) {
        return new DefaultComboBoxModel(items);
    }

    public static ListModel createListModel(Object[] items) {
        final Object[] copy = items.clone();
        return new AbstractListModel() {
            public int getSize() {
                return copy.length;
            }

            public Object getElementAt(int index) {
                return copy[index];
            }
        };
    }

    private static class ListComboBoxModel extends ListModelView implements ComboBoxModel {

        private Object selected;

        ListComboBoxModel(ListModel base) {
            super(base, 0);
        }

        public Object getElementAt(int index) {
            return base.getElementAt(index);
        }

        public Object getSelectedItem() {
            return selected;
        }

        public void setSelectedItem(Object item) {
            if (!Objects.equals(item, selected)) {
                selected = item;
                fireContentsChanged(this, -1, -1);
            }
        }
    }
}
