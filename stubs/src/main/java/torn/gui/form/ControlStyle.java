// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

import java.awt.Component;

public interface ControlStyle {

    void setupComponent(Component comp, int controlFlags);
}
