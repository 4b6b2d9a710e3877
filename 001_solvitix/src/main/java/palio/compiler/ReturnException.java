/*
 * Carries the value of a $return out of running code by throwing it as an exception.
 */
package palio.compiler;

import palio.PalioException;

/** Przerywa wykonanie kodu instrukcją $return, niosąc zwracaną wartość. */
public final class ReturnException extends PalioException {

    private final Object value;

    public ReturnException(final Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The stack is never recorded, so each throw costs less.
     */
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
