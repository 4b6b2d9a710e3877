/*
 * Combines several filters: a list on the left shows each one with a checkbox marking whether it
 * restricts anything, and the selected filter's pane appears on the right. Changes in a child
 * filter only repaint the list and enable Apply. Pressing Apply, or calling flush, fires this
 * pane's own change event, so edits reach listeners in one batch. The combined query joins the
 * child queries with and.
 */
package palio.application.filters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;

import torn.gui.DataModels;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.queries.Queries;
import torn.omea.utils.QueryUtils;

public class FilterPane extends AbstractFilter implements ChangeListener, ListCellRenderer, ListSelectionListener, ActionListener {

	/**
	 * One checkbox is reused to render every list row.
	 */
	private final JCheckBox renderer = new JCheckBox();

	private final Filter[] filters;
	private final JPanel container;
	private final JSplitPane pane;
	private final JList list;
	private final JButton button;
	private final JPanel leftPane;
	
	public FilterPane(Filter... filters) {
		this.filters = filters;
		for (Filter f : filters) {
			f.addChangeListener(this);
		}
		container = new JPanel(new BorderLayout());
		list = new JList<>(DataModels.createListModel(filters));
		list.setCellRenderer(this);
		list.getSelectionModel().addListSelectionListener(this);
		button = new JButton(CommonsLanguage.getText("generics.apply"));
		button.addActionListener(this);
		button.setEnabled(false);
		button.setAlignmentX(0.5f);
		// The left column stacks the scrolling list, an 8-pixel gap and the centred Apply button.
		leftPane = new JPanel(null);
		leftPane.setLayout(new BoxLayout(leftPane, BoxLayout.Y_AXIS));
		JScrollPane scroll = new JScrollPane(list);
		scroll.setMinimumSize(new Dimension(200, 100));
		scroll.setBorder(null);
		leftPane.add(scroll);
		leftPane.add(Box.createVerticalStrut(8));
		leftPane.add(button);
		pane = Swing.splitHorizontal(leftPane, container);
		pane.setPreferredSize(new Dimension(200, 100));
		list.setBackground(pane.getBackground());
	}
	
	public JComponent getLeftPane() {
		return leftPane;
	}
	
	public OmeaPool getPool() {
		// The pool comes from the first filter, so an empty filter array throws
		// ArrayIndexOutOfBoundsException here.
		return filters[0].getPool();
	}
		
	public Query getQuery() {
		// Always-true queries are skipped, and any always-false query short-circuits to none. The
		// rest are chained with and. For example, filters giving all, date≥X and ref∈S yield
		// and(date≥X, ref∈S). If every child is always true the result is null.
		Query result = null;
		for (Filter f : filters) {
			Query q = f.getQuery();
			if (!QueryUtils.isAlwaysTrue(q)) {
				if (QueryUtils.isAlwaysFalse(q)) {
					return Queries.none(getPool());
				}
				result = (result==null) ? q : Queries.and(result, q);
			}
		}
		return result;
	}
	
	public String getTitle() {
		return null;
	}
	
	public Component getPane() {
		return pane;
	}
	
	public void valueChanged(ListSelectionEvent e) {
		// Waits until the selection settles before swapping panes.
		if (e.getValueIsAdjusting()) return;
		setActiveFilter((Filter) list.getSelectedValue());
	}

	public void setActiveFilter(Filter filter) {
		// The old pane is removed, and the new pane's border is replaced by a titled border on the
		// container. A null filter leaves the area empty.
		container.removeAll();
		if (filter != null) {
			JComponent p = (JComponent) filter.getPane();
			p.setBorder(null);
			container.add(p, BorderLayout.CENTER);
			container.setBorder(new TitledBorder(filter.getTitle()));
		}
		container.validate();
		container.repaint();
		
	}
	
	public void stateChanged(ChangeEvent e) {
		// The list is repainted because each row's checkbox is computed from its filter's current
		// query.
		list.repaint();
		button.setEnabled(true);
	}
	
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Filter filter = (Filter) value;
		// The box is ticked when the filter's query is not always true, that is, when it restricts
		// something.
		renderer.setSelected(!QueryUtils.isAlwaysTrue(filter.getQuery()));
		renderer.setText(filter.getTitle());
		renderer.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		return renderer;
	}

	public void actionPerformed(ActionEvent e) {
		flush();
	}
	
	public void flush() {
		button.setEnabled(false);
		fireChangeEvent(new ChangeEvent(this));
	}

	public void clear() {
		// Each child's resulting change events re-enable Apply, so nothing reaches listeners until
		// flush runs.
		for (Filter f : filters) {
			f.clear();
		}
	}

}
