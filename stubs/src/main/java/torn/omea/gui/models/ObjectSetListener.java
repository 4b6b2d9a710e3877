// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

public interface ObjectSetListener<T> {
    void contentChanged();

    void objectInserted(T object);

    void objectRemoved(T object);
}
