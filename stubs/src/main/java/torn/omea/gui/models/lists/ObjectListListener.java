// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models.lists;

public interface ObjectListListener {
    void intervalAdded(int from, int to);

    void intervalRemoved(int from, int to);

    void contentsChanged(int from, int to);

    void listChanged();
}
