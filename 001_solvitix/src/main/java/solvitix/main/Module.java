package solvitix.main;

import java.awt.Component;
import java.awt.Container;

import solvitix.project.Session;

import palio.application.gui.CommonFrame;
import palio.application.gui.Swing;

/**
 * Modul aplikacji: jeden na sesje, tworzony przez ModuleManager (konstruktor
 * publiczny z parametrem Session), pokazywany w glownym oknie sesji.
 */
public abstract class Module {
	protected final Session session;

	private final String id;
	private final String title;

	private Component contentPane;

	protected Module(Session session, String id, String title) {
		this.session = session;
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Panel modulu (pasek narzedzi nad zawartoscia), tworzony przy pierwszym
	 * otwarciu i odtad ten sam.
	 */
	public Component getContentPane() {
		if (contentPane == null)
			contentPane = Swing.borderVertical(0, createToolBar(), createContentPane(), null);
		return contentPane;
	}

	public abstract Container createContentPane();

	public Component createToolBar() {
		return null;
	}

	/**
	 * Menu modulu wstawiane do paska menu okna, gdy modul jest aktywny.
	 */
	public Component[] createMenuBar() {
		return null;
	}

	public void requestFocus() {
	}

	public CommonFrame getFrame() {
		return ModuleManager.getFrameForModule(session, id);
	}

	public void showItem(Object item) {
	}

	/**
	 * Wywolywane przy zamknieciu sesji.
	 */
	public void dispose() {
		contentPane = null;
	}
}
