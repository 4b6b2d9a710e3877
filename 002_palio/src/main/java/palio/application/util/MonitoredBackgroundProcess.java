/*
 * Runs a background task with a WaitDialog that appears only if the task lasts past a delay. run()
 * starts the delay timer on the event thread and then runs performProcess on the calling thread.
 * If the timer fires first, showDialog creates the dialog, whose stop button calls cancel(). When
 * the task ends or is cancelled, makeWindowHidden stops the timer and disposes any dialog.
 * windowHolder is shared by both sides: it ends up holding a sentinel that stops a late timer from
 * opening the dialog.
 */
package palio.application.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.omea.utils.BackgroundProcess;
import torn.stdframe.WaitDialog;
import torn.util.Timeout;

/**
 * Implements monitored background process associated with a window
 * which shows progress or indeterminate activity of a background process
 * on the screen.
 * 
 * <p>This class uses {@link WaitDialog} component for progress monitoring.</p>
 */
public abstract class MonitoredBackgroundProcess extends BackgroundProcess
{
	private final boolean modal;
	private final Component parent;
	private final String text;
	
	private final Timeout waitDialogShow;
	
	/**
	 * Sentinel marking that the process has finished or been cancelled, so no wait dialog may be
	 * created any more.
	 */
	private static final Object DO_NOT_CREATE_WINDOW = new Object();
	/**
	 * Holds null before the dialog is shown, the WaitDialog while it is shown, then
	 * DO_NOT_CREATE_WINDOW; it also serves as the lock between the showing and hiding tasks.
	 */
	private final Object[] windowHolder = { null };

	protected MonitoredBackgroundProcess(String title, boolean modal, Component parent, String text)
	{
		this(title, modal, parent, text, 1000);
	}
	
	protected MonitoredBackgroundProcess(String title, boolean modal, Component parent, String text, int timeout)
	{
		super(title);
		
		this.modal = modal;
		this.parent = parent;
		this.text = text;
		// The timer runs showDialog() after the given delay; the shorter constructor passes 1000.
		this.waitDialogShow = new Timeout(timeout, showDialog());
	}
	
	public void run()
	{
		// The timer is started on the event thread, since its task creates Swing components.
		SwingUtilities.invokeLater(
			Dynamic.runnable(new MethodInvocation(waitDialogShow, "start")));
		
		try
		{
			performProcess();
		}
		catch (CanceledException ex)
		{
			// cancellation simply ends the process
		}
		finally
		{
			// Runs on normal completion, on cancellation and on any other exception, so the timer
			// is always stopped and any dialog removed.
			makeWindowHidden();
		}
	}
	
	private void makeWindowHidden()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Stopping the timer first keeps a pending show from firing after the hide.
				waitDialogShow.stop();

				synchronized (windowHolder)
				{
					if (windowHolder[0] instanceof Window)
					{
						((Window)windowHolder[0]).setVisible(false);
						((Window)windowHolder[0]).dispose();
					}
					// After this point showDialog returns early, and a second hide, e.g. from
					// cancel followed by run's finally, finds no window and disposes nothing.
					windowHolder[0] = DO_NOT_CREATE_WINDOW;
				}
			}
		});
	}

	private Runnable showDialog()
	{
		return new Runnable()
		{
			public void run()
			{
				synchronized (windowHolder)
				{
					if (windowHolder[0] == DO_NOT_CREATE_WINDOW)
					{
						// operation already completed, do nothing
						return;
					}
					else
					{
						// Checks that the dialog is created at most once per process.
						assert windowHolder[0] == null;
					}
					
					String title = CommonsLanguage.getText("please-wait.generic-operation");
					String buttonText = CommonsLanguage.getText("generics.cancel");
					
					final WaitDialog waitDialog;
							
					// The dialog's owner is the parent's Frame or Dialog; with no parent, or a
					// parent not in such a window, it has no owner.
					Window window = parent != null ? SwingUtilities.windowForComponent(parent) : null;
					
					if (window instanceof Frame)
					{
						waitDialog =
							new WaitDialog((Frame)window, title, modal, text, buttonText);
					}
					else if (window instanceof Dialog)
					{
						waitDialog =
							new WaitDialog((Dialog)window, title, modal, text, buttonText);
					}
					else
					{
						waitDialog =
							new WaitDialog((Frame)null, title, modal, text, buttonText);
					}
					
					waitDialog.pack();
					
					if (parent != null)
						GUIUtils.centerOn(waitDialog, parent);
					else
						GUIUtils.centerOnScreen(waitDialog);
					
					// The dialog's stop button calls this object's cancel() reflectively.
					waitDialog.setStopAction(Dynamic.runnable(
						new MethodInvocation(MonitoredBackgroundProcess.this, "cancel")));
					windowHolder[0] = waitDialog;
					
					waitDialog.setVisible(true);
				}
			}
		};
	}

	public void cancel()
	{
		// Sets the cancelled state of the base class and also removes the wait dialog at once
		// rather than waiting for run to finish.
		super.cancel();
		makeWindowHidden();
	}
}
