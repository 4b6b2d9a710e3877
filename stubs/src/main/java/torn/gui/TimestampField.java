// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.text.SimpleDateFormat;

public class TimestampField extends DateTextField {

    public TimestampField() {
        super(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"), new SimpleDateFormat("dd/MM/yyyy HH:mm"),
                new SimpleDateFormat("dd/MM/yyyy"));
    }
}
