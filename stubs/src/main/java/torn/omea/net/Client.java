// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface Client {

    /** Hears what the server pushes for one service, and when the connection opens or closes. */
    interface ServiceListener {

        void noticeReceived(Object notice);

        void connectionChanged(boolean open);
    }

    /** One request and its reply: a value, CallParts.CONFIRMATION or a Throwable (returned, not thrown). */
    Object call(String service, Object request) throws OmeaException;

    boolean isConnected();

    void addServiceListener(String service, ServiceListener l);

    void removeServiceListener(String service, ServiceListener l);

    void shutdown();
}
