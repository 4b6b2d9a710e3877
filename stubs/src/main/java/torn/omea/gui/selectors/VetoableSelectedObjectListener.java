// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

import torn.util.VetoException;

public interface VetoableSelectedObjectListener {
    void selectedObjectWillChange(Object current, Object next) throws VetoException;
}
