// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import torn.util.NumberRange;

public class FieldValidators {

    public static FieldValidator notNull() {
        return (form, id, value) -> {
            if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
                throw failure(form, id, "validation.notNull", "Field \"{0}\" must not be empty");
            }
        };
    }

    public static FieldValidator maxChars(int n) {
        return (form, id, value) -> {
            if (value != null && value.toString().length() > n) {
                throw failure(form, id, "validation.maxChars", "Field \"{0}\" may not be longer than {1} characters", n);
            }
        };
    }

    public static FieldValidator withinRange(NumberRange range) {
        return (form, id, value) -> {
            if (value instanceof Number && !range.contains((Number) value)) {
                throw failure(form, id, "validation.range", "Field \"{0}\" must be within {1}", range);
            }
        };
    }

    static FieldValidationException failure(Form form, Object id, String key, String fallback, Object... args) {
        String label = form instanceof StandardForm ? ((StandardForm) form).getFieldLabel(id) : String.valueOf(id);
        Object[] all = new Object[args.length + 1];
        all[0] = label;
        System.arraycopy(args, 0, all, 1, args.length);
        return new FieldValidationException(id, new MessageFormat(text(key, fallback)).format(all));
    }

    private static String text(String key, String fallback) {
        try {
            return ResourceBundle.getBundle("torn/text/dialogs").getString(key);
        } catch (MissingResourceException e) {
            return fallback;
        }
    }
}
