/*
 * Looks up localized text in the "palio/application/text/commons" bundle, which is loaded once at
 * class initialization with the default locale of that moment. Later default-locale changes do not
 * reload it. Every lookup failure is logged and answered with the key itself, so callers always
 * get a string.
 */
package palio.application.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import palio.application.log.CommonsLogger;

public class CommonsLanguage
{
    private final static ResourceBundle bundle = ResourceBundle.getBundle("palio/application/text/commons");

    public static final String SPACE = " ";

    public static String getText(final String key)
    {
        try
        {
            return bundle.getString(key);
        }
        catch (final MissingResourceException exn)
        {
            warn("bundle-missing", key);

            return key;
        }
    }

    public static String getText(final String key, final String... parameters)
    {
        try
        {
            // Fills placeholders, e.g. pattern "{0} files" with "3" gives "3 files"; a malformed
            // pattern throws IllegalArgumentException and is logged as "bundle-invalid".
            return MessageFormat.format(bundle.getString(key), (Object[]) parameters);
        }
        catch (final MissingResourceException exn)
        {
            warn("bundle-missing", key);
        }
        catch (final IllegalArgumentException exn)
        {
            warn("bundle-invalid", key);
        }

        return key;
    }

    private static void warn(final String kind, final String key)
    {
        // The kind is logged as the message, with "bundle:key" and the current default locale as
        // its two parameters.
        CommonsLogger.getFeedbackLogger().log(Level.WARNING, kind,
                new String[] {"palio/application/text/commons" + ':' + key, Locale.getDefault().toString()});
    }

}
