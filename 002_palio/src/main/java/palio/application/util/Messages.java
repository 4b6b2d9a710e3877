/*
 * Shows modal message, question and option dialogs, and sends error reports to the log. Every
 * dialog-showing method ends in the private showMessageDialog. It builds a modal dialog with an
 * icon, one label per message line and one button per option, then blocks until the dialog closes.
 * It returns the clicked button's index, or -1 on Escape or window close. The error methods only
 * print and log and open no dialog. Registered VisibilityHook objects are hidden while a dialog is
 * built and shown, then made visible again on the event thread afterwards.
 */
package palio.application.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import palio.application.gui.Borders;
import palio.application.log.CommonsLogger;

import torn.debug.BugReport;
import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.util.CollectionUtils;
import torn.util.ResourceManager;
import torn.util.TextUtils;

/**
 * Implements utilities to display information and error messages.
 */
public class Messages
{
	/**
	 * All captions and default titles come from this bundle at class initialisation, so a missing
	 * bundle or key makes loading the class fail.
	 */
	private static final ResourceBundle tornBundle =
		ResourceBundle.getBundle("torn/text/dialogs");
	
	private static final ImageIcon
		iconError       = ResourceManager.getIcon("error.gif"),
		iconInformation = ResourceManager.getIcon("information.gif"),
		iconQuestion    = ResourceManager.getIcon("question.gif"),
		iconWarning     = ResourceManager.getIcon("error.gif");

	private static final String OK = tornBundle.getString("ok");
	private static final String CANCEL = tornBundle.getString("cancel");
	private static final String YES = tornBundle.getString("yes");
	private static final String NO = tornBundle.getString("no");
	private static final String REPORT = tornBundle.getString("report");
	
	/**
	 * These arrays double as button captions and as the return mapping: the index of the clicked
	 * caption is what callers get back, e.g. yesNo yields 0 for Yes and 1 for No.
	 */
	private static final Object[]
		ok = { OK },
		yesNo = { YES, NO },
		yesNoCancel = { YES, NO, CANCEL },
		okReport = { OK, REPORT };

	/**
	 * Raw list of VisibilityHook objects; every access goes through the synchronized static
	 * methods below, which lock on the class.
	 */
	private static ArrayList visibilityHooks = new ArrayList();

	public static void showErrorMessage(Throwable e)
	{
		// Logs under the fixed message text "error-message" with the throwable attached.
		showErrorMessage("error-message", e);
	}
	
	public static void showErrorMessage(String message)
	{
		showErrorMessage(message, null);
	}
	
	/**
	 * Nothing is displayed: the root cause's stack trace goes to standard error and the message
	 * plus throwable is logged at SEVERE; e may be null.
	 */
	public static void showErrorMessage(String message, Throwable e)
	{
		printStackTrace(e);
		CommonsLogger.getLogger("palio.application").log(Level.SEVERE, message, e);
	}
	
	/**
	 * Wraps the call so it can be handed to an executor or SwingUtilities.invokeLater; arguments
	 * are captured when the runnable is created.
	 */
	public static Runnable runnable_showErrorMessage(final String errorMessage, final Throwable ex)
	{
		return new Runnable(){ public void run() { showErrorMessage(errorMessage, ex); } };
	}
	
	public static Runnable runnable_showErrorMessage(final Throwable ex)
	{
		return new Runnable(){ public void run() { showErrorMessage(ex); } };
	}
	
	private static void printStackTrace(Throwable e)
	{
		// The null check lets the message-only overload pass through without a stack trace.
		if (e != null) BugReport.getSourceCause(e).printStackTrace();
	}
	
	public static void showInfoMessage(Component component, String message)
	{
		showInfoMessage(component, message, tornBundle.getString("information"));
	}
	
	public static void showInfoMessage(Component component, String message, String title)
	{
		showMessageDialog(component, message, title, iconInformation, ok, 0, null);
	}

	public static void showWarningMessage(Component component, String message)
	{
		showWarningMessage(component, message, tornBundle.getString("warning"));
	}

	public static void showWarningMessage(Component component, String message, String title)
	{
		showMessageDialog(component, message, title, iconWarning, ok, 0, null);
	}
	
	public static Object showInputDialog(Component component, String message, String title, Object[] options, Object initialValue)
	{
		int i = showMessageDialog(component, message, title, iconQuestion, options, CollectionUtils.indexOf(options, initialValue), null);
		// A result of -1 (Escape or closed window) becomes null; otherwise the chosen option
		// object itself is returned.
		return (i == -1 ? null : options[i]);
	}
	
	public static Object[] getOptions(int optionType)
	{
		// Only the two yes/no types are mapped; any other constant, such as OK_CANCEL_OPTION,
		// throws IllegalArgumentException.
		switch (optionType)
		{
			case JOptionPane.YES_NO_OPTION: return yesNo;
			case JOptionPane.YES_NO_CANCEL_OPTION: return yesNoCancel;
		}
		
		throw new IllegalArgumentException();
	}

	public static int showOptionDialog(Component component, String message, int optionType)
	{
		return showOptionDialog(component, message, tornBundle.getString("warning"), getOptions(optionType));
	}
	
	public static int showOptionDialog(Component component, String message, String title, int optionType)
	{
		return showOptionDialog(component, message, title, getOptions(optionType));
	}
	
	public static int showOptionDialog(Component component, String message, String title, Object[] options)
	{
		int ret = showMessageDialog(component, message, title, iconQuestion, options, 0, null);
		
		// Dismissal is turned into a cancel answer: with yesNoCancel it returns 2, the index of
		// the Cancel caption; with yesNo it returns JOptionPane.CANCEL_OPTION, also 2, which no
		// button of that array can produce.
		if (ret == -1)
		{
			if (CollectionUtils.contains(options, CANCEL))
				return CollectionUtils.indexOf(options, CANCEL);
			
			return JOptionPane.CANCEL_OPTION;
		}
		
		return ret;
	}
	
	public static boolean confirm(Component component, String message)
	{
		return confirm(component, message, tornBundle.getString("warning"));
	}
	
	public static boolean confirm(Component component, String message, String title)
	{
		// True only when the first button (Yes) is clicked; No, Escape and closing the window all
		// give false.
		return (showMessageDialog(component, message, title, iconQuestion, yesNo, 0, null) == 0);
	}
	
	/**
	 * Creates the modal dialog owned by the component's window: a Frame owner uses the Frame
	 * constructor, any other window uses APPLICATION_MODAL, and a null component gives an
	 * ownerless dialog.
	 */
	private static Window createDialogWindow(Component component, String title, Container c, JButton defButton)
	{
		final JDialog dialog;
		
		if (component == null)
		{
			dialog = new JDialog((Frame)null, title, true);
		}
		else
		{
			Window w = (component instanceof Frame
				? (Window)component
				: SwingUtilities.windowForComponent(component));
			
			if (w instanceof Frame)
				dialog = new JDialog((Frame)w, title, true);
			else
				dialog = new JDialog(w, title, Dialog.ModalityType.APPLICATION_MODAL);
		}
		
		dialog.setContentPane(c);
		
		// The default button is triggered by Enter anywhere in the dialog.
		if (defButton != null)
			dialog.getRootPane().setDefaultButton(defButton);
		
		return dialog;
	}
	
	/**
	 * Blocks until the user closes the dialog. defButton is an index into options, and a value
	 * matching no index leaves the dialog without a default button.
	 */
	private static int showMessageDialog(
		final Component component, String message, String title, Icon icon,
		Object[] options, int defButton, Component additionalComponent)
	{
		try
		{
			// hide visible windows
			updateVisibilityHooks(false);

			// A Frame is used as is; a null component or one not inside a window is replaced by
			// the frame from Utils.getArbitraryParentFrame().
			Component parentComponent = (
				(component instanceof Frame) ? component :
				((component == null) || (SwingUtilities.windowForComponent(component) == null)) ?
				Utils.getArbitraryParentFrame() : component);
			
			// Each newline-separated line becomes its own black label, and the glue added before
			// and after centres the block vertically.
			String[] ar = TextUtils.split(message, '\n');
			JPanel labels = GUIUtils.createVerticalPanel();
			labels.add(Box.createVerticalGlue());
			
			for (int i = 0; i < ar.length; i++)
			{
				JLabel label = new JLabel(ar[i]);
				label.setForeground(Color.black);
				labels.add(label);
			}
	
			if (additionalComponent != null)
			{
				labels.add(Box.createVerticalStrut(4));
				labels.add(additionalComponent);
				labels.add(Box.createVerticalStrut(4));
			}
			
			labels.add(Box.createVerticalGlue());
			labels.setBorder(new EmptyBorder(4, 16, 4, 6));
	
			// The result is a one-element array so the anonymous listeners can write it; it stays
			// -1 unless a button sets it.
			final int[] ret = { -1 };
			final ButtonPane buttons = new ButtonPane(0, 0);
			buttons.setBorder(Borders.empty6Pixels);
			buttons.setAllButtonsHaveEqualSize(true);
			
			JButton def = null;
			final JButton[] arrButtons = new JButton[options.length];
			
			for (int i = 0; i < options.length; i++)
			{
				// Button i corresponds to options[i] and shows its toString().
				JButton b = arrButtons[i] = GUIUtils.createButton(options[i].toString());
				if (i == defButton) def = b;
				buttons.addButton(b);
			}
	
			JPanel root = new JPanel(new BorderLayout());
			root.setBorder(new EmptyBorder(8, 8, 4, 8));
			
			root.add(new JLabel(icon), BorderLayout.WEST);
			root.add(labels, BorderLayout.CENTER);
			root.add(buttons, BorderLayout.SOUTH);
			
			final Window window = createDialogWindow(parentComponent, title, root, def);
	
			// Finds the clicked button by identity, records its index and disposes the window,
			// which releases the blocked setVisible call.
			ActionListener listener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					for (int i = 0; i < arrButtons.length; i++)
					{
						if (e.getSource() == arrButtons[i])
							ret[0] = i;
						
						window.dispose();
					}
				}
			};
			
			for (int i = 0; i < options.length; i++)
			{
				arrButtons[i].addActionListener(listener);
			}
			
			// Escape anywhere in the focused dialog forces the result back to -1 and closes it.
			root.registerKeyboardAction(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					ret[0] = -1;
					window.dispose();
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			window.pack();
			
			if (parentComponent != null)
			{
				// A component shown inside a scroll pane is replaced by its viewport, so the
				// dialog centres on the visible area rather than the whole scrolled view.
				if (parentComponent.getParent() instanceof JViewport)
					parentComponent = parentComponent.getParent();
				
				GUIUtils.centerOn(window, parentComponent);
			}
			else
			{
				GUIUtils.centerOnScreen(window);
			}
			
			if (def != null)
				def.requestFocus();
			
			// Modal: control returns here only after one of the listeners disposes the window.
			window.setVisible(true);
			
			return ret[0];
		}
		finally
		{
			// make back all hidden windows visible
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Restoring is posted to the event thread so it runs after the modal dialog
					// has gone, including when building the dialog threw.
					updateVisibilityHooks(true);
				}
			});
		}
	}

	/**
	 * Hooks are switched in registration order; the class lock keeps register and unregister from
	 * changing the list during the loop.
	 */
	private synchronized static void updateVisibilityHooks(boolean visibility)
	{
		for (int i = 0, size = visibilityHooks.size(); i < size; i++)
		{
			((VisibilityHook)visibilityHooks.get(i)).setVisible(visibility);
		}
	}
	
	public static synchronized void registerVisibilityHook(VisibilityHook component)
	{
		visibilityHooks.add(component);
	}
	
	public static synchronized void unregisterVisibilityHook(VisibilityHook component)
	{
		visibilityHooks.remove(component);
	}
	
	/**
	 * To display messages about errors occured during transfer.
	 * 
	 * @param model The model to which this listener will be registered.
	 */
	public static void showTransferErrors(final Component component, ObjectTransferModel model)
	{
		// Only objectTransferError reacts, sending the exception to showErrorMessage; the start,
		// completion and failure events are ignored.
		model.addObjectTransferListener(new ObjectTransferListener()
		{
			public void objectTransferStarted()
			{
			}

			public void objectTransferCompleted()
			{
			}

			public void objectTransferFailed()
			{
			}
			
			public void objectTransferError(OmeaException ex)
			{
				Messages.showErrorMessage(ex);
			}
		});
	}
}
