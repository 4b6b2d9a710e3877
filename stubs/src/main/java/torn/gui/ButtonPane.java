// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ButtonPane extends JPanel {

    private static final int GAP = 4;
    private static final int SEPARATOR = 12;

    private final int orientation;
    private final int alignment;
    private Insets buttonMargin;
    private int minimumButtonWidth;
    private boolean equalSize;

    public ButtonPane(int orientation, int alignment) {
        this.orientation = orientation;
        this.alignment = alignment;
        setLayout(new ButtonLayout());
    }

    public void addButton(AbstractButton b) {
        if (buttonMargin != null) {
            b.setMargin(buttonMargin);
        }
        add(b);
    }

    public void addSeparator() {
        add(orientation == SwingConstants.VERTICAL
                ? Box.createVerticalStrut(SEPARATOR) : Box.createHorizontalStrut(SEPARATOR));
    }

    public void setButtonMargin(Insets m) {
        buttonMargin = m;
        for (Component c : getComponents()) {
            if (c instanceof AbstractButton) {
                ((AbstractButton) c).setMargin(m);
            }
        }
        revalidate();
    }

    public void setMinimumButtonWidth(int w) {
        minimumButtonWidth = w;
        revalidate();
    }

    public void setAllButtonsHaveEqualSize(boolean b) {
        equalSize = b;
        revalidate();
    }

    private Dimension sizeOf(Component c, Dimension common) {
        Dimension d = c.getPreferredSize();
        if (!(c instanceof AbstractButton)) {
            return d;
        }
        if (equalSize) {
            d = new Dimension(common);
        }
        return new Dimension(Math.max(d.width, minimumButtonWidth), d.height);
    }

    private Dimension commonSize() {
        Dimension m = new Dimension();
        for (Component c : getComponents()) {
            if (c instanceof AbstractButton && c.isVisible()) {
                Dimension d = c.getPreferredSize();
                m.width = Math.max(m.width, d.width);
                m.height = Math.max(m.height, d.height);
            }
        }
        return m;
    }

    private class ButtonLayout implements LayoutManager {

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        public Dimension preferredLayoutSize(Container parent) {
            boolean h = orientation != SwingConstants.VERTICAL;
            Dimension common = commonSize();
            int along = 0;
            int across = 0;
            int n = 0;
            for (Component c : getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = sizeOf(c, common);
                along += (n++ > 0 ? GAP : 0) + (h ? d.width : d.height);
                across = Math.max(across, h ? d.height : d.width);
            }
            Insets in = getInsets();
            return h ? new Dimension(along + in.left + in.right, across + in.top + in.bottom)
                    : new Dimension(across + in.left + in.right, along + in.top + in.bottom);
        }

        public void layoutContainer(Container parent) {
            boolean h = orientation != SwingConstants.VERTICAL;
            Dimension pref = preferredLayoutSize(parent);
            Insets in = getInsets();
            int free = h ? getWidth() - pref.width : getHeight() - pref.height;
            int pos;
            if (alignment == SwingConstants.LEFT || alignment == SwingConstants.TOP
                    || alignment == SwingConstants.LEADING) {
                pos = 0;
            } else if (alignment == SwingConstants.RIGHT || alignment == SwingConstants.BOTTOM
                    || alignment == SwingConstants.TRAILING) {
                pos = Math.max(free, 0);
            } else {
                pos = Math.max(free / 2, 0);
            }
            pos += h ? in.left : in.top;
            Dimension common = commonSize();
            for (Component c : getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = sizeOf(c, common);
                if (h) {
                    c.setBounds(pos, in.top + (getHeight() - in.top - in.bottom - d.height) / 2, d.width, d.height);
                    pos += d.width + GAP;
                } else {
                    c.setBounds(in.left + (getWidth() - in.left - in.right - d.width) / 2, pos, d.width, d.height);
                    pos += d.height + GAP;
                }
            }
        }
    }
}
