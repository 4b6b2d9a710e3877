// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

import java.util.Collection;

public interface SelectionListener {
    void selectionChanged();

    void someSelectionAdded(Collection items);

    void someSelectionRemoved(Collection items);
}
