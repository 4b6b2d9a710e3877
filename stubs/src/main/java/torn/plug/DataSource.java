// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.plug;

import java.util.Collection;

public interface DataSource {

    Collection getFields();

    Object getField(Object fieldName);
}
