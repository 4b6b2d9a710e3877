// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.frame;

import java.awt.Window;

public interface WindowPopupProxy {

    Window getWindow();

    Window popupWindow();
}
