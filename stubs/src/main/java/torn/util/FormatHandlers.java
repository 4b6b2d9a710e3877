// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.text.ParseException;

public final class FormatHandlers {

    private FormatHandlers() {
    }

    public static FormatHandler booleanFormatHandler() {
        return new FormatHandler() {
            public String format(Object value) {
                return value == null ? null : value.toString();
            }

            public Object parse(String text) throws ParseException {
                String t = text == null ? "" : text.trim();
                if (t.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                }
                if (t.equalsIgnoreCase("false")) {
                    return Boolean.FALSE;
                }
                throw new ParseException("Not a boolean: " + text, 0);
            }
        };
    }

    public static FormatHandler integerFormatHandler() {
        return new FormatHandler() {
            public String format(Object value) {
                return value == null ? null : value.toString();
            }

            public Object parse(String text) throws ParseException {
                try {
                    return Integer.valueOf(text.trim());
                } catch (RuntimeException e) {
                    throw new ParseException("Not an integer: " + text, 0);
                }
            }
        };
    }

    public static FormatHandler stringFormatHandler() {
        return new FormatHandler() {
            public String format(Object value) {
                return value == null ? null : value.toString();
            }

            public Object parse(String text) {
                return text;
            }
        };
    }
}
