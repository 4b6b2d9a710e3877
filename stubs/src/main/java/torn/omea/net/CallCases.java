// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public final class CallCases {

    public static final class Case {

        private final Client client;
        private final String service;
        private final Object[] request;

        Case(Client client, String service, Object[] request) {
            this.client = client;
            this.service = service;
            this.request = request;
        }

        public Object call() throws OmeaException {
            return client.call(service, request);
        }
    }

    private CallCases() {
    }

    public static Case query(Client client, String service, Object[] request) {
        return new Case(client, service, request);
    }
}
