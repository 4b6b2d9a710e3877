// Stand-in for the maker's object-call library (torn.netobjects), not served by any registry.
package torn.netobjects;

import java.io.Serializable;

public class Request implements Serializable {

    private final Object sessionId;
    private final String method;
    private final Object[] args;
    private final Object context;
    private final String target;

    public Request(Object sessionId, String method, Object[] args, Object context, String target) {
        this.sessionId = sessionId;
        this.method = method;
        this.args = args;
        this.context = context;
        this.target = target;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getTarget() {
        return target;
    }
}
