/*
 * Shows the records of the "history" pool in a table with their formatted date, user, element and
 * patch name, newest first. The rows come from one lazily built set model that every selector made
 * by this facade shares, so a filter set by showObjectHistory or by the show-all button changes
 * all open tables at once. Each selector adds its header label to headers, and filter retitles
 * every such label so the titles follow the shared filter.
 */
package solvitix.modules.projects;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import solvitix.project.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.PalioType;

import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Historia zmian elementow repozytorium (pula "history": element, user, date, patch),
 * najnowsze zmiany na gorze; mozna ja zawezic do jednego elementu.
 */
public class History extends PalioType {

	public String type() { return "history"; }

	public History(PalioEnvironment env) {
		super(env);
	}

	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		// Formats the raw date attribute with the default locale's short date style and medium
		// time style.
		content.add("date", Functions.format(attribute("date"), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)));
		content.add("user", attribute("user"));
		content.add("element", attribute("element"));
		// "title" repeats the element, so code that reads the "title" slot of the list content,
		// such as Shared.addChoiceField when sorting, has a value for these records.
		content.add("title", attribute("element"));
		// Follows the record's "patch" reference and shows the "name" attribute of that object,
		// converted through this pool's generator, instead of the raw id.
		content.add("patch", generator().convert(OmeaFunctions.attribute("name", OmeaFunctions.reference(pool(), "patch"))));
		return content;
	}

	/**
	 * Created on first use by items(); the one instance backs every selector, so setting its
	 * filter affects them all.
	 */
	private SimpleSetModel items = null;
	/**
	 * Header labels of all selectors made so far; filter sets the same title on each.
	 */
	private final ArrayList<JLabel> headers = new ArrayList<JLabel>();

	private SimpleSetModel items() {
		if (items == null)
			items = new SimpleSetModel(context(), Queries.all(pool()));
		return items;
	}

	public Selector createSelector() {
		SimpleSetModel set = items();
		// Items are ordered by the date attribute with the natural comparator reversed; records
		// dated 10:00 and 11:00 list 11:00 on top.
		ObjectListModel<OmeaObjectId> list = new SetBasedListModel<OmeaObjectId>(set, attribute("date"), Collections.reverseOrder(Comparators.comparable));
		ColumnsConfiguration columns = new ColumnsConfiguration(
			new ColumnsConfiguration.Column("date", Language.getText("history.date"), 60, 120, 160),
			new ColumnsConfiguration.Column("user", Language.getText("history.user"), 40, 80, 160),
			new ColumnsConfiguration.Column("element", Language.getText("history.element")),
			new ColumnsConfiguration.Column("patch", Language.getText("history.patch")));
		CommonTable table = new CommonTable(list, contentForList(), columns);
		// One transfer model covers both the list and its content; it wraps the table's scroll
		// pane, and its errors are shown on the selector's pane below.
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(list, contentForList());

		JLabel header = new JLabel(lang("title"));
		header.setHorizontalAlignment(SwingConstants.CENTER);
		// Registered so that a later filter call retitles this header together with those of other
		// selectors.
		headers.add(header);
		ExtendedAction showAll = new ExtendedAction(Language.getText("history.show-all"),
				new Property("ShortDescription", Language.getText("history.show-all-description")),
				new Property("SmallIcon", ResourceManager.getIcon("cool/refresh.gif"))) {
			public void actionPerformed(ActionEvent e) {
				// Drops any element filter by matching the whole pool again and restoring the
				// default title.
				filter(Queries.all(pool()), lang("title"));
			}
		};
		JPanel top = Swing.borderHorizontal(2, Swing.toolBar(false, false, showAll), header,
				Swing.toolBar(false, false, ActionBuilder.defaultRefreshAction(set)));
		// Keeps the toolbar strip above the table at 26 pixels.
		top.setPreferredSize(new Dimension(26, 26));

		TableSelector selector = new TableSelector(table,
				Swing.borderVertical(2, top, new ObjectTransferBorder(new JScrollPane(table), allTransfers), null),
				list, set);
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(false);
		return selector;
	}

	/** Zaweza historie do zmian jednego elementu. */
	public void showObjectHistory(OmeaObjectId id) {
		// Keeps records whose "element" attribute is like id.toString(), the same string form that
		// appears in the new title.
		filter(Queries.isLike(OmeaFunctions.attribute(pool(), "element"), id.toString(), true),
				Language.getText("history.element-title", id.toString()));
	}

	private void filter(Query query, String title) {
		// Setting the filter on the shared set changes what every history selector lists, which is
		// why all registered headers are retitled right after it.
		items().setFilter(query);
		for (JLabel header : headers)
			header.setText(title);
	}
}
