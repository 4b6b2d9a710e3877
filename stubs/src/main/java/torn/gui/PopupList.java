// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** A list shown in a popup below a component; it closes on Escape or a click elsewhere. */
public class PopupList {

    private final Component owner;
    private final JList list;
    private final JPopupMenu popup = new JPopupMenu();
    private final JScrollPane scroll;

    public PopupList(Component owner, JList list) {
        this.owner = owner;
        this.list = list;
        scroll = new JScrollPane(list);
        scroll.setBorder(null);
        popup.add(scroll);
        popup.setFocusable(true);
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "hidePopup");
        list.getActionMap().put("hidePopup", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                hide();
            }
        });
    }

    /** Shows the list with its top left corner at the given point of the screen. */
    public void show(Point screenLocation) {
        list.setVisibleRowCount(Math.min(10, Math.max(1, list.getModel().getSize())));
        Dimension size = scroll.getPreferredSize();
        Insets in = popup.getInsets();
        popup.setPopupSize(Math.max(size.width, 150) + in.left + in.right, size.height + in.top + in.bottom);
        Point p = new Point(screenLocation);
        SwingUtilities.convertPointFromScreen(p, owner);
        popup.show(owner, p.x, p.y);
        list.requestFocusInWindow();
    }

    public void hide() {
        popup.setVisible(false);
    }
}
