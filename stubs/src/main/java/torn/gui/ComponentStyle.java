// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.awt.Component;

public interface ComponentStyle {

    void setupComponent(Component c);
}
