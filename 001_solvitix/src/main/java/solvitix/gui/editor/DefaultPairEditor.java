/*
 * Shows and edits the pairs of a pair pool that link the object selected in a master selector to
 * content objects, as a titled table with create, delete and refresh actions. A master selection
 * change refilters the pair model, and the content table and the "not yet linked" set are derived
 * from it. The create button opens a popup list of unlinked content objects, and picking one runs
 * createItem on a monitored background process. deleteItem removes one or many pairs in a single
 * transaction on an asynchronous thread. Both writes build the pair id with the master on the side
 * named by refToMaster.
 */
package solvitix.gui.editor;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;

import palio.application.gui.ObjectTransferBorder;
import palio.application.util.ActionBuilder;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;

import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.PopupList;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.models.AccessedSetModel2;
import torn.omea.gui.models.DifferenceSetModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.utils.Threads;

/**
 * edytor par laczacych zaznaczony obiekt mastera z elementami zawartosci.
 * Dodatkowo: button do dopisywania.
 */
public class DefaultPairEditor implements SelectedObjectListener {
	/**
	 * Pairs of the pool currently shown; filtered by the master selection, and empty until a
	 * master object is selected.
	 */
	private final SimpleSetModel		pairs;
	private final PairPool				pairPool;
	private final String				refToMaster;
	private final Selector				details;
	private final Selector				master;
	/**
	 * Every object of the content pool minus those already linked, so the popup offers only
	 * content not yet paired with the master.
	 */
	private final ObjectSetModel<OmeaObjectId> unselectedContent;
	private final PalioEnvironment				project;
	/**
	 * Anchor for the popup position and owner component of the creation process; assigned inside
	 * the details menu expression.
	 */
	private final Component				createItemButton;

	private JList unselectedList;

	public DefaultPairEditor(
		String name,
		PalioEnvironment project,
		String pool,
		String refToContent,
		String refToMaster,
		Selector master) {

		// The named pool must be a PairPool, otherwise the cast throws.
		this.pairPool = (PairPool) project.pool(pool);

		this.project = project;
		this.refToMaster = refToMaster;

		// Starts with a query matching nothing, so the editor shows no pairs before the first
		// master selection.
		this.pairs = new SimpleSetModel(project.context(), Queries.none(pairPool));

		// Content objects reached from the current pairs through the refToContent reference.
		OmeaObjectSetModel content = new AccessedSetModel2(pairs, refToContent);

		Selector contentSelector = GenericComponents.createPalioTableSelector(project, content, false, false);

		this.unselectedContent =
			(ObjectSetModel<OmeaObjectId>) new DifferenceSetModel(
				project.all(pairPool.getReferencedPool(refToContent).getId()),
				content);

		DefaultActionLocale locale =
			new DefaultActionLocale(pairPool.getReferencedPool(refToContent).getId());

		// Actions are bound by method name through MethodInvocation, so renaming showPopup or
		// deleteItem means changing these strings too.
		Action createItemAction =
			ActionBuilder.action_create(
				contentSelector,
				new MethodInvocation(this, "showPopup"),
				locale);
		// Creating only makes sense with a master object to pair with, so the action is disabled
		// while the master has no selection.
		ActionBuilder.enableWhenItemSelected(master, createItemAction);

		Action deleteItemAction =
			ActionBuilder.action_delete(
				contentSelector,
				new MethodInvocation(this, "deleteItem"),
				locale);

		// The create button is wrapped in an ObjectTransferBorder tied to unselectedContent; the
		// refresh action reloads the content model.
		this.details =
			MenuFactory.appendSmallTopMenu(
				contentSelector,
				name,
				new Object[] {
					createItemButton =
						new ObjectTransferBorder(
							GUIUtils.createToolBarButton(createItemAction),
							unselectedContent),
					deleteItemAction },
				new Object[] { ActionBuilder.defaultRefreshAction(content)});

		this.master = master;

		// nasluch do zmiany selekcji...
		master.addObjectSelectionListener(this);
	}
	public Component getPane() {
		return details.getPane();
	}
	/**
	 * trzeba bedzie filtrowac model pairow na te, ktore maja
	 * zaznaczony obiekt po przeciwnej stronie... czyli po stronie MASTER. 
	 * 
	 * @see torn.omea.gui.selectors.SelectedObjectListener#selectedObjectChanged(java.lang.Object, java.lang.Object)
	 */
	public void selectedObjectChanged(Object previous, Object next) {
		// Each newly selected master object replaces the pair filter; pairs whose refToMaster
		// reference points at it stay visible, and a null selection clears the list.
		OmeaObjectId id = (OmeaObjectId) next;

		if (id != null)
			pairs.setFilter(Queries.refAccess(pairPool, refToMaster, id));
		else
			pairs.setEmptyFilter();
	}
	private PopupList popup = null;

	public void hidePopup() {
		if (popup != null)
			popup.hide();
	}

	/**
	 * The popup is built lazily: the first call waits for unselectedContent to be ready, builds
	 * the list and popup, then calls itself again, and that second call shows the popup. Later
	 * calls show it only when at least one unlinked object exists.
	 */
	public void showPopup() {

		// The position is read on every call, just below the create button in screen coordinates.
		Point buttonPosition = createItemButton.getLocationOnScreen();
		Point popupLocation =
			new Point(
				buttonPosition.x,
				buttonPosition.y + createItemButton.getHeight());

		if (popup == null) {

			// lista i popup powstaja dopiero, gdy model jest gotowy
			OmeaModels.invokeWhenReady(unselectedContent, new Runnable() {

				public void run() {
					unselectedList = createUnselectedList();

					popup = new PopupList(details.getPane(), unselectedList);

					showPopup();
				}
			}, null);

			// mamy co pokazac...
		} else if (unselectedContent.getObjectCount() > 0)
			popup.show(popupLocation);
	}
	/**
	 * The list allows single selection, and both mouse release and Space or Enter create a pair
	 * from the selected value and then close the popup.
	 */
	private JList createUnselectedList() {

		JList unselectedList =
			(JList) GenericComponents.createDefaultListSelector(
				project,
				unselectedContent,
				false).getControl();

		unselectedList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		unselectedList.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				Object selected = unselectedList.getSelectedValue();
				// The release must fall inside the list, so a drag that ends outside does not
				// create a pair.
				if (selected != null && unselectedList.contains(e.getPoint())) {

					createItem(selected);

					hidePopup();
				}
			}
		});

		unselectedList.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {

				int keyCode = e.getKeyCode();

				if (keyCode == KeyEvent.VK_SPACE
					|| keyCode == KeyEvent.VK_ENTER) {

					Object selected = unselectedList.getSelectedValue();

					if (selected != null) {
						createItem(selected);

						hidePopup();
					}
				}
			}
		});

		return unselectedList;
	}
	/**
	 * Runs on an asynchronous thread; an empty master selection makes this a no-op. The argument
	 * is either a Collection of content ids, for multi-selection, or a single id.
	 */
	public void deleteItem(final Object object) {
		OmeaObjectId masterObject = (OmeaObjectId) master.getSelectedItem();

		if (masterObject == null)
			return;

		Threads.startAsynchronous(false, new Runnable() {
			public void run() {
				TransactionContext context =
					new TransactionContext(project.context());

				// Reports errors raised by the transaction context while it is in use; the other
				// events are ignored.
				EditableContextListener listener = new EditableContextListener() {

					public void objectChanged(
						EditableContext context,
						OmeaObjectId id) {
					}

					public void errorOccured(
						EditableContext context,
						OmeaException ex) {
						Messages.showErrorMessage(ex);
					}
					public void changesCommited(EditableContext context) {
					}
					public void changesCanceled(EditableContext context) {
					}
					public void stateChanged(EditableContext context) {
					}
				};

				context.addEditableContextListener(listener);

				try {
					if (object instanceof Collection) {
						// All pairs are marked in the same context, so the single commit below
						// removes all of them or, on failure, none.
						for (Object o : (Collection) object) {
							OmeaObjectId contentObject = (OmeaObjectId) o;
							// The slot order decides the id: if the left slot is refToMaster, the
							// id is (master, content), otherwise (content, master).
							PairPool.Id id =
								pairPool.getLeftSlot().equals(refToMaster)
								? pairPool.getObjectId(
									masterObject,
									contentObject)
									: pairPool.getObjectId(
										contentObject,
										masterObject);

							context.getEditable(id).makeTransitory();

						}
					} else {
						PairPool.Id id =
							pairPool.getLeftSlot().equals(refToMaster)
							? pairPool.getObjectId(
								masterObject,
								(OmeaObjectId) object)
								: pairPool.getObjectId(
									(OmeaObjectId) object,
									masterObject);

						context.getEditable(id).makeTransitory();
					}

					context.commit();

				} catch (OmeaException e) {
					// Rollback discards every pair marked so far in this call.
					context.rollback();
					Messages.showErrorMessage(e);
				} finally {
					// Removal in finally keeps the listener from outliving this transaction on
					// both success and failure.
					context.removeEditableContextListener(listener);
				}
			}
		});
	}

	/**
	 * Reads the master selection on the calling thread, then creates one pair for the given
	 * content id in a monitored background process attached to the create button.
	 */
	public void createItem(final Object object) {
		OmeaObjectId masterObject = (OmeaObjectId) master.getSelectedItem();

		if (masterObject == null)
			return;

		MonitoredBackgroundProcess task = new MonitoredBackgroundProcess(
			"Item creation process",
			false,
			createItemButton,
			Language.getText("DefaultPairEditor.item-creation")) {
			public void performProcess() {

				TransactionContext context =
					new TransactionContext(project.context());

				EditableContextListener listener = new EditableContextListener() {

					public void objectChanged(
						EditableContext context,
						OmeaObjectId id) {
					}

					public void errorOccured(
						EditableContext context,
						OmeaException ex) {
						Messages.showErrorMessage(ex);
					}
					public void changesCommited(EditableContext context) {
					}
					public void changesCanceled(EditableContext context) {
					}
					public void stateChanged(EditableContext context) {
					}
				};

				context.addEditableContextListener(listener);

				try {
					PairPool.Id id =
						pairPool.getLeftSlot().equals(refToMaster)
						? pairPool.getObjectId(
							masterObject,
							(OmeaObjectId) object)
							: pairPool.getObjectId(
								(OmeaObjectId) object,
								masterObject);

					// A cancel requested while the id was being built ends the process without
					// writing anything.
					if (isCanceled()) {
						context.rollback();
						return;
					}

					// A new object matching exactly the pair id is created and made permanent,
					// then committed; the pair then shows up in the filtered pair model.
					context.newTransitoryObject(Queries.is(id)).makePermanent();

					context.commit();

				} catch (OmeaException e) {
					// The process is cancelled and the message is shown through the GUI runnable
					// before the transaction is rolled back.
					cancel();
					executeGUI_anyway(new Runnable() {
						public void run() {
							Messages.showErrorMessage(e);
						}
					});

					context.rollback();
					return;
				} finally {
					context.removeEditableContextListener(listener);
				}
			}
		};

		task.start();
	}

}
