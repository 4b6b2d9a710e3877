/*
 * Lets the user pick a zip file, reads it whole and sends its bytes with the command "EXECUTE" to
 * the server's "palio.portal" service over the session connection. The file chooser opens in the
 * folder of the last file picked through this action instance. Reading and sending run in a
 * monitored background process. Success and error messages are handed back to the GUI through
 * executeGUI_anyway.
 */
package solvitix.portal;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.CommonFrame;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;

import torn.gui.ExtendedAction;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.util.Property;

/**
 * Wysyla wybrany plik portalu (zip z elementami, np. pobrana poprawka) na
 * serwer, ktory wykonuje go na instancji sesji.
 */
public class UploadAndExecutePortalFileAction extends ExtendedAction {
	private final Session session;
	private final CommonFrame frame;
	/**
	 * Null until the first pick, so the first chooser opens in JFileChooser's default directory.
	 */
	private File directory;

	public UploadAndExecutePortalFileAction(Session session, CommonFrame frame) {
		super(Language.getText("portal.upload-and-execute"),
			new Property(Action.SHORT_DESCRIPTION, Language.getText("portal.upload-and-execute-description")));
		this.session = session;
		this.frame = frame;
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser(directory);
		chooser.setDialogTitle(Language.getText("portal.upload-and-execute"));
		chooser.setFileFilter(new FileNameExtensionFilter(Language.getText("portal.files"), "zip"));
		if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
			return;

		final File file = chooser.getSelectedFile();
		// Remembered as soon as a file is picked, even if the upload later fails.
		directory = file.getParentFile();

		new MonitoredBackgroundProcess("Portal file execution", false, frame, Language.getText("portal.please-wait")) {
			public void performProcess() {
				try {
					// The whole file is held in memory and sent as one byte array.
					byte[] content = Files.readAllBytes(file.toPath());
					Object result = CallCases.query(session.getConnection(), "palio.portal", new Object[] { "EXECUTE", content }).call();
					// The server can return an exception object instead of a reply; it is rethrown
					// so the catch below reports it.
					if (result instanceof Throwable)
						throw (Throwable) result;
					// Any reply other than the CONFIRMATION marker is treated as an error and
					// shown with the reply text.
					if (!CallParts.CONFIRMATION.equals(result))
						throw new OmeaException("Unexpected reply " + result);
					executeGUI_anyway(new Runnable() {
						public void run() {
							Messages.showInfoMessage(frame, Language.getText("portal.executed", file.getName()));
						}
					});
				} catch (Throwable ex) {
					// Catches both read failures and rethrown server errors, and shows the message
					// on the GUI thread.
					executeGUI_anyway(Messages.runnable_showErrorMessage(ex));
				}
			}
		}.start();
	}
}
