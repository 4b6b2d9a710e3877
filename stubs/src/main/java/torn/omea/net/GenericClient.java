// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public abstract class GenericClient implements Client {

    public interface Delegate {

        void subscriptionStarted();

        void subscriptionFailed(OmeaException ex);

        void authorization(Call call) throws OmeaException;
    }

    protected final Delegate delegate;

    protected GenericClient(Delegate delegate) {
        this.delegate = delegate;
    }

    public void shutdown() {
        // this build opens no connection, so there is nothing to close
    }
}
