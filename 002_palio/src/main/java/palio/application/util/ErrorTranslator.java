/*
 * Turns any exception into a user-facing message, taking texts from the
 * "palio/application/text/errors" bundle according to the exception's type. getErrorMessage
 * dispatches to type-specific overloads. Other types are unwrapped along their cause chain until a
 * known type or the root is reached. The OmeaException and PalioException overloads call back into
 * getErrorMessage for the exception they wrap, so a message is built from the innermost recognised
 * cause.
 */
package palio.application.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import palio.PalioException;

import torn.omea.framework.errors.OmeaException;

/**
 * Tłumaczy otrzymane wyjątki na odpowiednie teksty błędów ze słownika zasobów.
 */

public class ErrorTranslator
{
    /**
     * Loaded once at class initialization with the default locale of that moment.
     */
    private final static ResourceBundle bundle = ResourceBundle.getBundle("palio/application/text/errors");

    public static String getErrorMessage(final Throwable exn)
    {
        if (exn instanceof OmeaException)
            return getMessageFor((OmeaException) exn);

        if (exn instanceof PalioException)
            return getMessageFor((PalioException) exn);

        if (exn instanceof SQLException)
            return getMessageFor((SQLException) exn);

        if (exn instanceof IOException)
            return getMessageFor((IOException) exn);

        // An unrecognised wrapper contributes nothing: a RuntimeException wrapping a SQLException
        // yields the SQL text, and the wrapper's own message is dropped.
        if (exn.getCause() != null)
            return getErrorMessage(exn.getCause());

        return getMessageFor(exn);
    }

    private static String getMessageFor(final Throwable exn)
    {
        String message = exn.getMessage();

        if (message == null)
            return exn.getClass().getName();

        // Adds a closing period unless the text ends with a newline, e.g. "Disk full" becomes
        // "Disk full.".
        if (!message.endsWith("\n"))
            message += '.';

        return message;
    }

    private static String getMessageFor(final OmeaException exn)
    {
        final Exception cause = (Exception) exn.getCause();

        // With a cause present, the OmeaException's own message is discarded in favour of the
        // cause's translation.
        if (cause == null)
            return exn.getMessage();

        return getErrorMessage(cause);
    }

    private static String getMessageFor(final PalioException exn)
    {
        final Throwable nested = exn.getException();

        // A nested exception that is the exception itself is treated as none, which keeps the
        // recursion below from looping.
        if (nested == null || nested == exn)
            return exn.getMessage();

        // Puts a generic header line from the bundle above the translated nested message.
        return bundle.getString("PalioException") + '\n' + getErrorMessage(nested);
    }

    private static String getMessageFor(final SQLException exn)
    {
        // Any message containing "connection", compared case-insensitively, collapses to one fixed
        // connection text without the driver's details.
        if (exn.getMessage() != null && exn.getMessage().toLowerCase().indexOf("connection") != -1)
            return bundle.getString("SQLException(connection)");

        return bundle.getString("SQLException") + ' ' + exn.getMessage();
    }

    private static String getMessageFor(final IOException exn)
    {
        // NoRouteToHostException and ConnectException are SocketException subclasses, so they are
        // tested inside this block. A socket error matching no case here falls through to the
        // generic IOException text below.
        if (exn instanceof SocketException)
        {
            if (exn instanceof NoRouteToHostException)
                return bundle.getString("NoRouteToHostException");

            if (exn instanceof ConnectException)
                return bundle.getString("ConnectException");

            if (exn.getMessage() != null && exn.getMessage().toLowerCase().indexOf("connection reset") != -1)
                return bundle.getString("SocketException(connection)");

            if (exn.getMessage() != null && exn.getMessage().toLowerCase().indexOf("network") != -1)
                return bundle.getString("SocketException(network)");
        }

        // The exception message, typically the host name, is inserted as placeholder {0}.
        if (exn instanceof UnknownHostException)
            return MessageFormat.format(bundle.getString("UnknownHostException"), exn.getMessage());

        if (exn instanceof InterruptedIOException)
            return bundle.getString("InterruptedIOException");

        if (exn instanceof EOFException)
            return bundle.getString("EOFException");

        // Unclassified IOException

        return bundle.getString("IOException") + exn.getMessage();
    }

}
