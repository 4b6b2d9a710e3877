// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.debug;

public final class BugReport {

    private BugReport() {
    }

    /** The innermost cause of e. */
    public static Throwable getSourceCause(Throwable e) {
        while (e != null && e.getCause() != null && e.getCause() != e) {
            e = e.getCause();
        }
        return e;
    }
}
