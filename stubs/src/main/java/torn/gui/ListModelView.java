// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** A list model showing a base model after a number of leading rows; listens to the base only while it has listeners. */
abstract class ListModelView extends AbstractListModel {

    final ListModel base;
    private final int offset;

    private final ListDataListener forwarder = new ListDataListener() {
        public void intervalAdded(ListDataEvent e) {
            fireIntervalAdded(ListModelView.this, shift(e.getIndex0()), shift(e.getIndex1()));
        }

        public void intervalRemoved(ListDataEvent e) {
            fireIntervalRemoved(ListModelView.this, shift(e.getIndex0()), shift(e.getIndex1()));
        }

        public void contentsChanged(ListDataEvent e) {
            fireContentsChanged(ListModelView.this, shift(e.getIndex0()), shift(e.getIndex1()));
        }
    };

    ListModelView(ListModel base, int offset) {
        this.base = base;
        this.offset = offset;
    }

    private int shift(int index) {
        return index < 0 ? index : index + offset;
    }

    public int getSize() {
        return base.getSize() + offset;
    }

    public void addListDataListener(ListDataListener l) {
        if (getListDataListeners().length == 0) {
            base.addListDataListener(forwarder);
        }
        super.addListDataListener(l);
    }

    public void removeListDataListener(ListDataListener l) {
        super.removeListDataListener(l);
        if (getListDataListeners().length == 0) {
            base.removeListDataListener(forwarder);
        }
    }
}
