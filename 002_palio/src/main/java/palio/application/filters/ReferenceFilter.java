/*
 * Limits a reference attribute to the objects picked in a selector, active only while its checkbox
 * is ticked. Checkbox changes, and selector changes made while it is ticked, are forwarded as
 * filter change events.
 */
package palio.application.filters;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import palio.application.gui.Swing;

import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.selectors.SelectionListener;
import torn.omea.gui.selectors.Selector;

public class ReferenceFilter extends AbstractFilter implements ChangeListener, SelectionListener {

	private final OmeaPool pool;
	private final String slot;
	private final String title;
	private final JCheckBox selectFromList;
	private final JComponent pane;
	private final Selector selector;
	
	public OmeaPool getPool() {
		return pool;
	}
	
	public ReferenceFilter(OmeaPool pool, String slot, String title, String filterTitle, Selector selector) {
		this.pool = pool;
		this.slot = slot;
		this.title = title;
		this.selector = selector;
		assert pool.isReference(slot);
		selectFromList = new JCheckBox(filterTitle + ':');
		pane = Swing.borderVertical(8, Swing.borderHorizontal(8, selectFromList, null, null), selector.getPane(), null);
		selectFromList.addChangeListener(this);
		selector.addSelectionListener(this);
	}
	
	public Query getQuery() {
		// An unticked box or an empty selection lets every object pass. Otherwise the query keeps
		// objects whose reference is one of the selected items.
		if (!selectFromList.isSelected()) {
			return Queries.all(pool);
		}
		Collection items = selector.getSelectedItems();
		if (items.isEmpty()) {
			return Queries.all(pool);
		}
		return Queries.refAccessOneOf(pool, slot, items);
	}

	public String getTitle() {
		return title;
	}

	public Component getPane() {
		return pane;
	}

	public void stateChanged(ChangeEvent event) {
		fireChangeEvent(event);
	}

	public void selectionChanged() {
		// Selection changes are ignored while unticked because the query does not depend on them
		// then. The event's source is the selector pane.
		if (!selectFromList.isSelected()) return;
		fireChangeEvent(new ChangeEvent(selector.getPane()));
	}

	public void someSelectionRemoved(Collection items) {
		selectionChanged();
	}

	public void someSelectionAdded(Collection items) {
		selectionChanged();
	}

	public void clear() {
		selectFromList.setSelected(false);
	}

}
