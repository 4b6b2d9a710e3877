// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui;

public interface ObjectSpace {
    boolean isValid(Object object);

    default Class<?> getObjectClass() {
        return Object.class;
    }
}
