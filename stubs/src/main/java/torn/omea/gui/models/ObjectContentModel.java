// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public interface ObjectContentModel<T> extends ObjectTransferModel, ObjectChangesModel<T> {
    ObjectSpace getSpace();

    ObjectFunctionModel<T, ?> extractSlot(String slot);
}
