// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class GUIUtils {

    private static ComponentStyle toolBarButtonStyle;
    private static ComponentStyle buttonBarButtonStyle;

    public static JPanel createVerticalPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    public static JPanel createHorizontalPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        return p;
    }

    /** Centres w over c, or over the screen when c is null or not showing. */
    public static void centerOn(Window w, Component c) {
        w.setLocationRelativeTo(c != null && c.isShowing() ? c : null);
    }

    public static void centerOnScreen(Window w) {
        w.setLocationRelativeTo(null);
    }

    public static JButton createButton(String text) {
        return new JButton(text);
    }

    public static JButton createButton(String text, Icon icon) {
        return new JButton(text, icon);
    }

    public static void setToolBarButtonStyle(ComponentStyle s) {
        toolBarButtonStyle = s;
    }

    public static void setButtonBarButtonStyle(ComponentStyle s) {
        buttonBarButtonStyle = s;
    }

    /** Items: Actions become styled buttons, "-" a separator, components are added as they are. */
    public static ButtonPane createButtonBar(int orientation, int alignment, boolean equalSize,
                                             ComponentStyle style, Object[] items) {
        ButtonPane pane = new ButtonPane(orientation, alignment);
        pane.setAllButtonsHaveEqualSize(equalSize);
        ComponentStyle s = style != null ? style : buttonBarButtonStyle;
        for (Object item : items) {
            if ("-".equals(item)) {
                pane.addSeparator();
            } else if (item instanceof Action) {
                JButton b = new JButton((Action) item);
                if (s != null) {
                    s.setupComponent(b);
                }
                pane.addButton(b);
            } else if (item instanceof AbstractButton) {
                pane.addButton((AbstractButton) item);
            } else if (item instanceof Component) {
                pane.add((Component) item);
            }
        }
        return pane;
    }

    /** Items: Actions become tool bar buttons, "-" a separator, components are added as they are. */
    public static JToolBar createToolBar(boolean rollover, Object[] data) {
        JToolBar bar = new JToolBar();
        bar.setRollover(rollover);
        for (Object item : data) {
            if ("-".equals(item)) {
                bar.addSeparator();
            } else if (item instanceof Action) {
                bar.add(createToolBarButton((Action) item));
            } else if (item instanceof Component) {
                bar.add((Component) item);
            }
        }
        return bar;
    }

    /** A button for the action with its icon and name (the icons are blank placeholders), tool tip from SHORT_DESCRIPTION. */
    public static JButton createToolBarButton(Action a) {
        JButton b = new JButton(a);
        if (b.getToolTipText() == null) {
            b.setToolTipText((String) a.getValue(Action.NAME));
        }
        b.setFocusable(false);
        if (toolBarButtonStyle != null) {
            toolBarButtonStyle.setupComponent(b);
        }
        return b;
    }

    public static JComponent createBox(int axis, int gap, int padding, Component[] comps) {
        Box box = new Box(axis);
        box.setBorder(new EmptyBorder(padding, padding, padding, padding));
        for (int i = 0; i < comps.length; i++) {
            if (i > 0 && gap > 0) {
                box.add(axis == BoxLayout.X_AXIS ? Box.createHorizontalStrut(gap) : Box.createVerticalStrut(gap));
            }
            box.add(comps[i]);
        }
        return box;
    }

    /** Wraps c so that it sits at the given side (WEST/LEFT, EAST/RIGHT or CENTER) of a column. */
    public static JComponent align(JComponent c, int alignment) {
        Box box = Box.createHorizontalBox();
        boolean left = alignment == SwingConstants.WEST || alignment == SwingConstants.LEFT
                || alignment == SwingConstants.LEADING;
        boolean right = alignment == SwingConstants.EAST || alignment == SwingConstants.RIGHT
                || alignment == SwingConstants.TRAILING;
        if (!left) {
            box.add(Box.createHorizontalGlue());
        }
        box.add(c);
        if (!right) {
            box.add(Box.createHorizontalGlue());
        }
        return box;
    }

    public static JComponent borderComponent(JComponent c, Border b) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(b);
        p.add(c, BorderLayout.CENTER);
        return p;
    }

    /** No rows, the columns of m. */
    public static TableModel createEmptyTableModel(final TableModel m) {
        return new AbstractTableModel() {
            public int getRowCount() {
                return 0;
            }

            public int getColumnCount() {
                return m.getColumnCount();
            }

            public String getColumnName(int column) {
                return m.getColumnName(column);
            }

            public Class getColumnClass(int column) {
                return m.getColumnClass(column);
            }

            public Object getValueAt(int row, int column) {
                return null;
            }
        };
    }
}
