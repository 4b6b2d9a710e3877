/*
 * Builds a date-range filter over one Date attribute of a pool. Two checkbox-and-date-field pairs
 * inside a scroll pane hold an optional lower and upper bound. getQuery turns their current state
 * into a query. Every control forwards its change events through stateChanged to the filter's own
 * listeners, so those listeners can rebuild the query after any edit. Initial values come either
 * from fixed defaults or, when a config prefix is given, from session configuration connections
 * keyed by that prefix.
 */
package palio.application.filters;

import java.awt.Component;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import palio.application.Home;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;

import torn.gui.TimestampField;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;
import torn.omea.utils.JavaUtils;
import torn.util.DateUtils;

/**
 * A filter for resource time filtering.
 */
@SuppressWarnings({"AutoBoxing"})
public class TimestampFilter extends AbstractFilter implements ChangeListener {
	private final OmeaPool pool;
	private final String slot;
	private final String title;
	private final JCheckBox startEnabled;
	private final TimestampField startDate;
	private final JCheckBox endEnabled;
	private final TimestampField endDate;
	private final JComponent pane;

	public OmeaPool getPool() {
		return pool;
	}

	public TimestampFilter(OmeaPool pool, String slot, String configPrefix, String title) {
		this.pool = pool;
		this.slot = slot;
		this.title = title;
		// Only checked when assertions are enabled; the range queries below compare the slot's
		// values with Date bounds.
		assert pool.getAttributeClass(slot) == Date.class;

		startEnabled = new JCheckBox(CommonsLanguage.getText("filters.date.start-date"));
		startDate = new TimestampField();
		endEnabled = new JCheckBox(CommonsLanguage.getText("filters.date.end-date"));
		endDate = new TimestampField();
		pane = new JScrollPane(Swing.borderVertical(8,
			Swing.boxVertical(
				Swing.boxHorizontal(startEnabled, startDate),
				Swing.boxHorizontal(endEnabled, endDate)
			), null, null));

		// The start date defaults to seven days before construction, and the end date defaults to
		// empty.
		Date defaultDate = DateUtils.addDays(new Date(), -7);
		// An empty prefix means nothing is connected to session configuration, so both bounds
		// start unchecked with the fixed defaults.
		if (JavaUtils.isEmpty(configPrefix)) {
			startEnabled.setSelected(false);
			startDate.setValue(defaultDate);
			endEnabled.setSelected(false);
			endDate.setValue(null);
		}
		else {
			// Each key is the prefix plus a fixed suffix, so prefix "x" gives "x.start-enabled",
			// "x.start-date" and so on. The last argument repeats the defaults of the other
			// branch.
			Home.getSessionConfiguration().connect(startEnabled, configPrefix + ".start-enabled", false);
			Home.getSessionConfiguration().connect(startDate, configPrefix + ".start-date", defaultDate);
			Home.getSessionConfiguration().connect(endEnabled, configPrefix + ".end-enabled", false);
			Home.getSessionConfiguration().connect(endDate, configPrefix + ".end-date", null);
		}

		// Listeners are added only after the initial values are set, so that setup is not
		// forwarded through stateChanged.
		startEnabled.addChangeListener(this);
		startDate.addChangeListener(this);
		endEnabled.addChangeListener(this);
		endDate.addChangeListener(this);
	}

	// A checked box whose field is empty adds no bound. Both bounds are inclusive.
	public Query getQuery() {
		boolean start = startEnabled.isSelected();
		boolean end = endEnabled.isSelected();
		// With neither box checked, every object in the pool matches.
		if(!start && !end)
			return Queries.all(pool);
		Date d1 = startDate.getValue();
		Date d2 = endDate.getValue();
		Query q1 = !start || d1 == null ? null : Queries.isAfterOrEqual(OmeaFunctions.attribute(pool, slot), d1);
		Query q2 = !end || d2 == null ? null : Queries.isBeforeOrEqual(OmeaFunctions.attribute(pool, slot), d2);
		// If only the start bound exists, the result is that bound alone. With both, for example
		// start 1 March and end 5 March, the result is an AND of attribute >= 1 March and
		// attribute <= 5 March.
		return q1 == null ? q2 : q2 == null ? q1 : Queries.and(q1, q2);
	}

	public String getTitle() {
		return title;
	}

	public Component getPane() {
		return pane;
	}
	public void stateChanged(ChangeEvent e) {
		fireChangeEvent(e);
	}

	// Only the checkboxes are reset and the dates are kept, so checking a box again restores its
	// previous bound. The checkbox changes reach listeners through stateChanged.
	public void clear() {
		startEnabled.setSelected(false);
		endEnabled.setSelected(false);
	}
}
