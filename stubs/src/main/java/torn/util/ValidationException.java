// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

public class ValidationException extends Exception {

    public ValidationException() {
    }

    public ValidationException(String message) {
        super(message);
    }
}
