package palio.application.session;

import java.awt.EventQueue;
import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import torn.gui.customize.MessageDialogStyle;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Client;
import torn.stdframe.LoginDialog;
import torn.util.process.ProcessMonitor;

/**
 * <p>
 * This class manages process of creating new session. Login data
 * can be either set for an automatic logon or entered using login
 * dialog. If the login monitor is used, the session is initialized
 * under a {@link torn.util.process.ProcessMonitor}.
 * </p>
 */
public abstract class LoginProcess
{
	private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");

	
	private final boolean openLoginDialog; 
	private final boolean useLoginMonitor;
	private final Runnable runWhenDone;

    private String autoLogon_login;
    private String autoLogon_password;
	
	private Client session;
	
	/**
	 * Creates new LoginProcess. The <i>runWhenDone</i> runnable is run
	 * when the login dialog is cancelled.
	 */
	public LoginProcess( boolean openLoginDialog, boolean useLoginMonitor, Runnable runWhenDone )
	{
		this.openLoginDialog = openLoginDialog;
		this.useLoginMonitor = useLoginMonitor;
		this.runWhenDone = runWhenDone;
	}

	/**
	 * Attempts the pending automatic logon first, otherwise opens the login dialog
	 * on the AWT event dispatch thread.
	 */
	private void showLoginDialog()
	{
        // The pending auto-logon is used only once. Both fields are cleared before the attempt, so
        // a failed attempt falls back to the dialog and a later reopen does not retry the same
        // data.
        if ( autoLogon_login != null ) {
            String login = autoLogon_login;
            autoLogon_login = null;
            String password = autoLogon_password;
            autoLogon_password = null;
            
            // With the login monitor, login returns true at once, so the dialog is skipped here. A
            // failed monitored attempt reopens it from the completion runnable instead.
            if ( login( login, password ) ) return;
        }
            
		// The dialog is shown on the event dispatch thread, and invokeAndWait blocks the caller
		// until show returns. Any exception from invokeAndWait is swallowed.
		if ( EventQueue.isDispatchThread() )
		{
			getLoginDialog().show();
		}
		else
		{
			try { SwingUtilities.invokeAndWait( new Runnable() 
				{
					public void run() { getLoginDialog().show(); } 
				});
			}
			catch ( Exception e ) {}
		}
	}
	
	public void start()
	{
		// Without the dialog flag start does nothing, and attemptAutoLogon is refused too.
		if ( openLoginDialog )
		{
			showLoginDialog();
		}
	}
	
	private void done()
	{
		if ( runWhenDone != null )
		{
			runWhenDone.run();
		}
	}
	
	/**
	 * Tries to login to the server with specified login data. When the login
	 * monitor is used the attempt runs in the background and <i>true</i> is
	 * returned immediately.
	 * 
	 * @return <i>true</i> if the login succeeded or was started in the background,
	 * <i>false</i> otherwise
	 */
	private boolean login( String loginName, String password )
	{
		if ( useLoginMonitor ) 
		{
			monitoredLogin( loginName, password );
			return true;
		}
		return implicitLogin( loginName, password );
	}
	
	private void monitoredLogin( final String loginName, final String password )
	{
		// Single-element arrays let the anonymous runnables write results that plain final locals
		// could not hold.
		final ProcessMonitor[] monitors = new ProcessMonitor[] {null};
		
		// This results are filled by "while doing" process
		final boolean[] success = new boolean[] {false};
		final Exception[] error = new Exception[] {null};
		
		final Client session = createSession( loginName, password );
		
		// "while doing" process
		Runnable loginProc = 
			new Runnable()
			{
				public void run()
				{
					// Only checked exceptions are kept for the error message. A runtime exception
					// leaves success false and error null.
					try 
					{
						initializeSession( session );
						success[0] = true;
					}
					catch ( RuntimeException e ) { throw e; }
					catch ( Exception e ) { error[0] = e; }
				}
			};

		// "then doing" process
		Runnable runWhenDone = 
			new Runnable()
			{
				public void run()
				{
					if ( success[0] )
					{
						// The session is stored only on success. A failed session is shut down.
						LoginProcess.this.session = session;
					}
					else 
					{
						session.shutdown();
						if ( error[0] != null )
						{
							showErrorMessage( error[0] );
						}
					}
                    
					loginAttemptFinished();
                    
					// Login dialog is popped up if login failed and dialog should be shown
                    if ( !success[0] && openLoginDialog ) {
						showLoginDialog();
                    }
				}
			};
		
		monitors[0] = createLoginMonitor( loginProc );
		monitors[0].runWhenMonitoringDone( runWhenDone );
		monitors[0].start();
		
        // Here loginAttemptStarted comes after the monitor has started. In implicitLogin it comes
        // before the session is created.
        loginAttemptStarted();
	}

	private boolean implicitLogin( final String loginName, final String password )
	{
		loginAttemptStarted();

        Client session = createSession( loginName, password );
		try
		{
			initializeSession( session );
			this.session = session;
			return true;
		}
		catch ( RuntimeException e )
		{
			// A runtime exception propagates without shutting the session down or showing a
			// message.
			throw e;
		}
		catch ( Exception e )
		{
			session.shutdown();
			showErrorMessage( e );
			return false;
		}
		finally
		{
			// Runs on every path, including a rethrown runtime exception.
			loginAttemptFinished();
		}
	}
	
	// =========================================================================
	// Login dialog specifics:
	// =========================================================================
	
	/** Null is allowed at the start */
	private LoginDialog _loginDialog;
	
	private String loginDialogTitle = bundle.getString("loginDialog.title");
	
	private Image loginDialogIcon = null;
	
	private boolean cancelLoginEnabled = true;
	
	public LoginDialog getLoginDialog()
	{
		// The dialog is created once and reused. Title, icon or cancel settings changed after that
		// do not reach it.
		if ( _loginDialog == null )
		{
		    LoginDialog dialog = createLoginDialog();
			dialog.setDelegate( new LoginDialog.Delegate()
				{
					public boolean login( LoginDialog dialog, String login, String password )
					{
						// With the login monitor this is true before the attempt has finished.
						return LoginProcess.this.login( login, password );
					}

					public void cancel( LoginDialog dialog )
					{
						// Cancelling is the only path that runs runWhenDone.
						dialog.dispose();
						LoginProcess.this.done();
					}
				});
			_loginDialog = dialog;
		}
		return _loginDialog;
	}

	/*
	 * Can be overriden to create another dialog 
     */
	protected LoginDialog createLoginDialog() 
	{
		return new LoginDialog( loginDialogTitle, loginDialogIcon, cancelLoginEnabled );
	}
	
	public void setLoginDialogTitle( String loginDialogTitle )
	{
		this.loginDialogTitle = loginDialogTitle;
	}
	
	public String getLoginDialogTitle()
	{
		return loginDialogTitle;
	}
	
	public void setLoginDialogIcon( Image loginDialogIcon )
	{
		this.loginDialogIcon = loginDialogIcon;
	}
	
	public void setCancelLoginEnabled( boolean enabled )
	{
		this.cancelLoginEnabled = enabled;
	}
	
	// ========================================================================
	//	Running environment hooking 
	// ========================================================================
	
	/**
	 * Called before attempting to login. Can be use ie. for locking the
	 * login dialog to prevent double login from one dialog.
	 */
	protected void loginAttemptStarted()
	{		
	}
	
	/**
	 * Called after login attempt is finished 
	 */
	protected void loginAttemptFinished()
	{		
	}

	/**
	 * Implemented in the derived class creates and returns new 
	 * session object for specified login data.
	 * 
	 * @param loginName login name
	 * @param password password
	 * @return new session object for specified login data
	 */
	protected abstract Client createSession( String loginName, String password );
	
	/**
	 * This method is run in the monitor's process if the monitored
	 * initialization process is used, otherwise it is run directly
	 * by the login attempt.
	 * 
	 * @param session An instance of session created by {@link #createSession(String, String)}
	 * @throws OmeaException if session initialization fails
	 */
	protected abstract void initializeSession( Client session ) throws OmeaException;
	
	protected void showErrorMessage( Exception e )
	{
		// _loginDialog is still null when an auto-logon fails before any dialog was created.
		MessageDialogStyle.getGlobalInstance().showErrorMessage( _loginDialog, e.getMessage() );
	}

	protected ProcessMonitor createLoginMonitor( Runnable attemptToLogin )
	{
		ProcessMonitor monitor = new ProcessMonitor( 1000, attemptToLogin );
		monitor.setWaitDialogTitle( bundle.getString( "loginWaitDialog.title" ) );
		monitor.setWaitDialogText( bundle.getString( "loginWaitDialog.text" ) );
		// The wait dialog is parented to the login dialog only once that dialog exists.
		if ( _loginDialog != null ) 
			monitor.setWaitDialogParent( _loginDialog.getContentPane() );
		return monitor;
	}
	
	// =========================================================================
	// Getting results
	// =========================================================================
	
	public Client getSession()
	{
		return session;
	}

    public void attemptAutoLogon( String login, String password )
    {
        // Auto-logon data is consumed only by showLoginDialog, which is reached only when the
        // dialog flag is set. A null login would read as "no pending auto-logon", so null values
        // are rejected.
        if ( !openLoginDialog ) throw new RuntimeException( "Cannot use attemptAutoLogon on this LoginProcess" );
        
        if ( login == null || password == null ) throw new IllegalArgumentException();

        this.autoLogon_login = login;
        this.autoLogon_password = password;
    }
}
