// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public interface ObjectFunctionModel<K, V> extends ObjectTransferModel, ObjectChangesModel<K> {
    ObjectSpace getParameterSpace();

    ObjectSpace getResultSpace();

    boolean isEditable();

    V getResult(K object) throws ResultUnavailableException;

    void updateResult(K object, Object value);
}
