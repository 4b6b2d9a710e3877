/*
 * Writes the stack trace of the script's last caught exception to the current writer as an HTML
 * pre block, escaped.
 */
package palio.modules;

import java.io.PrintWriter;
import java.io.StringWriter;

import palio.Current;
import palio.Instance;

/** Wypisywanie błędów wykonania skryptu. */
public final class Error {

    /** Wypisuje ślad stosu ostatniego wyjątku złapanego przez $try. */
    public static void stackTrace() {
        final Current current = Instance.getCurrent();
        final Throwable last = current.getLastException();
        // With no exception or no writer nothing is written.
        if (last == null || current.getWriter() == null) {
            return;
        }
        final StringWriter trace = new StringWriter();
        last.printStackTrace(new PrintWriter(trace));
        // The ampersand is replaced first so that the entities added for angle brackets are not
        // escaped again.
        current.getWriter().print("<pre>" + trace.toString().replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;") + "</pre>");
    }
}
