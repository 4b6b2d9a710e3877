/*
 * Saves the content of the selected object to a file the user chooses. Subclasses supply a default
 * file name and a request array, and this class sends the request to the given service and writes
 * the reply. The action is enabled only while the selector holds an object id, it asks before
 * overwriting an existing file, and the server call and the write run in a monitored background
 * process. The last directory is static and shared by every download action.
 */
package solvitix.util;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import solvitix.project.Session;

import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;

import torn.gui.ExtendedAction;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.CallCases;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Zapisuje do pliku tresc zaznaczonego obiektu pobrana z uslugi serwera
 * (odpowiedz: tablica bajtow albo wyjatek).
 */
public abstract class DownloadFileAction extends ExtendedAction implements SelectedObjectListener {
	/**
	 * Static, so any download action opens in the folder where the most recent download was saved.
	 */
	private static File lastDirectory = null;

	private final Selector selector;
	private final Session session;
	private final String service;

	public DownloadFileAction(Selector selector, String type, Session session, String service) {
		// Each label uses a type-specific key such as "<type>.download" when the bundle has it,
		// otherwise the generic key such as "download.title".
		super(text(type, "download", "download.title"),
			new Property("ShortDescription", text(type, "download-description", "download.description")),
			new Property("MenuItemIcon", ResourceManager.getIcon("small/save.gif")),
			new Property("SmallIcon", ResourceManager.getIcon("small/save.gif")));
		this.selector = selector;
		this.session = session;
		this.service = service;
		selector.addObjectSelectionListener(this);
		// Sets the enabled state for whatever is already selected when the action is built.
		selectedObjectChanged(null, selector.getSelectedItem());
	}

	private static String text(String type, String suffix, String generic) {
		return Language.getText(Language.hasText(type + '.' + suffix) ? type + '.' + suffix : generic);
	}

	/**
	 * A failure here is shown as an error, and the download stops before the file chooser opens.
	 */
	protected abstract String getDefaultName(OmeaObjectId object) throws OmeaException;

	/**
	 * The result must be an Object[], because it is cast to one and passed as the call's
	 * arguments.
	 */
	protected abstract Object createDownloadRequest(OmeaObjectId object);

	public void selectedObjectChanged(Object previous, Object next) {
		// A null selection, or a selection that is not an object id, disables the action.
		setEnabled(next instanceof OmeaObjectId);
	}

	public void actionPerformed(ActionEvent e) {
		Object item = selector.getSelectedItem();
		// The selection is checked again, so a non-id item does nothing even if the action was
		// triggered.
		if (!(item instanceof OmeaObjectId))
			return;
		final OmeaObjectId id = (OmeaObjectId) item;
		JFileChooser chooser = new JFileChooser(lastDirectory);
		try {
			// Proposes the default name in the last folder; while lastDirectory is null, the name
			// alone is used.
			chooser.setSelectedFile(new File(lastDirectory, getDefaultName(id)));
		} catch (OmeaException ex) {
			Messages.showErrorMessage(ex);
			return;
		}
		if (chooser.showSaveDialog(selector.getPane()) != JFileChooser.APPROVE_OPTION)
			return;
		final File file = chooser.getSelectedFile();
		// Stored before the overwrite prompt, so declining the prompt still keeps the folder for
		// next time.
		lastDirectory = file.getParentFile();
		if (file.exists() && !Messages.confirm(selector.getPane(), Language.getText("download.overwrite", file.getPath())))
			return;
		final Object request = createDownloadRequest(id);

		new MonitoredBackgroundProcess("Download process", false, selector.getPane(), Language.getText("download.please-wait")) {
			public void performProcess() {
				try {
					Object reply = CallCases.query(session.getConnection(), service, (Object[]) request).call();
					// A returned Throwable is wrapped with its own message so the catch below
					// reports it like any other error.
					if (reply instanceof Throwable)
						throw new OmeaException(((Throwable) reply).getMessage(), (Throwable) reply);
					// The reply bytes replace any existing content of the file.
					Files.write(file.toPath(), (byte[]) reply);
				} catch (final OmeaException | IOException ex) {
					executeGUI_anyway(Messages.runnable_showErrorMessage(ex));
				}
			}
		}.start();
	}
}
