/*
 * Keeps a process-wide static registry of open sessions and one active session, and notifies
 * WorkspaceListener objects of each addition, removal and change of active session. Sessions enter
 * through addSession, either directly or through registerOnFirstLogin, a SessionListener that adds
 * its session on its first start and then detaches itself. closeSession and closeAllSessions shut
 * a session down before dropping it from the registry.
 */
package palio.application.session;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Manages sessions available in the workspace and notifies
 * workspace listeners about changes.
 */
public class WorkspaceManager
{
	/**
	 * Must be added to a session's listeners before it fires sessionOpened; removing itself inside
	 * the callback relies on the snapshot iteration in CommonsSession, and the early removal keeps
	 * a later restart from registering the session twice.
	 */
	public final static SessionListener registerOnFirstLogin = new SessionListener()
		{
			public void sessionStarted( CommonsSession session )
			{
				session.removeSessionListener( this );
				addSession( session );
			}

			public void sessionFinished( CommonsSession session ) {}
			public void connectionEstablished( CommonsSession session ) {}
			public void connectionLost( CommonsSession session, Exception e ) {}
		};
	
	/**
	 * Independent of availableContexts: removing or closing a session leaves this reference
	 * unchanged.
	 */
	private static CommonsSession activeContext = null;

	private final static ArrayList<CommonsSession> availableContexts = new ArrayList<CommonsSession>( 2 );
	
    public static CommonsSession getActiveSession()
	{
		return activeContext;
	}
	
	public static void setActiveContext( CommonsSession activeContext )
	{
		// Compares by identity, so setting the same instance again fires nothing, while passing
		// null clears it and notifies listeners with a null new session.
		if ( WorkspaceManager.activeContext != activeContext )
		{
			CommonsSession previousContext = WorkspaceManager.activeContext;
			WorkspaceManager.activeContext = activeContext;
			fireActiveSessionChanged( previousContext, activeContext );
		}
	}
	
	public static int getAvailableContextCount()
	{
		return availableContexts.size(); 
	}
	
	public static void addSession( CommonsSession session )
	{
		// Duplicates are not rejected: adding the same session twice lists it twice, one
		// removeSession drops only the first occurrence, and listeners are told on every call.
		availableContexts.add( session );
		fireSessionAdded( session );
	}
	
	public static void removeSession( CommonsSession session )
	{
		availableContexts.remove( session );
		fireSessionRemoved( session );
	}
	
	// =========================================================================
	// Listeners
	// =========================================================================
	
	private final static LinkedList<WorkspaceListener> workspaceListeners = new LinkedList<WorkspaceListener>();
	
	public static void addWorkspaceListener( WorkspaceListener listener )
    {
        workspaceListeners.add( listener );
    }
	
	public static void removeWorkspaceListener( WorkspaceListener listener )
	{
	    workspaceListeners.remove( listener );
	}
	
	private static void fireSessionAdded( final CommonsSession session )
	{
		// Listeners run in registration order on the caller's thread and must not add or remove
		// workspace listeners from inside the callback, since the LinkedList iterator would then
		// throw ConcurrentModificationException.
		for ( WorkspaceListener listener : workspaceListeners )
		{
			listener.sessionAdded( session );
		}
	}
	
	private static void fireSessionRemoved( CommonsSession session )
	{
		for ( WorkspaceListener listener : workspaceListeners )
		{
			listener.sessionRemoved( session );
		}
	}
	
	private static void fireActiveSessionChanged( final CommonsSession oldSession, final CommonsSession newSession )
    {
		for ( WorkspaceListener listener : workspaceListeners )
		{
			listener.activeSessionChanged( oldSession, newSession );
		}
    }
	
	
	public static void closeSession( CommonsSession session )
	{
		// The session is shut down before removal, so sessionRemoved listeners receive an already
		// closed session.
		session.closeSession();
		removeSession( session );
	}
	
	public static boolean closeAllSessions()
	{
		// Always takes index 0 because removeSession shrinks the list, and the loop ends only when
		// the list is empty.
		while ( !availableContexts.isEmpty() )
		{
			CommonsSession session = availableContexts.get( 0 );
			session.closeSession();
			removeSession( session );
		}
		return true;
	}

	public static CommonsSession getDefaultProject()
	{
		// Returns the single session only when exactly one is open; with zero, two or more
		// sessions it returns null.
		if ( availableContexts.size() == 1 )
		{
			return availableContexts.get( 0 );
		}
		return null;
	}
}
