/*
 * Session source holding fixed connection settings (login, password, host, port, instance) and
 * rendering them as a display name.
 */
package palio.application.session;

/**
 * Reprezentuje standardowe źródło danych sesji. Źródło to 
 * zawiera takie informacje jak: login, hasło, host, port i instancja.
 */

public  class DefaultSessionSource extends SessionSource
{
	private String login;

	private String password;
	
	private String host;

	private int port;
	
	private String instance;
	
	
	public DefaultSessionSource( String login, String password, String host, int port, String instance )
	{
		this.login = login;
		this.password = password;
		this.host = host;
		this.port = port;
		this.instance = instance;
	}
	
	public String getName()
	{
		StringBuffer buff = new StringBuffer(64);
		// The login prefix is added only when non-empty, so login "adm", host "srv", port 1521 and
		// instance "db" give "adm@srv:1521/db", and a null or empty login gives "srv:1521/db"; a
		// null host or instance appears as the text null.
		if ( login != null && login.length() > 0 ) buff.append( login ).append( '@' );
		buff.append( host ).append( ':' ).append( port ).append( '/' ).append( instance ); 
		return buff.toString();
	}

	public String getInstance()
	{
		return instance;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getDefaultLogin()
	{
		return login;
	}

	public String getDefaultPassword()
	{
		return password;
	}
}
