// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.event;

public interface ExceptionHook {

    void unhandledException(Throwable e);
}
