// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models.lists;

import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectListModel<T> extends ObjectTransferModel {
    int getObjectCount();

    T getObject(int index);

    int indexOf(Object object);

    void addObjectListListener(ObjectListListener l);

    void removeObjectListListener(ObjectListListener l);
}
