// Stand-in for the maker's Omea framework (torn.omea), not served by any registry: the remote context of a service, with no calls made.
package torn.omea.framework.net;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.net.Client;

public class OmeaServiceClient implements OmeaContext {

    protected final Client client;
    protected final String serviceName;
    protected final ContextMetaData metaData;

    public OmeaServiceClient(Client client, String serviceName, ContextMetaData metaData) {
        this.client = client;
        this.serviceName = serviceName;
        this.metaData = metaData;
    }
}
