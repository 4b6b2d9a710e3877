package palio;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Teksty komunikatów serwera (palio/messages.properties). */
public final class Messages {

    private static final ResourceBundle labels = ResourceBundle.getBundle("palio.messages");

    /** Zwraca tekst o podanym kluczu, a gdy go brak - sam klucz. */
    public static String getLabel(final String key) {
        try {
            return labels.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
