/*
 * Lazily builds and holds the data-access stack for one session: a ConnectableContext, wrapped by
 * an ObjectCacheContext and then a QueryOptimalizationContext, with a shared BOLikeContext and
 * per-pool set models on top. connect hands that connector an OmeaServiceClient built from the
 * given Client, the service name and the metadata. Contexts may be created before connecting,
 * because every layer sits on the same connector instance.
 */
package palio.application.session;

import java.util.HashMap;

import palio.application.util.BOLikeContext;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.cache.QueryOptimalizationContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.net.Client;

public class OmeaEnvironment<SESSION extends CommonsSession>
{
    private final String omeaService;
	private final ContextMetaData metadata;
    
	protected final SESSION session;
	
	/**
	 * Created on first need by getConnector and shared by connect, disconnect and the context
	 * chain, so all layers talk through one connector.
	 */
	private ConnectableContext connector = null;
	private QueryOptimalizationContext serverContext = null;
	private BOLikeContext localContext = null;
	private final HashMap<String,OmeaObjectSetModel> objectModels = new HashMap<String, OmeaObjectSetModel>();
	
    public SESSION getSession() {
        return session;
    }

    public OmeaEnvironment( ContextMetaData metadata, String omeaService, SESSION session )
	{
        this.omeaService = omeaService;
		this.metadata = metadata;
        this.session = session;
    }
	
	/**
	 * The Client argument is the network session, separate from the SESSION field; connecting
	 * before or after context() reuses the same connector.
	 */
	public void connect( Client session )
	{
		getConnector().connect( new OmeaServiceClient( session, omeaService, metadata ) );
	}
	
	public void disconnect()
	{
		// Before any connect or context call no connector exists, so there is nothing to
		// disconnect.
		if ( connector != null )
		{
			connector.disconnect();
		}
	}
	
	public ContextMetaData getMetaData()
	{
		return metadata;
	}

	private ConnectableContext getConnector()
	{
		if ( connector == null )
		{
			connector = new ConnectableContext( metadata );
		}
		return connector;
	}
	
	public OmeaContext context()
	{
		if ( serverContext == null )
		{
			serverContext = new QueryOptimalizationContext( new ObjectCacheContext( getConnector() ) );
		}
		return serverContext;
	}
    
    public BOLikeContext sharedLocalContext() {
        if ( localContext == null ) {
            localContext = new BOLikeContext( context() );
        }
        return localContext;
    }
    
    public boolean isConnected()
	{
		// False until a connector exists and reports itself connected; unlike getConnector, this
		// check never creates one.
		return connector != null && connector.isConnected();
	}
	
	public OmeaPool pool( String poolName )
	{
		return metadata.getPool( poolName );
	}
	
	public OmeaObjectSetModel all( String poolName )
	{
		// Models are cached per pool name, so repeated calls return the same instance; a null
		// poolName fails on the equals call below.
		OmeaObjectSetModel model = objectModels.get( poolName );
		if ( model == null )
		{
			// The "types" pool differs from every other pool only in the last SimpleSetModel
			// argument, true instead of false.
			if ( poolName.equals( "types" ) )
			{
				model = new SimpleSetModel( context(), Queries.all( pool( poolName ) ), 0, true, true) ;
			}
			else
			{
				model = new SimpleSetModel( context(), Queries.all( pool( poolName ) ), 0, true, false) ;
			}
			objectModels.put( poolName, model );
		}
		return model;
	}
}
