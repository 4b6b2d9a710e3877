/*
 * Limits a Date attribute of a pool to an optional inclusive range, with each bound switched on by
 * its own checkbox. Change events from the four controls are forwarded as filter change events.
 * The controls either get fixed defaults or are bound to the session configuration under keys
 * derived from sessionProperty.
 */
package palio.application.filters;

import java.awt.Component;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import palio.application.Home;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;

import torn.gui.DateField;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;
import torn.omea.utils.JavaUtils;
import torn.util.DateUtils;

public class DateFilter extends AbstractFilter implements ChangeListener {

	private final OmeaPool pool;
	private final String slot;
	private final String title;
	private final JCheckBox startEnabled;
	private final DateField startDate;
	private final JCheckBox endEnabled;
	private final DateField endDate;
	private final JComponent pane;
	
	public OmeaPool getPool() {
		return pool;
	}
	
	public DateFilter(OmeaPool pool, String slot, String sessionProperty, String title) {
		this.pool = pool;
		this.slot = slot;
		this.title = title;
		assert pool.getAttributeClass(slot) == Date.class;
		startEnabled = new JCheckBox(CommonsLanguage.getText("filters.date.start-date"));
		startDate = new DateField();
		endEnabled = new JCheckBox(CommonsLanguage.getText("filters.date.end-date"));
		endDate = new DateField();
		pane = Swing.boxHorizontal(Swing.boxVertical(startEnabled, startDate), Swing.boxVertical(endEnabled, endDate));
		// The default start is seven days before now, and the end has no default. Without a
		// session property both boxes start unchecked. With one, each control is connected to
		// sessionProperty plus ".start-enabled", ".start-date", ".end-enabled" or ".end-date",
		// with these values as defaults.
		Date d = DateUtils.addDays(new Date(), -7);
		if (JavaUtils.isEmpty(sessionProperty)) {
			startEnabled.setSelected(false);
			startDate.setValue(d);
			endEnabled.setSelected(false);
			endDate.setValue(null);
		} else {
			Home.getSessionConfiguration().connect(startEnabled, sessionProperty + ".start-enabled", false);
			Home.getSessionConfiguration().connect(startDate, sessionProperty + ".start-date", d);
			Home.getSessionConfiguration().connect(endEnabled, sessionProperty + ".end-enabled", false);
			Home.getSessionConfiguration().connect(endDate, sessionProperty + ".end-date", null);
		}
		startEnabled.addChangeListener(this);
		startDate.addChangeListener(this);
		endEnabled.addChangeListener(this);
		endDate.addChangeListener(this);
	}
	
	public Query getQuery() {
		boolean from = startEnabled.isSelected();
		boolean to = endEnabled.isSelected();
		// With both boxes off every object passes. Otherwise each checked bound with a date
		// becomes an inclusive comparison on the attribute, and the two are joined with and. For
		// example, only start checked with a date a week ago keeps objects whose value is on or
		// after that date.
		if (!from && !to) {
			return Queries.all(pool);
		} else {
			Date start = startDate.getValue();
			Date end = endDate.getValue();
			Query q1 = (from && start!=null) ? Queries.isAfterOrEqual(OmeaFunctions.attribute(pool, slot), start) : null;
			Query q2 = (to && end!=null) ? Queries.isBeforeOrEqual(OmeaFunctions.attribute(pool, slot), end) : null;
			return (q1 == null) ? q2 : (q2 == null) ? q1 : Queries.and(q1, q2);
		}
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
	
	/**
	 * Only the boxes are unchecked, and the dates are kept, so checking a box again restores its
	 * earlier bound.
	 */
	public void clear() {
		startEnabled.setSelected(false);
		endEnabled.setSelected(false);
	}
	
}
