// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.text.ParseException;

public interface FormatHandler extends Formatter {

    String format(Object value);

    Object parse(String text) throws ParseException;
}
