// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import javax.swing.ListModel;

/** The extra items first, then the items of the base model. */
public class AugmentedListModel extends ListModelView {

    private final Object[] extraItems;

    public AugmentedListModel(ListModel base, Object[] extraItems) {
        super(base, extraItems.length);
        this.extraItems = extraItems.clone();
    }

    public Object getElementAt(int index) {
        return index < extraItems.length ? extraItems[index] : base.getElementAt(index - extraItems.length);
    }
}
