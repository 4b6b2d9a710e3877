/*
 * Static helpers for Swing screens. They build spacers, button bars and stacked panes, and bind
 * Escape to closing a frame. Others expand a tree once it first shows, find a usable parent
 * window, bring a frame to the front, and turn double-clicks in lists, trees or tables into action
 * events. checkForCircularity walks a reference chain through an OmeaContext so that a parent link
 * cannot point back into itself.
 */
package palio.application.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;

import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidationException;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/**
 * Drobne pomocnicze metody interfejsu użytkownika.
 */
public class Utils
{
    public static Component createRigidVerticalStrut(final int height)
    {
        return Box.createRigidArea(new Dimension(0, height));
    }

    public static Component createRigidHorizontalStrut(final int width)
    {
        return Box.createRigidArea(new Dimension(width, 0));
    }

    public static Component createHorizontalStretcher(final int width)
    {
        // Minimum and preferred width are both the given width, but the maximum is
        // Short.MAX_VALUE. In a box layout the filler keeps at least that width and absorbs any
        // extra horizontal space.
        return new Box.Filler(new Dimension(width, 0), new Dimension(width, 0), new Dimension(Short.MAX_VALUE, 0));
    }

    public static ButtonPane createMainButtonBar()
    {
        // An empty item array gives a bar with no buttons, styled like the other main bars.
        return createMainButtonBar(new Object[0]);
    }

    /**
     * Pasek głównych przycisków okna; elementy to przyciski, akcje lub "-" (separator).
     */
    public static ButtonPane createMainButtonBar(final Object[] items)
    {
        final ButtonPane buttons = GUIUtils.createButtonBar(0, 0, true, null, items);
        // The same 4-pixel empty border is applied to every main button bar.
        buttons.setBorder(Borders.empty4Pixels);
        return buttons;
    }

    public static JPanel createVerticalPane(final Component top, final Component bottom)
    {
        final JPanel pane = new JPanel();
        // Y_AXIS stacks the children in insertion order, so top is placed above bottom.
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        pane.add(top);
        pane.add(bottom);
        return pane;
    }

    public static void closeOnEscapeStroke(final CommonFrame frame)
    {
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the frame whichever component inside it holds
        // the focus.
        frame.getRootPane().registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                frame.close();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Rozwija wszystkie węzły drzewa, gdy zostanie ono pierwszy raz pokazane.
     */
    public static void expandAllAfterFirstExposition(final JTree tree)
    {
        tree.addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(final HierarchyEvent e)
            {
                // Hierarchy events also fire for parent and displayability changes. The flag test
                // plus isShowing reacts only when the tree actually becomes visible.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && tree.isShowing())
                {
                    // The listener removes itself before expanding, so the expansion happens once
                    // and later collapses by the user are kept when the tree is hidden and shown
                    // again.
                    tree.removeHierarchyListener(this);
                    // getRowCount is read again on each pass because expanding a row adds rows
                    // below it. Example: root expanded at row 0 reveals child A at row 1, and A is
                    // then expanded on the next pass, so nested nodes open too.
                    for (int row = 0; row < tree.getRowCount(); row++)
                    {
                        tree.expandRow(row);
                    }
                }
            }
        });
    }

    /**
     * Sprawdza, czy ustawienie referencji <code>ref</code> obiektu <code>id</code>
     * na <code>newParent</code> nie utworzy cyklu.
     */
    public static void checkForCircularity(final OmeaContext context, final OmeaObjectId id, final OmeaObjectId newParent, final String ref)
        throws OmeaException, FieldValidationException
    {
        // Walks up the chain from the proposed parent, following ref each step. Example: setting
        // A's parent to C, where C's ref is B and B's ref is A, reaches A and throws. Setting A as
        // its own parent throws at once.
        OmeaObjectId current = newParent;
        while (current != null)
        {
            if (current.equals(id))
            {
                // The exception is tied to the ref field name, so a form can mark that field as
                // invalid.
                throw new FieldValidationException(ref, CommonsLanguage.getText("misc.circular-dependency"));
            }
            // Loading each ancestor through context.get can fail with an OmeaException, which
            // propagates to the caller.
            current = (OmeaObjectId) context.get(current).getReference(ref);
        }
    }

    /**
     * Pokazuje okno: odsłania je, przywraca z ikony i wysuwa na wierzch.
     */
    public static void ensureVisibility(final Frame frame)
    {
        // Only the ICONIFIED bit is cleared, so other state bits such as maximized stay as they
        // were.
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
        {
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        }
        if (!frame.isVisible())
        {
            frame.setVisible(true);
        }
        // toFront and requestFocus run even when the frame was already visible, so an existing
        // window is raised as well.
        frame.toFront();
        frame.requestFocus();
    }

    /**
     * Zwraca widoczne okno aplikacji (najlepiej aktywne), które może być rodzicem dialogu.
     */
    public static Component getArbitraryParentFrame()
    {
        Frame result = null;
        // The first active showing frame wins at once. Otherwise the first showing frame in
        // getFrames order is kept, and null is returned if none is showing. Frames implementing
        // Ignorable are skipped.
        for (Frame frame : Frame.getFrames())
        {
            if (frame.isShowing() && !(frame instanceof Ignorable))
            {
                if (frame.isActive())
                {
                    return frame;
                }
                if (result == null)
                {
                    result = frame;
                }
            }
        }
        return result;
    }

    /**
     * Podwójne kliknięcie w liście, drzewie lub tabeli zawartej w <code>pane</code> wywołuje <code>listener</code>.
     */
    public static void onDoubleClick(final Component pane, final ActionListener listener)
    {
        final Component found = findSelectionComponent(pane);
        // With no list, tree or table inside pane, the listener is attached to pane itself.
        final Component target = found != null ? found : pane;
        target.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(final MouseEvent e)
            {
                // Only a left-button click with a click count of exactly 2 counts, so a third
                // rapid click does not fire again.
                if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
                {
                    return;
                }
                if (target instanceof JTree && ((JTree) target).getRowForLocation(e.getX(), e.getY()) < 0)
                {
                    return;
                }
                if (target instanceof JList && ((JList) target).locationToIndex(e.getPoint()) < 0)
                {
                    return;
                }
                if (target instanceof JTable && ((JTable) target).rowAtPoint(e.getPoint()) < 0)
                {
                    return;
                }
                // The event source is the component that was clicked, with the command string
                // "doubleClick".
                listener.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, "doubleClick"));
            }
        });
    }

    /**
     * Depth-first search in child order that returns the first JList, JTree or JTable found, or
     * null if there is none.
     */
    private static Component findSelectionComponent(final Component c)
    {
        if (c instanceof JList || c instanceof JTree || c instanceof JTable)
        {
            return c;
        }
        if (c instanceof Container)
        {
            for (Component child : ((Container) c).getComponents())
            {
                final Component found = findSelectionComponent(child);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
