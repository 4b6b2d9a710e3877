/*
 * Describes one call of a repository object: its ID, code and argument array, plus its own
 * local-parameter map, which Current reads and writes instead of the page-level map while this
 * context is set.
 */
package palio;

import java.util.HashMap;

/** Jedno wywołanie obiektu zapisanego w repozytorium: jego ID, kod, parametry i parametry lokalne. */
public class ObjectExecutionContext {

    private final Long id;
    private final String code;
    private final Object[] params;
    private final HashMap localParams = new HashMap();

    public ObjectExecutionContext(final Long id, final String code, final Object[] params) {
        this.id = id;
        this.code = code;
        this.params = params;
    }

    public Long getID() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public Object[] getParams() {
        return params;
    }

    HashMap getLocalParams() {
        return localParams;
    }
}
