// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import javax.swing.AbstractAction;

import torn.util.Property;

public abstract class ExtendedAction extends AbstractAction {

    public static final String MENU_ITEM_ICON = "MenuItemIcon";

    public ExtendedAction(String name, Property... properties) {
        super(name);
        for (Property p : properties) {
            putValue(p.getKey(), p.getValue());
        }
    }
}
