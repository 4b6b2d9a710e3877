/*
 * Starts the designer from a command-line address, builds the main window, and runs the login flow
 * that turns typed credentials into a registered session. main parses the address into a
 * DefaultSessionSource kept in a static field, prepares the home directory, locale, logging and
 * GUI on the event thread, then hands the source to a DesignerLogin. For each attempt
 * DesignerLogin creates a DesignerClient whose source carries the typed login and password, opens
 * a Session on it, and registers that session with WorkspaceManager on the event thread.
 * newConnection and exit are the entry points used by the application menu.
 */
package solvitix;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import solvitix.main.MainFrame;
import solvitix.main.ModuleManager;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.CommonUIManager;
import palio.application.log.CommonsLogger;
import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.LoginProcess;
import palio.application.session.WorkspaceManager;
import palio.application.util.LocaleSelection;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.Client;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.stdframe.LoginDialog;
import torn.util.ResourceManager;

/**
 * Start projektanta: <code>Application [login@]host[:port]/instancja [haslo]</code>.
 */
public class Application {
	public static final int DEFAULT_PORT = 5465;

	/** Serwer podany w wierszu polecen. */
	private static DefaultSessionSource server = null;

	public static void main(String[] args) throws Exception {
		// Only one or two arguments are accepted; any other count, or an address that parseServer
		// rejects, leaves server null and ends the process with status 2 after the usage line.
		server = args.length == 1 || args.length == 2 ? parseServer(args[0]) : null;
		if (server == null) {
			System.err.println("Usage: solvitix.Application [login@]host[:port]/instance [password]");
			System.exit(2);
		}

		Home.setApplicationTitle("Solvitix");
		String home = System.getProperty("solvitix.home");
		// The solvitix.home system property overrides the default home directory, which is
		// .solvitix under the user's home.
		Home.setHomeDirectory(home != null ? new File(home) : new File(System.getProperty("user.home"), ".solvitix"));
		LocaleSelection.selectLocaleAtStartup();
		CommonsLogger.initialize();
		CommonUIManager.initGUI();
		// invokeAndWait blocks until the frame handler, the modules and the empty frame exist, so
		// login starts only after the window is there.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MainFrame.installFrameHandler();
				// moduly rejestruja sie jako sluchacze obszaru roboczego: przed pierwsza sesja, nie w trakcie jej zdarzen
				ModuleManager.getAllModules();
				MainFrame.startEmptyFrame();
			}
		});

		DesignerLogin login = new DesignerLogin(server);
		// Automatic logon is tried only when the address carried a login and a second argument
		// gave the password; start() is called in both cases.
		if (server.getDefaultLogin() != null && args.length == 2)
			login.attemptAutoLogon(server.getDefaultLogin(), args[1]);
		login.start();
	}

	/** Adres w postaci [login@]host[:port]/instancja (port domyslnie 5465); null, gdy niepoprawny. */
	static DefaultSessionSource parseServer(String url) {
		// The slash is searched for after the '@', so a slash in the login part is not taken as
		// the instance separator. Example: "admin@db:6000/main" gives indexUser 5, login "admin"
		// and host "db:6000", then port 6000, host "db" and instance "main"; without '@',
		// indexUser is -1 and the host starts at index 0.
		int indexUser = url.indexOf('@');
		int indexTarget = url.indexOf('/', indexUser + 1);
		// A missing slash, or one at the very end as in "db/", means there is no instance name, so
		// the address is rejected.
		if (indexTarget < 0 || indexTarget == url.length() - 1)
			return null;
		// A leading '@' at index 0 gives a null login, the same as no '@' at all.
		String login = indexUser > 0 ? url.substring(0, indexUser) : null;
		String host = url.substring(indexUser + 1, indexTarget);
		int port = DEFAULT_PORT;
		int indexPort = host.indexOf(':');
		// A non-numeric port after ':' rejects the whole address rather than falling back to 5465;
		// an empty host, as in ":6000/main", is rejected below.
		if (indexPort > -1) {
			try {
				port = Integer.parseInt(host.substring(indexPort + 1));
			} catch (NumberFormatException ex) {
				return null;
			}
			host = host.substring(0, indexPort);
		}
		if (host.length() == 0)
			return null;
		return new DefaultSessionSource(login, null, host, port, url.substring(indexTarget + 1));
	}

	/**
	 * Otwiera okno logowania do nowej sesji: na serwer aktywnej sesji albo, gdy jej brak, na serwer z wiersza polecen.
	 */
	public static void newConnection() {
		// The active session's source supplies the server and any default login for the dialog;
		// with no active session, or a source of another kind, the command-line address is used.
		CommonsSession active = WorkspaceManager.getActiveSession();
		new DesignerLogin(active != null && active.getSource() instanceof DefaultSessionSource
				? (DefaultSessionSource) active.getSource() : server).start();
	}

	/** Zapisuje ustawienia, zamyka wszystkie sesje i konczy aplikacje. */
	public static void exit() {
		// Settings are saved before the sessions close, and the process ends with status 0.
		Home.saveAll();
		WorkspaceManager.closeAllSessions();
		System.exit(0);
	}

	/** Klient polaczenia pamietajacy opis sesji, dla ktorej powstal. */
	private static final class DesignerClient extends DefaultClient {
		private final DefaultSessionSource source;

		DesignerClient(final DefaultSessionSource source) {
			// Each client connects to the source's host and port; on authorization it sends the
			// instance name with the source's login and password, which createSession fills from
			// the dialog. Both subscription callbacks do nothing.
			super(source.getHost(), source.getPort(), 1, new GenericClient.Delegate() {
				public void subscriptionStarted() {}

				public void subscriptionFailed(OmeaException ex) {}

				public void authorization(Call call) throws OmeaException {
					call.say(new Object[] {source.getInstance(), source.getDefaultLogin(), source.getDefaultPassword()});
				}
			}, new DefaultTimeouts());
			this.source = source;
		}
	}

	/** Logowanie do serwera: okno logowania (z podpowiedzianym loginem), proba w tle, rejestracja sesji. */
	private static final class DesignerLogin extends LoginProcess {
		private final DefaultSessionSource server;
		private LoginDialog dialog = null;

		DesignerLogin(DefaultSessionSource server) {
			super(true, true, new Runnable() {
				public void run() {
					// zamkniete okno logowania bez zadnej sesji konczy aplikacje
					if (WorkspaceManager.getAvailableContextCount() == 0)
						exit();
				}
			});
			this.server = server;
			// The title is built from the target as host:port/instance, for example db:6000/main.
			setLoginDialogTitle(Language.getText("app.login-title", server.getHost() + ':' + server.getPort() + '/' + server.getInstance()));
			setLoginDialogIcon(ResourceManager.getIcon("icon/designer16x16.gif").getImage());
		}

		protected LoginDialog createLoginDialog() {
			// The dialog is kept in a field so that loginAttemptFinished can dispose of it after a
			// successful attempt.
			dialog = super.createLoginDialog();
			final JTextField[] fields = new JTextField[2];
			findFields(dialog.getContentPane(), fields);
			// The login is prefilled only when there is a default login and both fields were
			// found; after that, focus moves to the password field each time the window is
			// activated.
			if (server.getDefaultLogin() != null && fields[0] != null && fields[1] != null) {
				fields[0].setText(server.getDefaultLogin());
				dialog.addWindowListener(new WindowAdapter() {
					public void windowActivated(WindowEvent e) {
						fields[1].requestFocusInWindow();
					}
				});
			}
			return dialog;
		}

		/** Pola okna logowania: [0] login, [1] haslo. */
		private static void findFields(Container container, JTextField[] fields) {
			for (Component child : container.getComponents()) {
				// JPasswordField extends JTextField, so it has to be tested first or the password
				// field would be taken as the login field. The search is depth-first and keeps the
				// first match of each kind.
				if (child instanceof JPasswordField) {
					if (fields[1] == null)
						fields[1] = (JTextField) child;
				} else if (child instanceof JTextField) {
					if (fields[0] == null)
						fields[0] = (JTextField) child;
				} else if (child instanceof Container) {
					findFields((Container) child, fields);
				}
			}
		}

		protected Client createSession(String login, String password) {
			// Each attempt gets a fresh source carrying the typed login and password, which
			// DesignerClient sends on authorization.
			return new DesignerClient(new DefaultSessionSource(login, password, server.getHost(), server.getPort(), server.getInstance()));
		}

		protected void initializeSession(Client client) throws OmeaException {
			final Session session = new Session(((DesignerClient) client).source, client);
			// The session is opened on the calling thread; only the listener registration, the
			// opened notification and the activation run on the event thread.
			session.open();
			Runnable register = new Runnable() {
				public void run() {
					session.addSessionListener(WorkspaceManager.registerOnFirstLogin);
					session.opened();
					WorkspaceManager.setActiveContext(session);
				}
			};
			// Called on the event thread, invokeAndWait would throw an Error, so there the
			// runnable is run directly.
			if (EventQueue.isDispatchThread()) {
				register.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(register);
				} catch (InterruptedException ex) {
					// The interrupt flag is restored before the interruption is reported as an
					// OmeaException.
					Thread.currentThread().interrupt();
					throw new OmeaException(ex);
				} catch (InvocationTargetException ex) {
					// The exception thrown inside the runnable is wrapped, not the
					// InvocationTargetException around it.
					throw new OmeaException(ex.getCause());
				}
			}
		}

		protected void loginAttemptFinished() {
			// The dialog is closed only when an attempt produced a session; after a failed attempt
			// it stays open.
			if (getSession() != null && dialog != null)
				dialog.dispose();
		}
	}
}
