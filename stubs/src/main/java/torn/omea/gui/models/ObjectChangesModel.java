// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

public interface ObjectChangesModel<T> {
    void addObjectChangesListener(ObjectChangesListener<? super T> l);

    void removeObjectChangesListener(ObjectChangesListener<? super T> l);
}
