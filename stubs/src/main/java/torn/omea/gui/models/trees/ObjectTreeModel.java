// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models.trees;

import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectTreeModel extends ObjectTransferModel {
    Object ROOT = new Object() {
        public String toString() {
            return "ROOT";
        }
    };

    int getChildCount(Object parent);

    Object getChild(Object parent, int index);

    int getIndexOfChild(Object parent, Object child);

    Object getParent(Object node);

    void addObjectTreeListener(ObjectTreeListener l);

    void removeObjectTreeListener(ObjectTreeListener l);
}
