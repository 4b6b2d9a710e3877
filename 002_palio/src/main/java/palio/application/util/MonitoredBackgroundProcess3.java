/*
 * Runs a background task with a Swing ProgressMonitor that also shows a changeable note line. The
 * monitor is created when run() starts, and the progress, note and maximum updates are posted to
 * the event thread. isCanceled() combines the base cancel state with the monitor's Cancel button.
 * It reads the button directly on the event thread and waits for that thread when called from a
 * worker. Calls that reach the monitor depend on run() having created it first.
 */
package palio.application.util;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import palio.application.log.CommonsLogger;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.omea.utils.BackgroundProcess;

/**
 * Implements monitored background process associated with a window
 * which shows progress or indeterminate activity of a background process
 * on the screen.  The application can set a note to be displayed in the dialog.
 * 
 * <p>This class uses {@link ProgressMonitor} Swing component for progress monitoring.</p>
 */
public abstract class MonitoredBackgroundProcess3 extends BackgroundProcess
{
	private final Component parent;
	private final String text;
	
	private final int min;
	private final int max;
	
	private ProgressMonitor monitor = null;
	
	protected MonitoredBackgroundProcess3(String title, Component parent, String text, int min, int max)
	{
		super(title);
		
		this.parent = parent;
		this.text = text;
		
		this.min = min;
		this.max = max;
		
		// Sets a global UIManager default, so this Cancel caption affects every option pane in the
		// application.
		UIManager.getDefaults().put("OptionPane.cancelButtonText",
			CommonsLanguage.getText("generics.cancel"));
	}
	
	public void run()
	{
		// The empty note, unlike null, makes ProgressMonitor reserve a note line, which lets
		// setProgressAndNote later show text.
		this.monitor = new ProgressMonitor(parent, text, "", min, max);
		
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
			// Closes the monitor on the event thread after success, cancellation or any other
			// exception.
			makeWindowHidden();
		}
	}
	
	private void makeWindowHidden()
	{
		SwingUtilities.invokeLater(
			Dynamic.runnable(new MethodInvocation(monitor, "close")));
	}
	
	public void setProgress(int newProgress)
	{
		// Posted to the event thread, with the value boxed for the reflective invocation.
		SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(monitor, "setProgress"),
			new Object[]{ new Integer(newProgress) }));
	}
	
	public void setProgressAndNote(final int current, final String note)
	{
		// Both values are applied in one event-thread task, so progress and note change together.
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					monitor.setProgress(current);
					monitor.setNote(note);
				}
			});
	}
	
	public void setMaximum(int newMax)
	{
		SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(monitor, "setMaximum"),
			new Object[]{ new Integer(newMax) }));
	}
	
	public void cancel()
	{
		// Besides the base cancel state, closes the monitor right away.
		super.cancel();
		makeWindowHidden();
	}
	
	public synchronized boolean isCanceled()
	{
		if (super.isCanceled())
			return true;
		
		// On the event thread the monitor is queried directly, since invokeAndWait may not be
		// called from that thread.
		if (SwingUtilities.isEventDispatchThread())
		{
			return monitor.isCanceled();
		}
		else
		{
			final boolean[] result = { false };
			
			try
			{
				// A worker thread blocks until the event thread reads the flag; on interruption or
				// failure the result stays false.
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						result[0] = monitor.isCanceled();
					}
				});
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			catch (InvocationTargetException ex)
			{
				CommonsLogger.getFeedbackLogger().log(Level.SEVERE, "Error", ex);
			}
			
			return result[0];
		}
	}
}
