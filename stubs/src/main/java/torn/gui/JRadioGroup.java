// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JRadioGroup extends JPanel {

    private final Object[] items;
    private final JRadioButton[] buttons;
    private final ButtonGroup group = new ButtonGroup();
    private int selected = -1;

    public JRadioGroup(Object[] items) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.items = items.clone();
        buttons = new JRadioButton[items.length];
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            buttons[i] = new JRadioButton(String.valueOf(items[i]));
            buttons[i].addItemListener(e -> {
                if (buttons[index].isSelected()) {
                    select(index);
                }
            });
            group.add(buttons[i]);
            add(buttons[i]);
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    public Object getSelectedItem() {
        return selected < 0 ? null : items[selected];
    }

    public void setSelectedIndex(int i) {
        if (i < 0) {
            group.clearSelection();
            select(-1);
        } else {
            buttons[i].setSelected(true);
        }
    }

    public void setSelectedItem(Object o) {
        int index = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null ? o == null : items[i].equals(o)) {
                index = i;
                break;
            }
        }
        setSelectedIndex(index);
    }

    private void select(int i) {
        if (i != selected) {
            selected = i;
            ChangeEvent e = new ChangeEvent(this);
            for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
                l.stateChanged(e);
            }
        }
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        for (JRadioButton r : buttons) {
            r.setEnabled(b);
        }
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }
}
