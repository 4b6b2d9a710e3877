package solvitix.project;

import palio.application.session.CommonsSession;
import palio.application.session.SessionSource;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.CallCases;
import torn.omea.net.Client;

/**
 * Sesja projektanta: jedno polaczenie z instancja jPALIO, jego srodowisko Omea i zalogowany uzytkownik.
 */
public class Session extends CommonsSession {
	private final Client connection;
	private final PalioEnvironment palio;
	private PalioUser user = null;

	public Session(SessionSource source, Client connection) {
		super(source);
		this.connection = connection;
		this.palio = new PalioEnvironment(this);
	}

	public PalioEnvironment palio() {
		return palio;
	}

	public Client getConnection() {
		return connection;
	}

	public PalioUser getUser() {
		return user;
	}

	/**
	 * Podlacza srodowisko do uslugi projektanta i pobiera zalogowanego uzytkownika
	 * (odmowa serwera konczy sie wyjatkiem z jego komunikatem).
	 */
	public void open() throws OmeaException {
		palio.connect(connection);
		Object reply = CallCases.query(connection, PalioEnvironment.SERVICE, new Object[] {"USER"}).call();
		if (reply instanceof OmeaException)
			throw (OmeaException) reply;
		if (reply instanceof Throwable)
			throw new OmeaException(((Throwable) reply).getMessage(), (Throwable) reply);
		user = (PalioUser) reply;
	}

	/** Powiadamia sluchaczy o rozpoczeciu sesji. */
	public void opened() {
		fireSessionOpened();
	}

	public boolean isConnected() {
		return palio.isConnected();
	}

	public void closeSession() {
		palio.disconnect();
		connection.shutdown();
		fireSessionClosed();
	}
}
