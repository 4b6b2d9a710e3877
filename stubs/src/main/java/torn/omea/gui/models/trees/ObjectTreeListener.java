// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models.trees;

public interface ObjectTreeListener {
    void childInserted(Object parent, int index);

    void childRemoved(Object parent, int index, Object child);

    void structureChanged(Object node);
}
