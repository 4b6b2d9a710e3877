package palio.application.session;

/**
 * Describes important events in the Session lifecycle.
 */
public interface SessionListener
{
	/**
	 * Called when the session starts.
	 * 
	 * @param session
	 */
	void sessionStarted( CommonsSession session );

	/**
	 * Called when the session is finished and no further action
	 * in this session will be undertaken.
	 * 
	 * @param session
	 */
	void sessionFinished( CommonsSession session );

	/**
	 * Called when the connection to the server is established.
	 * 
	 * @param session
	 */
	void connectionEstablished( CommonsSession session );

	/**
	 * Called when the connection to the server is lost.
	 * 
	 * @param session
	 */
	void connectionLost( CommonsSession session, Exception e );
}
