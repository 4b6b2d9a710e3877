/*
 * Shows a modal dialog with a task's thread state and its stack trace. The constructor builds the
 * trace text, lays out a state label, a scrolling monospaced trace area and a Close button, then
 * packs the dialog, centres it on the owner and shows it. Because the dialog is modal, the
 * constructor returns only after it is closed.
 */
package solvitix.modules.tasks;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import solvitix.main.MainFrame;
import solvitix.util.Language;

import palio.application.util.CommonsLanguage;

/**
 * Okno ze stanem watku wykonujacego zadanie i jego stosem wywolan.
 */
public class ViewTaskStateDialog extends JDialog {
	public ViewTaskStateDialog(MainFrame owner, Long taskId, Thread.State state, StackTraceElement[] stackTrace) {
		// The last argument makes the dialog modal; the title carries the task id.
		super(owner, Language.getText("tasks.state-title", String.valueOf(taskId)), true);

		StringBuilder trace = new StringBuilder();
		// A null trace leaves the area empty instead of failing; each frame becomes one "at ..."
		// line, as in a printed Java stack trace.
		if (stackTrace != null)
			for (StackTraceElement element : stackTrace)
				trace.append("at ").append(element).append('\n');
		JTextArea traceArea = new JTextArea(trace.toString());
		traceArea.setEditable(false);
		traceArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		// Putting the caret at 0 keeps the view on the top frame instead of scrolling to the end
		// of the text.
		traceArea.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(traceArea);
		scroll.setPreferredSize(new Dimension(600, 300));

		AbstractAction close = new AbstractAction(CommonsLanguage.getText("generics.close")) {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		JButton closeButton = new JButton(close);
		JPanel buttons = new JPanel();
		buttons.add(closeButton);

		JPanel pane = new JPanel(new BorderLayout(4, 4));
		pane.setBorder(new EmptyBorder(6, 6, 6, 6));
		pane.add(new JLabel(Language.getText("tasks.state", String.valueOf(taskId), String.valueOf(state))), BorderLayout.NORTH);
		pane.add(scroll, BorderLayout.CENTER);
		pane.add(buttons, BorderLayout.SOUTH);
		// Escape anywhere in the window runs the same close action as the button.
		pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		pane.getActionMap().put("close", close);

		setContentPane(pane);
		// Enter presses Close, because it is the default button.
		getRootPane().setDefaultButton(closeButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
		// Being modal, this call blocks until dispose closes the dialog.
		setVisible(true);
	}
}
