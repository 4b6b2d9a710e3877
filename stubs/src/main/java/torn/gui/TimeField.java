// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.text.SimpleDateFormat;

public class TimeField extends DateTextField {

    public TimeField() {
        super(new SimpleDateFormat("HH:mm:ss"), new SimpleDateFormat("HH:mm"));
    }
}
