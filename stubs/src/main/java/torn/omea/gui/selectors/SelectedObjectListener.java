// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

public interface SelectedObjectListener {
    void selectedObjectChanged(Object previous, Object next);
}
