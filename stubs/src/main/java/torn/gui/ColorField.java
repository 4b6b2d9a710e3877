// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorField extends JPanel {

    private final JButton button = new JButton();
    private Color value;
    private boolean editable = true;

    public ColorField() {
        super(new BorderLayout());
        button.setIcon(new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(Color.GRAY);
                g.drawRect(x, y, 31, 11);
                if (value != null) {
                    g.setColor(value);
                    g.fillRect(x + 1, y + 1, 30, 10);
                }
            }

            public int getIconWidth() {
                return 32;
            }

            public int getIconHeight() {
                return 12;
            }
        });
        button.addActionListener(e -> {
            if (editable) {
                Color c = JColorChooser.showDialog(this, null, value);
                if (c != null) {
                    setValue(c);
                }
            }
        });
        add(button);
    }

    public Color getValue() {
        return value;
    }

    public void setValue(Color c) {
        if (!Objects.equals(c, value)) {
            value = c;
            button.repaint();
            ChangeEvent e = new ChangeEvent(this);
            for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
                l.stateChanged(e);
            }
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean b) {
        editable = b;
        button.setEnabled(b && isEnabled());
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        button.setEnabled(b && editable);
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }
}
