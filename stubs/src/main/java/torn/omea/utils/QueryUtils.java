// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.utils;

import torn.omea.framework.core.Query;
import torn.omea.framework.queries.Queries;

public class QueryUtils {

    public static boolean isAlwaysTrue(Query q) {
        if (q instanceof Queries.And) {
            return isAlwaysTrue(((Queries.And) q).getFirst()) && isAlwaysTrue(((Queries.And) q).getSecond());
        }
        return q == null || q instanceof Queries.All;
    }

    public static boolean isAlwaysFalse(Query q) {
        if (q instanceof Queries.And) {
            return isAlwaysFalse(((Queries.And) q).getFirst()) || isAlwaysFalse(((Queries.And) q).getSecond());
        }
        return q instanceof Queries.None;
    }
}
