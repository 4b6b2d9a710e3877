// Stand-in for the maker's object-call library (torn.netobjects), not served by any registry.
package torn.netobjects;

public interface Logger {

    void log(Throwable e);

    void log(String message);
}
