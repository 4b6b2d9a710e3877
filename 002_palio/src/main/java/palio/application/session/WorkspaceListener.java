package palio.application.session;

/**
 * WorkspaceManager calls these after its session list or active session has already changed.
 */
public interface WorkspaceListener
{
    /**
     * New session were added to the workspace
     */
    void sessionAdded( CommonsSession session );

    /**
     * Some session were removed from the workspace
     */
    void sessionRemoved( CommonsSession session );

    /**
     * There was changed active session
     */
	void activeSessionChanged(CommonsSession oldSession, CommonsSession newSession );
}
