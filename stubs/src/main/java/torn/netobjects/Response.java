// Stand-in for the maker's object-call library (torn.netobjects), not served by any registry.
package torn.netobjects;

import java.io.Serializable;

public class Response implements Serializable {

    private final Object result;
    private final boolean successful;

    /** @param result wynik albo, gdy wywołanie się nie udało, wyjątek */
    public Response(Object result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public Object getResult() {
        return result;
    }

    public boolean wasSuccessful() {
        return successful;
    }
}
