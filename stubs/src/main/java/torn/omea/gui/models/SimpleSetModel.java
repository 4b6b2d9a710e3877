// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.EventDispatcherQueryMonitor;

public class SimpleSetModel extends AbstractObjectSetModel<OmeaObjectId> implements OmeaObjectSetModel, ContextListener {
    private final OmeaContext context;
    private final OmeaPool pool;
    private final Set<OmeaObjectId> ids = new LinkedHashSet<>();
    private Query query;
    private boolean started;
    private int generation;

    public SimpleSetModel(OmeaContext context, Query query) {
        this(context, query, 0, true, false);
    }

    // options and prefetch concern the server select; the delivered objects land in the context's cache anyway
    public SimpleSetModel(OmeaContext context, Query query, int options, boolean lazy, boolean prefetch) {
        super(Spaces.omeaPool(query.getPool()));
        this.context = context;
        this.pool = query.getPool();
        this.query = query;
        context.addContextListener(this);
        if (!lazy) {
            startLazyLoading();
        }
    }

    public OmeaContext getContext() {
        return context;
    }

    public OmeaPool getPool() {
        return pool;
    }

    public Query getQuery() {
        return query;
    }

    protected Set<OmeaObjectId> createObjects() {
        return ids;
    }

    public Set<OmeaObjectId> getObjects() {
        startLazyLoading();
        return new LinkedHashSet<>(ids);
    }

    public int getObjectCount() {
        startLazyLoading();
        return ids.size();
    }

    public boolean contains(Object object) {
        startLazyLoading();
        return ids.contains(object);
    }

    public void startLazyLoading() {
        if (!started) {
            load(true);
        }
    }

    public void resetAll() {
        load(false);
    }

    public void setFilter(Query query) {
        this.query = query;
        load(true);
    }

    public void setEmptyFilter() {
        query = null;
        load(true);
    }

    private void load(final boolean replace) {
        started = true;
        final int token = ++generation;
        final Set<OmeaObjectId> found = new LinkedHashSet<>();
        if (query == null) {
            apply(found, replace);
            transferCompleted();
            return;
        }
        transferStarted();
        context.selectLater(query, new EventDispatcherQueryMonitor(new QueryMonitor() {
            public void performObject(OmeaObject object) {
                found.add(object.getId());
            }

            public void queryError(OmeaException error) {
                if (token == generation) {
                    transferFailed();
                    transferError(error);
                }
            }

            public void queryCompleted() {
                if (token == generation) {
                    apply(found, replace);
                    transferCompleted();
                }
            }
        }));
    }

    private void apply(Set<OmeaObjectId> found, boolean replace) {
        if (replace) {
            ids.clear();
            ids.addAll(found);
            fireContentChanged();
            return;
        }
        List<OmeaObjectId> gone = new ArrayList<>(ids);
        gone.removeAll(found);
        for (OmeaObjectId id : gone) {
            ids.remove(id);
            fireObjectRemoved(id);
        }
        for (OmeaObjectId id : found) {
            if (ids.add(id)) {
                fireObjectInserted(id);
            }
        }
    }

    public void transactionCommited(TransactionNotice notice) {
        for (OmeaObjectId id : notice.getChangedObjects()) {
            if (pool.equals(id.getPool())) {
                SwingUtilities.invokeLater(() -> {
                    if (started) {
                        load(false);
                    }
                });
                return;
            }
        }
    }

    public void contextOpened() {
        SwingUtilities.invokeLater(() -> {
            if (started) {
                load(false);
            }
        });
    }

    public void contextClosed() {
    }
}
