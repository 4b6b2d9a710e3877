// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.Set;

import torn.omea.gui.ObjectSpace;

public interface ObjectSetModel<T> extends ObjectTransferModel {
    ObjectSpace getSpace();

    Set<T> getObjects();

    int getObjectCount();

    boolean contains(Object object);

    void addObjectSetListener(ObjectSetListener<? super T> l);

    void removeObjectSetListener(ObjectSetListener<? super T> l);

    void startLazyLoading();

    void resetAll();
}
