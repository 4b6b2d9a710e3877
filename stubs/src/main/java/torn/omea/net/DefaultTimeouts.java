// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.net;

public class DefaultTimeouts {

    private final int connectTimeout;
    private final int replyTimeout;

    /** 10 s to connect and be authorized; calls wait for their reply as long as the connection lives. */
    public DefaultTimeouts() {
        this(10000, 0);
    }

    public DefaultTimeouts(int connectTimeout, int replyTimeout) {
        this.connectTimeout = connectTimeout;
        this.replyTimeout = replyTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReplyTimeout() {
        return replyTimeout;
    }
}
