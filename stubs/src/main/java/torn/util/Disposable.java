// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

public interface Disposable {

    void dispose();
}
