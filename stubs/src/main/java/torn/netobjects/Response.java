// Stand-in for the maker's object-call library (torn.netobjects), not served by any registry.
package torn.netobjects;

import java.io.Serializable;

public class Response implements Serializable {

    private Object result;
    private boolean successful;

    public Object getResult() {
        return result;
    }

    public boolean wasSuccessful() {
        return successful;
    }
}
