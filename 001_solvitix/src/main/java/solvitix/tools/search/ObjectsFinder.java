/*
 * Finds objects whose content text contains a search string and shows them in a tree under the
 * folders reached from them. Locally modified objects are matched in memory against the content
 * held by modificationInfo. All other objects come from an asynchronous database query, and each
 * found id goes into foundObjects. The tree and the status-bar count both update from that set. A
 * fresh token per search lets callbacks from older queries be dropped. A double-click on an object
 * id forwards it to the selection delegate, if one is set.
 */
package solvitix.tools.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;

import solvitix.project.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.ModificationInfo;
import solvitix.util.Utils;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.gui.CommonTree;
import palio.application.gui.ObjectTransferBorder;
import palio.application.util.Messages;

import torn.delegate.SelectionDelegate;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.EventDispatcherQueryMonitor;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.CompoundSetModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.RecursiveAccessedSetModel;
import torn.omea.gui.models.StaticOmeaSetModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.selectors.TreeSelector;
import torn.util.GenericActionListener;
import torn.util.ResourceManager;

@SuppressWarnings("serial")
public class ObjectsFinder extends CommonFrame
{
	private final StaticOmeaSetModel foundObjects;
	private final TreeSelector selector;
	private final ModificationInfo modificationInfo;
	private final PalioEnvironment env;

	public ObjectsFinder(PalioEnvironment env, ModificationInfo modificationInfo)
	{
		super(Language.getText("objects.find-frame.title"));

		this.modificationInfo = modificationInfo;
		this.env = env;

		foundObjects = new StaticOmeaSetModel(env.context(), "objects");
		
		// Combines the object pool's type reference with the type pool's parent reference; the
		// same function later places each tree node under its parent.
		ObjectFunctionModel<OmeaObjectId, OmeaObjectId> parentElement = Functions.compound(
			env.objects.reference("type"), env.types.reference("parent"));
		// Folders are derived from the found objects through parentElement, so the tree has the
		// ancestor nodes needed to place each result.
		RecursiveAccessedSetModel<OmeaObjectId> folders =	new RecursiveAccessedSetModel(foundObjects, parentElement);
		CompoundSetModel<OmeaObjectId> objectsAndFolders = new CompoundSetModel(new ObjectSetModel[]{foundObjects, folders});
		// Labels come from an object's code or a type's name, and the tree sorts siblings
		// ascending by that value.
		ObjectFunctionModel<OmeaObjectId, ?> nameElement = Functions.compound(env.objects.attribute("code"), env.types.attribute("name"));

		SetBasedTreeModel tree = new SetBasedTreeModel(objectsAndFolders, parentElement, nameElement, Comparators.default_ascending);
		CommonTree jTree = new CommonTree(tree, parentElement);
		jTree.setShowsRootHandles(true);
		// The root is hidden but root handles stay visible, so the top-level folders can still be
		// expanded.
		jTree.setRootVisible(false);
		jTree.setCellRenderer(env.treeCellRenderer());

		// Joins the transfer state of the tree, the labels and the parent links, so the border and
		// the error display reflect loading in any of them.
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[]{tree, nameElement, parentElement});
		selector = new TreeSelector(jTree, new ObjectTransferBorder(new JScrollPane(jTree), allTransfers), tree, foundObjects);		
		
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		
		selector.setPopupHandler(new SelectorPopupHandler()
		{
			public void performDoubleClick(Object object)
			{
				// Only object ids are forwarded; double-clicks on anything else are ignored.
				if (object instanceof OmeaObjectId)
					ObjectsFinder.this.select(object);
			}			
		});
		
		setupFrame();
		pack();
		GUIUtils.centerOnScreen(this);
	}

	private void setupFrame()
	{
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(createSearchPane(), BorderLayout.NORTH);
		pane.add(selector.getPane(), BorderLayout.CENTER);
		pane.add(createStatusPane(), BorderLayout.SOUTH);

		pane.setBorder(Borders.empty4Pixels);

		setContentPane(pane);
	}

	private JTextField searchInput = new JTextField();
	private JCheckBox caseSensitive = new JCheckBox(Language.getText("objects.find-frame.case-sensitive"));

	private Component createSearchPane()
	{
		// With WHEN_IN_FOCUSED_WINDOW, pressing Enter anywhere in the frame starts a search, not
		// only in the text field.
		searchInput.registerKeyboardAction(new GenericActionListener(this, "search"),
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		JPanel searchPane = GUIUtils.createHorizontalPanel();
		searchPane.add(new JLabel(ResourceManager.getIcon("small/search-in-database.gif")));
		searchPane.add(Utils.createRigidHorizontalStrut(2));
		searchPane.add(searchInput);
		searchPane.add(Utils.createRigidHorizontalStrut(2));
		JButton searchButton = new JButton(Language.getText("objects.find-frame.search"));
		searchPane.add(searchButton);
		searchButton.addActionListener(new GenericActionListener(this, "search"));
		
		JPanel verticalPane = GUIUtils.createVerticalPanel();
		verticalPane.add(searchPane);
		verticalPane.add(GUIUtils.align(caseSensitive, SwingConstants.WEST));

		return verticalPane;
	}

	private JLabel statusBar = new JLabel();
	/**
	 * While this is null, double-clicks select nothing.
	 */
	private SelectionDelegate selectionDelegate;
	/** Ostatnie wyszukiwanie; wyniki wcześniejszych zapytań są pomijane. */
	private Object lastSearch;

	/**
	 * For example, 3 yields the localized "objects found" text filled with "3".
	 */
	private static String formatObjectsFound(int number)
	{
		return Language.getText("objects.find-frame.objects-found", Integer.toString(number));
	}

	private Component createStatusPane()
	{
		statusBar.setBorder(new CompoundBorder(new EtchedBorder(), Borders.empty2Pixels));
		statusBar.setText(formatObjectsFound(0));

		// Any change to the result set rereads its full size, so insertions, removals and bulk
		// replacements all keep the count right.
		foundObjects.addObjectSetListener(new ObjectSetListener<OmeaObjectId>()
		{
			public void contentChanged()
			{
				update();
			}

			public void objectInserted(OmeaObjectId object)
			{
				update();
			}

			public void objectRemoved(OmeaObjectId object)
			{
				update();
			}

			public void update()
			{
				statusBar.setText("" + formatObjectsFound(foundObjects.getObjectCount()));
			}
		});

		return statusBar;
	}

	private void select(Object obj)
	{
		if (selectionDelegate != null)
			selectionDelegate.objectSelected(obj);
	}

	public void setSelectionDelegate(SelectionDelegate selectionDelegate)
	{
		this.selectionDelegate = selectionDelegate;
	}

	/**
	 * Plain substring test; the case-insensitive branch uppercases both sides, so content "Foo"
	 * matches filter "fO".
	 */
	private static boolean checkContent(String content, String filterString, boolean caseSensitive)
	{
		if (caseSensitive)
			return content.indexOf(filterString) != -1;
		else
			return content.toUpperCase().indexOf(filterString.toUpperCase()) != -1;
	}

	public void search()
	{
		final String filterString = searchInput.getText();
		final boolean caseSensitive = this.caseSensitive.isSelected();

		// An empty filter starts no search and leaves the previous results as they are.
		if (filterString.length() == 0)
		{
			Messages.showInfoMessage(this, Language.getText("objects.find-frame.input-anything"));
			searchInput.requestFocus();
			return;
		}
		
		// Each search gets a new identity token; callbacks compare theirs with lastSearch, so
		// results from an earlier query that arrive late are discarded.
		final Object search = lastSearch = new Object();
		// The set is marked as loading, then cleared, before any local or database matches are
		// added.
		foundObjects.transferStarted();
		foundObjects.setEmptyContent();
		
		// locally modified objects
		final Collection modifiedItems = modificationInfo.getModifiedItems();

		// Modified objects are checked against their local content, so unsaved edits are searched
		// as they are now rather than as stored.
		for (Iterator it = modifiedItems.iterator(); it.hasNext();)
		{
			OmeaObjectId modifiedObjectKey = (OmeaObjectId) it.next();
			String content = (String) modificationInfo.getItemContent(modifiedObjectKey);
			if (checkContent(content, filterString, caseSensitive))
				foundObjects.addObject(modifiedObjectKey);
		}
		
		// search non-modified objects in the database using special function "content"
		env.context().selectLater(
			Queries.isLike(OmeaFunctions.attribute("content", OmeaFunctions.reference(env.objects.pool(), "tag")), '%' + filterString + '%', caseSensitive), new EventDispatcherQueryMonitor(new QueryMonitor()
		{
			// Gets rows from the query on the "content" attribute with the pattern '%' + filter +
			// '%', so "abc" becomes "%abc%"; ids already covered by the local modified set are
			// skipped, which avoids matching them on stale stored content.
			public void performObject(OmeaObject object)
			{
				if (search == lastSearch && !modifiedItems.contains(object.getId()))
					foundObjects.addObject(object.getId());			
			}
	
			// An error from a superseded search is ignored; otherwise the set is marked failed and
			// given the error.
			public void queryError(OmeaException error)
			{
				if (search != lastSearch)
					return;
				foundObjects.transferFailed();
				foundObjects.transferError(error);
			}
	
			public void queryCompleted()
			{
				// Only the current search may end the transfer that search() started.
				if (search == lastSearch)
					foundObjects.transferCompleted();
			}
		}));
	}

	protected void clear()
	{
		foundObjects.setEmptyContent();
	}
	
	public void setVisible(boolean b)
	{
		// Each time the frame is shown, the case-sensitive option goes back to unchecked; hiding
		// leaves it unchanged.
		if (b)
			caseSensitive.setSelected(false);
		
		super.setVisible(b);
	}
}
