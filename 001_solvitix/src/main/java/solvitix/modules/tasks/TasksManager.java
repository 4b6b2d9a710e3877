/*
 * Lays out the task module as three linked panes: task groups on the left, and on the right the
 * tasks pane above the task editor. The task selector is built from the group selector and the
 * editor from the task selector, so the constructor must create them in this order. Focus starts
 * in the group list.
 */
package solvitix.modules.tasks;

import java.awt.Container;
import java.awt.Dimension;

import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;

import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.Selector;

/**
 * Zadania: grupy (z grupa domyslna), zadania wybranej grupy i edytor zadania.
 */
public class TasksManager extends Module {
	private final Selector groupSelector;
	private final Selector taskSelector;
	private final Editor taskEditor;

	public TasksManager(Session session) {
		super(session, "TASK_MANAGER", Language.getText("tasks.module-title"));
		Tasks tasks = session.palio().tasks;
		groupSelector = session.palio().taskGroups.createSelectionPane(false);
		groupSelector.getPane().setPreferredSize(new Dimension(200, 400));
		// Takes groupSelector as its source, so that selector must already exist.
		taskSelector = tasks.createSelectionPane(groupSelector);
		taskSelector.getPane().setPreferredSize(new Dimension(400, 200));
		// Built from taskSelector, so it must come after it.
		taskEditor = tasks.createEditor(taskSelector);
	}

	public Container createContentPane() {
		return Swing.splitHorizontal(groupSelector.getPane(), Swing.splitVertical(taskSelector.getPane(), taskEditor.getPane()));
	}

	public void requestFocus() {
		groupSelector.getControl().requestFocus();
	}
}
