/*
 * Supplies the "tasks" type: a table of tasks limited to the group picked in another selector,
 * with create, edit, delete and refresh actions, plus two actions that query the "palio.scheduler"
 * service for a running task's state or ask it to stop the task. The group selection drives a
 * filtered set model, which feeds a name-sorted list, a table and a TableSelector. Create and edit
 * actions build their forms by calling createForm reflectively. In those forms a hidden
 * millisecond period field is mirrored by a visible amount field and a unit field, and a form
 * listener keeps the two sides in step.
 */
package solvitix.modules.tasks;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import solvitix.gui.GenericComponents;
import solvitix.main.MainFrame;
import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.PalioType;
import solvitix.util.Shared;

import palio.application.editors.Editors;
import palio.application.gui.CommonTable;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataFormats;
import palio.application.util.Messages;
import palio.application.util.OmeaObjectSetup;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.DataModels;
import torn.gui.ExtendedAction;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.util.NumberRange;
import torn.util.Property;
import torn.util.ResourceManager;

public class Tasks extends PalioType {

    public Tasks(PalioEnvironment env) {
        super(env);
    }

    @Override
    public String type() {
        return "tasks";
    }

    @Override
    protected ObjectContentModel<OmeaObjectId> createContentForList() {
        DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
        content.add("icon", PalioEnvironment.icon_task);
        content.add("id", key());
        content.add("title", attribute("name"));
        content.add("hint", attribute("description"));
        return content;
    }

    private OmeaObjectSetModel createFilteredModel(Selector groupSelector) {
        // Starts from Queries.none, so the set is empty until the group selector reports a change;
        // after that the filter always follows the current group.
        final SimpleSetModel model = new SimpleSetModel(context(), Queries.none(pool()));
        groupSelector.addObjectSelectionListener(
                new SelectedObjectListener() {

                    public void selectedObjectChanged(Object previous, Object next) {
                        // A selected group keeps only tasks whose "group" reference points to it;
                        // with no group selected the filter keeps tasks whose group is null
                        // instead of showing everything.
                        model.setFilter(
                                (next != null) ?
                                Queries.refAccess(pool(), "group", (OmeaObjectId) next) :
                                Queries.accessNull(pool(), "group")
                        );
                    }
        });
        return model;
    }

    private Selector createFilteredSelector(final Selector groupSelector) {
        OmeaObjectSetModel set = createFilteredModel(groupSelector);

        ObjectContentModel content               = contentForList();
        // Rows are sorted ascending by the "name" attribute, whatever order the set model
        // delivers.
        ObjectListModel    list                  = new SetBasedListModel<OmeaObjectId>(set, attribute("name"), Comparators.default_ascending);        
        // The "ID" column takes three widths (20, 40, 60); the name column uses the defaults.
        ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
            new ColumnsConfiguration.Column("id",    "ID", 20, 40, 60),
            new ColumnsConfiguration.Column("title", CommonsLanguage.getText("generics.name")),
        });
        CommonTable  jTable                  = new CommonTable(list, content, columns);
        // Merges the list's and the content's transfer models so the scroll-pane border and
        // showTransferErrors work on one model.
        ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(list, content);


        JLabel header = new JLabel( lang("title") );
        header.setHorizontalAlignment(JLabel.CENTER);
        Action refreshAction = ActionBuilder.defaultRefreshAction(set);
        // The header and refresh toolbar form the top strip; the task actions are added to its
        // west side near the end of this method, once the selector they depend on exists.
        JPanel top = Swing.borderHorizontal(2, null, header, Swing.toolBar(false, false, refreshAction));
        top.setPreferredSize(new Dimension(26, 26));
        final TableSelector selector = new TableSelector(
            jTable,
            Swing.borderVertical(2, top, new ObjectTransferBorder(new JScrollPane(jTable), allTransfers), null),
            list, set
        );
        selector.setPopupHandler(GenericComponents.createShowElementHistoryPopupHandler(env.getSession(), selector));
        Messages.showTransferErrors(selector.getPane(), allTransfers);
        // Turning auto-selection off means a refreshed or refiltered list doesn't select a row by
        // itself, so the selection-driven actions stay disabled until the user picks a task.
        selector.setAutoSelectionEnabled(false);
        // The factory calls this object's createForm by name through reflection, so renaming that
        // method or changing its signature breaks create and edit without a compile error.
        Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createForm"), false);
        Action deleteAction = ActionBuilder.action_delete_selected(selector, env, actionLocale());
        Action createAction = ActionBuilder.action_create_form(selector, type(), env, formFactory, new OmeaObjectSetup() {
            public void performAction(OmeaObject object) throws OmeaException {
                // A new task is tied to the group selected at creation time; with no group
                // selected the reference is set to null.
                object.setReference("group", (OmeaObjectId) groupSelector.getSelectedItem());
            }
        }, actionLocale());
        Action editAction = ActionBuilder.action_edit_form(selector, type(), env, formFactory, actionLocale());

        class ViewStateAction extends ExtendedAction {
            public ViewStateAction() {
                super(  Language.getText("tasks.view-state"),
                        new Property(Action.SHORT_DESCRIPTION, Language.getText("tasks.view-state-description")),
                        new Property(ExtendedAction.MENU_ITEM_ICON, ResourceManager.getIcon("cool/snapshot.gif")),
                        new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/snapshot.gif")) );
                ActionBuilder.enableWhenItemSelected(selector, this);
            }
            public void actionPerformed(ActionEvent e) {
                try {
                    Object item = selector.getSelectedItem();
                    if (item == null) return;
                    // Selected items are SimplePool.Id values whose key is the task's Long id, and
                    // that id is what the scheduler commands take.
                    Long ID = (Long) ((SimplePool.Id) item).getKey();

                    // The scheduler reply is null for an idle task, a Throwable on failure, or an
                    // Object[] holding the Thread.State at index 0 and the stack trace at index 1.
                    Object result = CallCases.query(env.getSession().getConnection(), "palio.scheduler", new Object[] { "GET_STATE", ID }).call();
                    // A failure returned as a value is wrapped as an OmeaException, so the catch
                    // below reports it the same way as a failed call.
                    if (result instanceof Throwable) throw new OmeaException((Throwable) result);
                    Thread.State state = result == null ? null : (Thread.State) ((Object[]) result)[0];
                    StackTraceElement[] stackTrace = result == null ? null : (StackTraceElement[]) ((Object[]) result)[1];
                    // The idle message appears both for a null reply and for a reply whose state
                    // element is null; only a non-null state opens the dialog.
                    if (state == null) Messages.showInfoMessage(selector.getPane(), Language.getText("tasks.idle-state"));
                    else new ViewTaskStateDialog(MainFrame.getFrame(env.getSession()), ID, state, stackTrace);
                } catch (OmeaException e1) {
                    Messages.showErrorMessage(e1);
                }
            }
        }
        
        class StopTaskAction extends ExtendedAction {
            public StopTaskAction() {
                super(  Language.getText("tasks.stop-task"),
                        new Property(Action.SHORT_DESCRIPTION, Language.getText("tasks.stop-task-description")),
                        new Property(ExtendedAction.MENU_ITEM_ICON, ResourceManager.getIcon("small/stop.gif")),
                        new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/stop.gif")) );
                ActionBuilder.enableWhenItemSelected(selector, this);
            }
            public void actionPerformed(ActionEvent e) {
                try {
                    Object item = selector.getSelectedItem();
                    if (item == null) return;
                    Long ID = (Long) ((SimplePool.Id) item).getKey();

                    Object result = CallCases.query(env.getSession().getConnection(), "palio.scheduler", new Object[] { "STOP", ID }).call();
                    // A returned Throwable is rethrown so the catch of Throwable shows it; any
                    // other reply just goes to the assertion, which is checked only when
                    // assertions are enabled.
                    if (result instanceof Throwable) throw (Throwable) result;
                    assert CallParts.CONFIRMATION.equals(result);
                } catch (Throwable e1) {
                    Messages.showErrorMessage(e1);
                }
            }
        }

        // Toolbar order: create, delete, edit, view state, stop. The last two are enabled only
        // while a task is selected.
        Action[] actions = new Action[] { createAction, deleteAction, editAction,
            new ViewStateAction(),
            new StopTaskAction()
        };
        top.add(Swing.toolBar(false, false, actions), BorderLayout.WEST);
        return selector;
    }

    public Editor createEditor(Selector selector) {
        // The editor's form is built with edition set to true, so it includes the group choice
        // field.
        Editor editor = Editors.createDefaultEntityEditor(env.sharedLocalContext(), selector,
                Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"), env.sharedLocalContext(), createForm(true)));
        Editors.connectSelectorToEditor(editor, selector);
        return editor;
    }

    /**
     * When edition is false the group field is left out; the name, description, object, active,
     * start date and period fields are always present.
     */
    public Form createForm(boolean edition) {
        StandardForm form = new StandardForm(new FlowFormLayout());
        FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), true, 100);
        form.nextLine();
        FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 1000);
        form.nextLine();
        if (edition) {
            env.taskGroups.addChoiceField(form, "group", Language.getText("tasks.group"), true);
            form.nextLine();
        }
        // The "object" choice is filled from the shared "objects" type of the environment.
        Shared.addChoiceField(env, form, "object", Language.getText("tasks.object"), "objects", true);
        form.nextLine();
        form.addBevelSeparator();
        form.addYesNoField("active", Language.getText("tasks.active"));
        form.nextLine();
        form.addTimestampField("startDate", Language.getText("tasks.start-date"), DataFormats.shortDateFormat);
        form.nextLine();
        // The period is entered as an amount and a unit but stored in the "period" slot as
        // milliseconds; see addPeriodFields.
        addPeriodFields(form, "period", Language.getText("tasks.period"));
        form.nextLine();
        return form;
    }

    public Selector createSelectionPane(Selector groupSelector) {
        return createFilteredSelector(groupSelector);
    }

    /**
     * Created lazily on first use and then reused by every action built here; its text is keyed by
     * type().
     */
    private ActionLocale actionLocale = null;
    private ActionLocale actionLocale() {
        if (actionLocale == null) actionLocale = new DefaultActionLocale(type());
        return actionLocale;
    }

    //-----------------------------------------------------
    //--Support for formatting periods----------------------------------------------------------------------------
    //-----------------------------------------------------

    private static class PeriodType {
        private final String name;
        private final BigInteger miliseconds;

        public PeriodType(String name, long miliseconds) {
            this.name = name;
            this.miliseconds = new BigInteger(String.valueOf(miliseconds));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The units must stay in ascending size: updateVisibleFields scans from the end to find the
     * largest unit that fits, and index 1 is taken to be seconds. The largest product, 604,800,000
     * for weeks, still fits in an int.
     */
    private static final PeriodType[] supportedPeriods = {
        new PeriodType(Language.getText("tasks.miliseconds"), 1),
        new PeriodType(Language.getText("tasks.seconds"),     1000),
        new PeriodType(Language.getText("tasks.minutes"),     1000 * 60),
        new PeriodType(Language.getText("tasks.hours"),       1000 * 60 * 60),
        new PeriodType(Language.getText("tasks.days"),        1000 * 60 * 60 * 24),
        new PeriodType(Language.getText("tasks.weeks"),       1000 * 60 * 60 * 24 * 7),
    };

    /**
     * Adds an invisible field holding the period in milliseconds, edited through
     * visible amount and unit fields that are kept in sync with it.
     */
    private static void addPeriodFields(StandardForm form, String slot, String title) {
        form.addInvisibleField(slot);
        String slotAmount = slot + ".amount";
        String slotType = slot + ".type";
        // The amount has a lower bound of 1 and no upper bound; BigInteger keeps large amounts
        // times large units from overflowing.
        form.addNumericField(slotAmount, title, BigInteger.class, new NumberRange(new BigInteger("1"), null), 0);
        form.addChoiceField(slotType, "", DataModels.createComboBoxModel(supportedPeriods));

        form.addFormListener(new FormListener() {
            // The two flags stop feedback loops: each update writes fields on the other side, and
            // without them those writes would fire dataChanged and recompute the side the user is
            // editing.
            private boolean ignoreVisibleFieldEvents = false;
            private boolean ignoreInvisibleFieldEvents = false;
            
            public void fieldAdded(FormEvent e) {
            }
            public void dataChanged(FormEvent e) {
                Object fieldId = e.getFieldId();
                // ALL_FIELDS arrives when the whole form is loaded, so the visible pair is rebuilt
                // from the stored milliseconds; edits to the amount or unit go the other way.
                if (fieldId.equals(FormEvent.ALL_FIELDS) || fieldId.equals(slot)) {
                    if (!ignoreInvisibleFieldEvents) updateVisibleFields();
                } else if (fieldId.equals(slotAmount) || fieldId.equals(slotType)) {
                    if (!ignoreVisibleFieldEvents) updateInvisibleFields();
                }
            }

            private void updateInvisibleFields() {
                // With this flag set, writing the hidden slot does not rebuild the visible fields.
                // Otherwise typing 60 with seconds would store 60,000 and the display would jump
                // to 1 minute while the user is still typing.
                ignoreInvisibleFieldEvents = true;
                try {
                    BigInteger value = (BigInteger) form.getField(slotAmount);
                    if (value == null) {
                        form.setField(slot, null);
                    } else {
                        // Milliseconds = amount × unit length; 3 with minutes gives 3 × 60,000 =
                        // 180,000.
                        form.setField(slot, value.multiply(((PeriodType) form.getField(slotType)).miliseconds));
                    }
                } finally {
                    ignoreInvisibleFieldEvents = false;
                }
            }

            private void updateVisibleFields() {
                ignoreVisibleFieldEvents = true;
                try {
                    BigInteger value = (BigInteger) form.getField(slot);
                    if (value == null) {
                        // With no stored period the amount is cleared and the unit defaults to
                        // seconds.
                        form.setField(slotAmount, null);
                        form.setField(slotType, supportedPeriods[1]); //seconds
                    } else {
                        // Scans from weeks down and picks the first unit that divides the value
                        // exactly. For 7,200,000 ms, weeks and days leave a remainder but hours do
                        // not, so the form shows 2 hours. Milliseconds divide any value, so the
                        // loop returns by the last unit at the latest.
                        for (int i = supportedPeriods.length - 1; i >= 0; --i) {
                            PeriodType type = supportedPeriods[i];
                            if (value.mod(type.miliseconds).signum() == 0) {
                                form.setField(slotAmount, value.divide(type.miliseconds));
                                form.setField(slotType, type);
                                return;
                            }
                        }
                        //should never happen
                        assert(false);
                    }
                } finally {
                    // Resetting in finally keeps the flag from staying set if a setField call
                    // throws, which would otherwise block all later syncing from the visible
                    // fields.
                    ignoreVisibleFieldEvents = false;
                }
            }
        });
    }
}
