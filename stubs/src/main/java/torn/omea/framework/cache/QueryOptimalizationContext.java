// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.cache;

import java.util.Collections;
import java.util.List;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.queries.Queries;
import torn.omea.utils.QueryUtils;

public class QueryOptimalizationContext extends ForwardingContext {

    private final OmeaContext master;

    public QueryOptimalizationContext(OmeaContext master) {
        this.master = master;
        master.addContextListener(this);
    }

    protected OmeaContext target() {
        return master;
    }

    public QueryResult select(final Query query, int options) {
        if (QueryUtils.isAlwaysFalse(query)) {
            return new QueryResult() {
                public List<OmeaObject> getObjects() {
                    return Collections.emptyList();
                }
            };
        }
        if (query instanceof Queries.Is) {
            return new QueryResult() {
                public List<OmeaObject> getObjects() throws OmeaException {
                    try {
                        return Collections.singletonList(master.get(((Queries.Is) query).getId()));
                    } catch (OmeaObjectDoesNotExistException ex) {
                        return Collections.emptyList();
                    }
                }
            };
        }
        return master.select(query, options);
    }

    public void selectLater(Query query, QueryMonitor monitor) {
        if (QueryUtils.isAlwaysFalse(query)) {
            monitor.queryCompleted();
        } else if (query instanceof Queries.Is) {
            master.getLater(((Queries.Is) query).getId(), new MonitorWrapper(monitor) {
                public void queryError(OmeaException error) {
                    if (error instanceof OmeaObjectDoesNotExistException) {
                        monitor.queryCompleted();
                    } else {
                        monitor.queryError(error);
                    }
                }
            });
        } else {
            master.selectLater(query, monitor);
        }
    }
}
