/*
 * Sets up application-wide Swing and torn GUI defaults. initGUI runs a fixed sequence: form
 * defaults, routing of torn message dialogs through Messages, toolbar and button-bar button
 * styles, tree and frame icons, then an exception hook that both shows and logs unhandled errors.
 * The toolbar style is one shared object that also listens to every button it styles and swaps
 * borders on hover and on disabling. installLookAndFeelHandler is separate, per-component, and
 * ties its UIManager listener to a Disposables set so the listener can be removed.
 */
package palio.application.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.IconUIResource;

import palio.application.log.CommonsLogger;
import palio.application.util.DataFormats;
import palio.application.util.Messages;

import torn.gui.ComponentStyle;
import torn.gui.GUIUtils;
import torn.gui.customize.MessageDialogStyle;
import torn.gui.event.ExceptionHook;
import torn.gui.event.HookedEventManager;
import torn.gui.form.ControlStyle;
import torn.gui.form.StandardForm;
import torn.gui.frame.TornFrame;
import torn.util.Disposable;
import torn.util.Disposables;
import torn.util.ResourceManager;

public class CommonUIManager
{
    /**
     * Each step writes process-wide state: StandardForm defaults, GUIUtils styles, UIManager keys,
     * the TornFrame icon and HookedEventManager hooks. Calling it again replaces these with new
     * objects, except the toolbar style, which is a single static instance.
     */
    public static void initGUI()
    {
        initFormsLookAndFeel();
        installMessageDialogStyle();
        installToolBarButtonStyle();
        installButtonBarButtonStyle();
        setupTreeIcons();
        setupProgramIcon();
        installErrorHook();
    }

    private static void installErrorHook()
    {
        HookedEventManager.install();

        // One hook object serves both the unhandled-exception and the error path. Either way the
        // user sees the "error-message" dialog and the throwable is logged at SEVERE to the
        // feedback logger.
        ExceptionHook hook = new ExceptionHook()
        {
            public void unhandledException(Throwable e)
            {
                Messages.showErrorMessage("error-message", e);
                CommonsLogger.getFeedbackLogger().log(Level.SEVERE, "error-message", e);
            }
        };

        HookedEventManager.setUnhandledExceptionHook(hook);
        HookedEventManager.setErrorHook(hook);
    }

    /**
     * Shared by every toolbar button. It is also the mouse and "enabled" listener on each button,
     * so its lazily created font and its four borders are common to all of them.
     */
    private static final ComponentStyle toolBarButtonStyle = new ToolBarButtonStyle();

    public static ComponentStyle getToolBarButtonStyle()
    {
        return toolBarButtonStyle;
    }

    private static void installToolBarButtonStyle()
    {
        GUIUtils.setToolBarButtonStyle(toolBarButtonStyle);
    }

    /**
     * Flat toolbar buttons that show a black line border only while the pointer is over an enabled
     * button. Buttons with text and buttons without text each have a resting border and a hover
     * border, four borders in all.
     */
    private static final class ToolBarButtonStyle
            implements MouseListener, PropertyChangeListener, ComponentStyle
    {
        final Border noMouseWithText = BorderFactory.createEmptyBorder(3, 3, 3, 3);
        final Border noMouseWithoutText = BorderFactory.createEmptyBorder(1, 1, 1, 1);
        final Border mouseOverWithText = BorderFactory.createCompoundBorder(Borders.blackLine, Borders.empty2Pixels);
        final Border mouseOverWithoutText = Borders.blackLine;

        /**
         * The cast means only JButtons may be passed; anything else throws ClassCastException. The
         * font is created on the first button that has text and is reused afterwards. The final
         * setBorder call gives every button its resting border before any mouse event arrives.
         */
        public void setupComponent(Component component)
        {
            JButton button = (JButton) component;
            button.setFocusPainted(false);
            button.addMouseListener(this);
            button.addPropertyChangeListener("enabled", this);
            // A null check only, so an empty label still gets the font and text positions here.
            // setBorder, however, treats empty text like no text when it picks a border.
            if (button.getText() != null)
            {
                if (font == null) font = createToolBarTextFont();
                button.setFont(font);
                button.setVerticalTextPosition(AbstractButton.CENTER);
                button.setHorizontalTextPosition(AbstractButton.TRAILING);
            }
            button.setOpaque(false);
            setBorder(button, false);
        }

        /**
         * Picks one of the four borders from two facts: whether the text is null or empty, and
         * whether the pointer is over the button. The identity check skips setBorder when that
         * exact object is already installed, so repeated mouse events do not reset an unchanged
         * border.
         */
        private void setBorder(JButton button, boolean mouseOver)
        {
            String text = button.getText();
            Border border;

            if (text == null || text.length() == 0)
            {
                border = mouseOver ? mouseOverWithoutText : noMouseWithoutText;
            } else
            {
                border = mouseOver ? mouseOverWithText : noMouseWithText;
            }

            if (button.getBorder() != border)
            {
                button.setBorder(border);
            }
        }

        Font font = null;

        /**
         * Only enabled buttons get the hover border. Exiting always restores the resting border,
         * so a disabled button never stays highlighted.
         */
        public void mouseEntered(MouseEvent e)
        {
            JButton button = (JButton) e.getSource();
            if (button.isEnabled()) setBorder(button, true);
        }

        public void mouseExited(MouseEvent e)
        {
            JButton button = (JButton) e.getSource();
            setBorder(button, false);
        }

        public void mousePressed(MouseEvent e)
        {
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        public void mouseReleased(MouseEvent e)
        {
        }

        /**
         * Registered only for the "enabled" property. A button disabled while the pointer is over
         * it drops the hover border at once instead of waiting for the pointer to leave.
         */
        public void propertyChange(PropertyChangeEvent e)
        {
            JButton button = (JButton) e.getSource();

            if (!button.isEnabled()) setBorder(button, false);
        }
    }

    /**
     * Plain style at 90% of the Label.font size; for example, 12pt becomes 10.8pt. It needs
     * Label.font to be defined in UIManager.
     */
    private static Font createToolBarTextFont()
    {
        Font font = UIManager.getFont("Label.font");
        return font.deriveFont(Font.PLAIN, font.getSize2D() * 0.9f);
    }

    /**
     * Button-bar buttons put their text under the icon, centred. Unlike the toolbar style, they
     * add no listeners and no borders, and they cache their own font.
     */
    private static final class ButtonBarButtonStyle
            implements ComponentStyle
    {
        Font font = null;

        public void setupComponent(Component component)
        {
            JButton button = (JButton) component;
            button.setFocusPainted(false);

            if (button.getText() != null)
            {
                if (font == null) font = createToolBarTextFont();
                button.setFont(font);
                button.setVerticalTextPosition(AbstractButton.BOTTOM);
                button.setHorizontalTextPosition(AbstractButton.CENTER);
            }
        }
    }

    private static void installButtonBarButtonStyle()
    {
        GUIUtils.setButtonBarButtonStyle(new ButtonBarButtonStyle());
    }

    private static void initFormsLookAndFeel()
    {
        StandardForm.setDefaultProperty(StandardForm.SELECT_ALL_WHEN_FOCUSED, Boolean.TRUE);
        StandardForm.setDefaultProperty(StandardForm.RIGHT_ALIGNED_NUMERIC_CONTROLS, Boolean.TRUE);

        // Keeps the default text-field insets, so a read-only field has the same size and text
        // position as an editable one. Only a single grey line is painted, two pixels above the
        // bottom edge.
        final Border uneditableTextFieldBorder = new AbstractBorder()
        {
            final Border defaultBorder = UIManager.getBorder("TextField.border");
            final Color color = new Color(110, 110, 110);

            public Insets getBorderInsets(Component c)
            {
                return defaultBorder.getBorderInsets(c);
            }

            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
            {
                g.setColor(color);
                g.drawLine(x, y + height - 2, x + width, y + height - 2);
            }
        };

        ControlStyle textFieldStyle = new ControlStyle()
        {
            public void setupComponent(Component comp, int controlFlags)
            {
                JTextField textField = (JTextField) comp;

                // flag 0x20 marks a non-editable control
                if ((controlFlags & 0x20) != 0)
                {
                    textField.setBorder(uneditableTextFieldBorder);
                }
            }
        };

        StandardForm.setDefaultProperty(StandardForm.TEXT_FIELD_CONTROL_STYLE, textFieldStyle);

        JLabel prototypeLabel = new JLabel();
        FontMetrics fm = prototypeLabel.getFontMetrics(UIManager.getFont("Label.font"));
        // The preferred width of date controls comes from the current timestamp in the long
        // format, measured in the label font, plus 30% and then rounded down to a multiple of ten.
        // For example, a measured width of 143 px gives 185.9, truncated to 185, minus 5, which is
        // 180.
        String timestamp = DataFormats.longTimestampFormat.format(new Date());
        int tsWidth = (int) (fm.stringWidth(timestamp) * 1.3f);
        tsWidth = tsWidth - (tsWidth % 10);
        StandardForm.setDefaultProperty(StandardForm.SIMPLE_DATE_CONTROL_PREFERRED_WIDTH, new Integer(tsWidth));
    }

    private static void setupProgramIcon()
    {
        Image icon = ResourceManager.getIcon("icon/designer16x16.gif").getImage();
        TornFrame.setDefaultImageIcon(icon);
    }

    private static void setupTreeIcons()
    {
        // Wrapping the icons in IconUIResource marks them as look-and-feel values, so Swing treats
        // them as replaceable defaults rather than as icons set by the application.
        ImageIcon collapsedIcon = ResourceManager.getIcon("widgets/tree-collapsed.gif");
        ImageIcon expandedIcon = ResourceManager.getIcon("widgets/tree-expanded.gif");
        UIManager.put("Tree.collapsedIcon", new IconUIResource(collapsedIcon));
        UIManager.put("Tree.expandedIcon", new IconUIResource(expandedIcon));
    }

    private static void installMessageDialogStyle()
    {
        // Every torn message dialog goes through the application's Messages helpers. Error
        // messages go through Messages.showErrorMessage(message) without the parent component,
        // while info, warning, confirm and input dialogs pass the parent on.
        MessageDialogStyle.setGlobalInstance(new MessageDialogStyle()
        {
            public void showErrorMessage(Component parent, String message)
            {
                Messages.showErrorMessage(message);
            }

            public void showInfoMessage(Component parent, String message)
            {
                Messages.showInfoMessage(parent, message);
            }

            public void showWarningMessage(Component parent, String message)
            {
                Messages.showWarningMessage(parent, message);
            }

            public int showConfirmDialog(Component parent, String message, String title, int optionType)
            {
                return Messages.showOptionDialog(parent, message, title, optionType);
            }

            public Object showInputDialog(Component parent, String message, String title,
                                          Object[] selections, Object initialSelection)
            {
                return Messages.showInputDialog(parent, message, title, selections, initialSelection);
            }
        });
    }

    /**
     * Refreshes a component tree when the look and feel changes. If disposables is null, the
     * listener stays registered on UIManager for as long as the application runs, and it keeps the
     * component reachable.
     */
    public static void installLookAndFeelHandler(final Component component, Disposables disposables)
    {
        PropertyChangeListener updater = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                // Only a Window or a component with no parent updates its tree. A nested component
                // is already covered by its ancestor's updateComponentTreeUI, so it would
                // otherwise be updated twice.
                if ("lookAndFeel".equals(e.getPropertyName()) &&
                        (component instanceof Window || component.getParent() == null))
                    SwingUtilities.updateComponentTreeUI(component);
            }
        };

        UIManager.addPropertyChangeListener(updater);

        if (disposables != null)
        {
            // A final copy is needed because the anonymous Disposable can only capture final
            // locals, and updater is not declared final.
            final PropertyChangeListener updaterToRemove = updater;

            disposables.add(new Disposable()
            {
                public void dispose()
                {
                    UIManager.removePropertyChangeListener(updaterToRemove);
                }
            });
        }
    }
}
