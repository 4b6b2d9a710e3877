/*
 * Base for a session tied to a SessionSource, which subclasses complete with connection state and
 * shutdown, and which broadcasts lifecycle events to registered SessionListener objects.
 * Subclasses call the protected fire methods at each transition. Each fire method calls the
 * matching callback on every listener registered when its loop began, in registration order.
 */
package palio.application.session;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CommonsSession
{
	protected SessionSource source;
	
	protected CommonsSession(SessionSource source)
	{
		this.source = source;
	}
	
	public SessionSource getSource()
	{
		return source;
	}
	
	/**
	 * @return Name of the session
	 */
	public String getName()
	{
		// Delegates to the source, so the name follows the source's current fields; a null source
		// makes this throw.
		return source.getName();
	}

	/**
	 * @return true if the session is connected to the server
	 */
	public abstract boolean isConnected();

	/**
	 * Forces the session to be closed down.
	 */
	public abstract void closeSession();

	// ==================================================================
	// Listeners
	// ==================================================================

	private List listeners = new CopyOnWriteArrayList();

	protected void fireSessionOpened()
	{
		// Iterates a copy-on-write snapshot, so a listener may remove itself inside its callback,
		// as WorkspaceManager.registerOnFirstLogin does, without a
		// ConcurrentModificationException; listeners added during the loop are called only from
		// the next event on.
		for ( Iterator listenerIter = listeners.iterator(); listenerIter.hasNext(); )
		{
			((SessionListener) listenerIter.next()).sessionStarted( this );
		}
	}

	protected void fireSessionClosed()
	{
		for ( Iterator listenerIter = listeners.iterator(); listenerIter.hasNext(); )
		{
			((SessionListener) listenerIter.next()).sessionFinished( this );
		}
	}

	protected void fireConnectionEstablished()
	{
		for ( Iterator listenerIter = listeners.iterator(); listenerIter.hasNext(); )
		{
			((SessionListener) listenerIter.next()).connectionEstablished( this );
		}
	}
	
	protected void fireConnectionLost( Exception e )
	{
		for ( Iterator listenerIter = listeners.iterator(); listenerIter.hasNext(); )
		{
			((SessionListener) listenerIter.next()).connectionLost( this, e );
		}
	}

	public void addSessionListener( SessionListener listener )
	{
		listeners.add( listener );
	}
	
	public void removeSessionListener( SessionListener listener )
	{
		listeners.remove( listener );
	}
}
