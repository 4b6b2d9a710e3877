/*
 * Compiles an element's source once when the element is built. execute runs the compiled code with
 * the given parameters in the current thread's context and returns its result.
 */
package palio.pelements;

import palio.Current;
import palio.Instance;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

/** Element z kodem z repozytorium instancji (strona lub obiekt), skompilowany. */
public final class PObject {

    private final Long id;
    private final String code;
    private final PalioCode body;

    public PObject(final Long id, final String code, final String source) throws PalioException {
        this.id = id;
        this.code = code;
        // A null source compiles as empty text.
        this.body = new PalioCode(PalioCompiler.compileTag(source != null ? source : "", false));
    }

    public Long getID() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public PalioCode getBody() {
        return body;
    }

    /** Wykonuje obiekt z parametrami ($getObjectParam) i zwraca wartość jego $return. */
    public Object execute(final Object[] params) throws PalioException {
        final Current current = Instance.getCurrent();
        final ObjectExecutionContext previous = current.getObjectExecutionContext();
        // The previous context is saved and put back in finally, so a nested execute does not
        // change its caller's parameters, even when it throws.
        current.setObjectExecutionContext(new ObjectExecutionContext(id, code, params));
        try {
            return PalioCompiler.executeWithReturn(body.code);
        } finally {
            current.setObjectExecutionContext(previous);
        }
    }
}
