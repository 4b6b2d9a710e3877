// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.dynamic;

public interface Factory {

    Object createObject();
}
