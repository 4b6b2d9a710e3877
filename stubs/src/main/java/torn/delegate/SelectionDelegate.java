// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.delegate;

public interface SelectionDelegate {

    void objectSelected(Object selectedObject);
}
