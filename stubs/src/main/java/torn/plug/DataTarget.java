// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.plug;

public interface DataTarget {

    void importData(DataSource source);
}
