// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.text.SimpleDateFormat;

public class DateField extends DateTextField {

    public DateField() {
        super(new SimpleDateFormat("dd/MM/yyyy"));
    }
}
