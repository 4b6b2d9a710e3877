// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.cache;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.meta.ContextMetaData;

public class ConnectableContext extends ForwardingContext {

    private final ContextMetaData metadata;
    private volatile OmeaContext target = null;

    public ConnectableContext(ContextMetaData metadata) {
        this.metadata = metadata;
    }

    protected OmeaContext target() {
        return target;
    }

    public void connect(OmeaContext context) {
        synchronized (this) {
            if (target != null) {
                target.removeContextListener(this);
            }
            target = context;
            context.addContextListener(this);
        }
        fireContextOpened();
    }

    public void disconnect() {
        synchronized (this) {
            if (target == null) {
                return;
            }
            target.removeContextListener(this);
            target = null;
        }
        fireContextClosed();
    }

    public boolean isConnected() {
        return target != null;
    }

    public ContextMetaData getMetaData() {
        return metadata;
    }
}
