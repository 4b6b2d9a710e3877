// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

public class VetoException extends Exception {

    public VetoException() {
    }

    public VetoException(String message) {
        super(message);
    }
}
