/*
 * Global-variable module: its whole view is the selection pane made by the environment's globals,
 * and focus goes to that pane's control.
 */
package solvitix.modules;

import java.awt.Container;

import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.gui.selectors.Selector;

/**
 * Zmienne globalne: tabela z tworzeniem, edycja i usuwaniem.
 */
public class GlobalsManager extends Module {
	private final Selector selector;

	public GlobalsManager(Session session) {
		super(session, "GlOBALS_MANAGER", Language.getText("globals.module-title"));
		// The pane is built once here and returned by every createContentPane call.
		selector = session.palio().globals.createSelectionPane();
	}

	public Container createContentPane() {
		return selector.getPane();
	}

	public void requestFocus() {
		selector.getControl().requestFocus();
	}
}
