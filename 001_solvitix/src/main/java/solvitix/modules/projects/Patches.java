/*
 * Shows the project's patches as a tree in a selector with a small menu, and talks to the
 * "palio.patches" service over the session connection with GET, SET, OPEN, CLOSE, REOPEN and
 * DOWNLOAD requests. createContentForList loads the service's current patch into activePatch and
 * builds isActiveFunction, which puts a green flag on that patch's row. The set-active actions
 * first update the service, then activePatch, and then notify isActiveFunction for the old and new
 * ids so both rows redraw. The reopen and close actions listen to the tree selection and enable
 * themselves, and the set-active action, from the selected patch's endDate. CreatePatchFrame
 * collects parent, name and description and calls openPatch.
 */
package solvitix.modules.projects;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;

import solvitix.gui.MenuFactory;
import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.DownloadFileAction;
import solvitix.util.Language;
import solvitix.util.PalioType;

import palio.application.gui.CommonTree;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.StandardFormFrame;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.ConstructorInvocation;
import torn.dynamic.Dynamic;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool.Id;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.DynamicFunction;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.IsNullFeature;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.util.Property;
import torn.util.ResourceManager;

public class Patches extends PalioType {

 /**
  * Nazwa typu
  */
 public String type() {return "patches";}

 /**
  * Konstruktor
  */
 public Patches(PalioEnvironment env) {
  super(env);
 }

 /**
  * Identyfikator aktualnej poprawki (aktualnie używana poprawka)
  */
 private OmeaObjectId activePatch = null;

 /**
  * Funkcja sprawdzająca, czy dany obiekt poprawki jest aktualną poprawką
  */
 private DynamicFunction<OmeaObjectId,Icon> isActiveFunction;

 /**
  * Tworzenie modelu zawartości dla listy
  */
 protected DefaultContentModel<OmeaObjectId> createContentForList() {
  DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
  //Pobranie aktualnej poprawki do zmiennej activePatch
  try{
   Long currentPatchId = getCurrentPatch();
   // A null id from the service means no current patch; otherwise the numeric key is mapped to its
   // object id in the pool.
   activePatch = currentPatchId!=null?pool().getObjectId(currentPatchId):null;
  }
  catch(OmeaException e) {
   // On failure the error is shown and activePatch keeps its previous value, but the content model
   // is still built.
   Messages.showErrorMessage("patches.cannot-get-current-patch",e);
  }
  //Funkcja isActiveFunction zwracająca dla aktualnej poprawki ikonę zielonej flagi
  isActiveFunction = new DynamicFunction<OmeaObjectId,Icon>() {
   public ObjectSpace getParameterSpace() {return space();}
   public ObjectSpace getResultSpace() {return Spaces.javaClass(Icon.class);}
   public Icon getResult(OmeaObjectId object) {
    // Only the one id equal to activePatch gets the icon; every other row gets null, so it shows
    // no flag.
    return activePatch!=null&&activePatch.equals(object)?ResourceManager.getIcon("small/green-flag.gif"):null;
   }
  };
  //Wstawianie modeli (elementów) obiektów do modelu zawartości
  content.add("icon",new ChoiceFunction(new IsNullFeature(generator().attribute("endDate")),PalioEnvironment.icon_folder,PalioEnvironment.icon_folder_teal));
  content.add("title",attribute("name"));
  content.add("hint",attribute("description"));
  // The flag column reads isActiveFunction, which is why the set-active action calls objectChanged
  // after changing activePatch.
  content.add("flag",isActiveFunction);
  return content;
 }

 /**
  * Utworzenie modelu drzewiastego dla typu obiektów
  */
 private ObjectTreeModel treeModel = null;
 public ObjectTreeModel getTreeModel() {
  if(treeModel==null) {
   // The model is built once and cached: nodes come from all patches, nesting follows the "parent"
   // reference, and siblings are ordered by name.
   treeModel = new SetBasedTreeModel(env.all(type()),reference("parent"),attribute("name"),Comparators.comparable);
  }
  return treeModel;
 }

 /**
	* Utworzenie drzewa poprawek
  */
 public Selector createSelector(boolean includeHeader) {
  //Pobranie kolekcji poprawek
  OmeaObjectSetModel items = env.all(type());
  //Utworzenie drzewa na podstawie modeli obiektów
  ObjectTreeModel tree = getTreeModel();
  //Praca na drzewie jako wyznaczonym komponencie Swing
  CommonTree jTree = new CommonTree(tree,contentForList());
  jTree.setShowsRootHandles(true);
  jTree.setRootVisible(false);
  jTree.setCellRenderer(SwingModels.createTreeRenderer(contentForList()));
  //Praca na modelu
  ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(contentForList(),tree);
  TreeSelector selector = new TreeSelector(jTree,new ObjectTransferBorder(new JScrollPane(jTree),allTransfers),tree,items);
  Messages.showTransferErrors(selector.getPane(),allTransfers);
  // Without a header the bare tree selector is returned, with no menu or actions.
  if(!includeHeader) return selector;
  class SelectActivePatchAction extends ExtendedAction {
   private final boolean notNull;
   public SelectActivePatchAction(boolean notNull) {
    super(Language.getText(notNull?"patches.set-active":"patches.set-inactive"),new Property("ShortDescription",Language.getText(notNull?"patches.set-active-description":"patches.set-inactive-description")),new Property("MenuItemIcon",ResourceManager.getIcon(notNull?"small/green-flag.gif":"small/green-flag-delete.gif")),new Property("SmallIcon",ResourceManager.getIcon(notNull?"small/green-flag.gif":"small/green-flag-delete.gif")));
    this.notNull = notNull;
   }

   public void actionPerformed(ActionEvent e) {
    Object item = selector.getSelectedItem();
    // Setting a patch active needs a selected patch id; setting it inactive runs whatever is
    // selected and sends null to the service.
    if(item instanceof Id||!notNull) try {
     setCurrentPatch(notNull?(Long)((Id)item).getKey():null);
     // The service call comes first, so if it throws, activePatch and the flags stay unchanged;
     // then both the old and the new id are notified so both rows refresh.
     if(activePatch!=null) isActiveFunction.objectChanged(activePatch);
     activePatch = notNull?(OmeaObjectId)item:null;
     if(activePatch!=null) isActiveFunction.objectChanged(activePatch);
    }
    catch(OmeaException e1) {Messages.showErrorMessage(e1);}
   }
  }

  Action action_setActivePatch = new SelectActivePatchAction(true);
  Action action_setInActivePatch = new SelectActivePatchAction(false);
  class ReopenClosePatchAction extends ExtendedAction implements SelectedObjectListener {
   private final boolean open;
   public ReopenClosePatchAction(boolean open) {
    super(Language.getText(open?"patches.open":"patches.close"),new Property("ShortDescription",Language.getText(open?"patches.open-description":"patches.close-description")),new Property("MenuItemIcon",ResourceManager.getIcon(open?"small/folder.gif":"small/folder-teal.gif")),new Property("SmallIcon",ResourceManager.getIcon(open?"small/folder.gif":"small/folder-teal.gif")));
    this.open = open;
   }
   public void actionPerformed(ActionEvent e) {
    Object item = selector.getSelectedItem();
    // Any selection that is not a patch id does nothing; the id's key is passed as a Long.
    if(item instanceof Id) try{if(open) reopenPatch((Long)((Id)item).getKey());else closePatch((Long)((Id)item).getKey());}catch(OmeaException e1){Messages.showErrorMessage(e1);}
   }
   public void selectedObjectChanged(Object previous, Object next) {
    if(next instanceof Id) try{
     Date endDate = (Date)env.context().get((OmeaObjectId)next).getAttribute("endDate");
     // Example: for an open patch endDate is null, so reopen gets true != true, which is disabled,
     // and close gets true != false, which is enabled; a closed patch gives the opposite. Only
     // open patches can be made active.
     setEnabled(endDate==null!=open);
     action_setActivePatch.setEnabled(endDate==null);
    }catch(OmeaException e){setEnabled(false);action_setActivePatch.setEnabled(false);}
    else {setEnabled(false);action_setActivePatch.setEnabled(false);}
   }
  }
  Action action_close = new ReopenClosePatchAction(false);
  Action action_reopen = new ReopenClosePatchAction(true);
  selector.addObjectSelectionListener((SelectedObjectListener)action_reopen);
  // The listeners only fire on later selection changes, so both are then called once by hand with
  // the current selection to set their starting state.
  selector.addObjectSelectionListener((SelectedObjectListener)action_close);
  ((SelectedObjectListener)action_close).selectedObjectChanged(null,selector.getSelectedItem());
  ((SelectedObjectListener)action_reopen).selectedObjectChanged(null,selector.getSelectedItem());
  // The frame is built by reflection from the nested class's binary name. Because it is an inner
  // class, Patches.this is the hidden first constructor argument. Arguments are evaluated left to
  // right, so actionLocale() has already filled the field before the third argument reads it.
  Action action_create_patch = ActionBuilder.action_create_frame(selector,Dynamic.factory(new ConstructorInvocation("solvitix.modules.projects.Patches$CreatePatchFrame"),new Object[] {Patches.this,selector,actionLocale()}),actionLocale);
  Action action_save = new DownloadFileAction(selector,type(),env.getSession(),"palio.patches") {
   protected String getDefaultName(OmeaObjectId object) throws OmeaException {
    // The suggested file name is the patch name plus ".zip".
    return context().get(object).getAttribute("name")+".zip";
   }
   protected Object createDownloadRequest(OmeaObjectId object) {
    // The download request sends the patch's numeric key.
    return new Object[] {"DOWNLOAD",((Id)object).getKey()};
   }
  };
  // The "-" entries are menu separators, and the refresh action reloads the whole patch set.
  return MenuFactory.appendSmallTopMenu(selector,Language.getText("patches.title"),new Object[] {action_create_patch,"-",action_reopen,action_close,"-",action_setActivePatch,action_setInActivePatch,"-",action_save},new Object[] {ActionBuilder.defaultRefreshAction(items)});
 }

 /**
	* Okno tworzenia nowej poprawki
  */
 public class CreatePatchFrame extends StandardFormFrame {
  private final Selector selector;
  public CreatePatchFrame(Selector selector,ActionLocale names) {
   super(names.creation(),OK_ON_ENTER|CANCEL_ON_ESC|CANCEL_BUTTON|CLEAR_ON_SHOW);
   this.selector = selector;
   // The dialog is modal, so the selector cannot change while a patch is being created.
   setModal(true);
   Component parent = selector.getPane();
   setParentFrameFromComponent(parent);
   setupFrame();
   pack();
   // If the pane sits inside a scroll viewport, the dialog is centred on the visible viewport
   // rather than on the pane itself.
   if(parent.getParent() instanceof JViewport) parent = parent.getParent();
   GUIUtils.centerOn(this,parent);
  }
  protected Form createForm() {
   StandardForm form = new StandardForm();
   OmeaObjectSetModel items = env.all(type());
   // Any patch, open or closed, can be chosen as parent; the choices are sorted by name in
   // ascending order.
   ObjectListModel<OmeaObjectId> list = new SetBasedListModel<OmeaObjectId>(items,attribute("name"),Comparators.default_ascending);
   ListModel listModel = SwingModels.createList(list,contentForList());
   FormUtils.addChoiceField(form,"parent",Language.getText("patches.parent"),false,listModel,null);
   form.setRendererForField("parent",env.listCellRenderer());
   form.addStringField("name",CommonsLanguage.getText("generics.name"),2);
   form.addTextAreaField("description",CommonsLanguage.getText("generics.description"),6,1152);
   // The name is required and limited to 100 characters; the description is optional but limited
   // to 4000.
   form.addFieldValidator("name",FieldValidators.notNull());
   form.addFieldValidator("name",FieldValidators.maxChars(100));
   form.addFieldValidator("description",FieldValidators.maxChars(4000));
   return form;
  }
  protected boolean performAction() {
   try{
    Form form = getForm();
    OmeaObjectId selectedItem = (OmeaObjectId)form.getField("parent");
    // No parent selected means a top-level patch is created, and null is sent as the parent key.
    Long parentId = selectedItem==null?null:(Long)((Id)selectedItem).getKey();
    openPatch(parentId,(String)form.getField("name"),(String)form.getField("description"));
    // The boolean tells the frame whether the action succeeded; an OmeaException shows the error
    // and returns false.
    return true;
   }
   catch (OmeaException ex){
    Messages.showErrorMessage(ex);
    return false;
   }
  }
  protected boolean canShowFrame() {
   if(!super.canShowFrame()) return false;
   // The form is cleared on each show, so the parent field is then prefilled with whatever patch
   // is selected in the tree.
   getForm().setField("parent",selector.getSelectedItem());
   return true;
  }
 }

 private ActionLocale actionLocale = null;
 private ActionLocale actionLocale() {
  // Created lazily, once per Patches instance, keyed by the type name.
  if(actionLocale == null) actionLocale = new DefaultActionLocale(type());
  return actionLocale;
 }

 /**
  * Metody przesyłające zapytania i dane przez sieć
  */
 private Long getCurrentPatch() throws OmeaException {
  // The service returns either the value or a Throwable, and a Throwable is rethrown as
  // OmeaException; a null value means no patch is current.
  Object result = CallCases.query(env.getSession().getConnection(),"palio.patches",new Object[] {"GET"}).call();
  if(result instanceof Throwable) throw new OmeaException((Throwable)result);
  return (Long)result;
 }
 private void setCurrentPatch(Long id) throws OmeaException {
  Object result = CallCases.query(env.getSession().getConnection(),"palio.patches",new Object[] {"SET",id}).call();
  if(result instanceof Throwable) throw new OmeaException((Throwable)result);
  // The confirmation check only runs when assertions are enabled; otherwise any other result is
  // ignored.
  assert CallParts.CONFIRMATION.equals(result);
 }

 private void openPatch(Long parentId, String name, String description) throws OmeaException {
  // The parent key may be null for a top-level patch.
  Object result = CallCases.query(env.getSession().getConnection(),"palio.patches",new Object[] {"OPEN",parentId,name,description}).call();
  if(result instanceof Throwable) throw new OmeaException((Throwable)result);
  assert CallParts.CONFIRMATION.equals(result);
 }
 private void closePatch(Long id) throws OmeaException {
  // Closing a patch sets its endDate on the service side, which then drives the icon and the
  // enabled state of the actions.
  Object result = CallCases.query(env.getSession().getConnection(),"palio.patches",new Object[] {"CLOSE",id}).call();
  if(result instanceof Throwable) throw new OmeaException((Throwable)result);
  assert CallParts.CONFIRMATION.equals(result);
 }
 private void reopenPatch(Long id) throws OmeaException {
  // Same request and reply handling as the other service calls, with REOPEN as the command.
  Object result = CallCases.query(env.getSession().getConnection(),"palio.patches",new Object[] {"REOPEN",id}).call();
  if(result instanceof Throwable) throw new OmeaException((Throwable)result);
  assert CallParts.CONFIRMATION.equals(result);
 }
}
