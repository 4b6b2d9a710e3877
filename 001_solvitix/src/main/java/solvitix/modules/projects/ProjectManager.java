/*
 * A module window that puts the patch tree, with its menu, beside the history selector in a
 * horizontal split. It adds a toolbar with an upload-and-execute action. Focus goes to the patch
 * tree, showItem selects a given patch there, and element history is handed to the history
 * component.
 */
package solvitix.modules.projects;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import solvitix.main.Module;
import solvitix.portal.UploadAndExecutePortalFileAction;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class ProjectManager extends Module {
 private final Selector patchesSelector;
 private final Selector historySelector;
 public ProjectManager(Session session) {
  super(session,"PROJECT_MANAGER",Language.getText("project.module-title"));
  patchesSelector = session.palio().patches.createSelector(true);
  // Preferred widths of 200 and 400 make the history pane about twice as wide as the patch tree at
  // the start.
  patchesSelector.getPane().setPreferredSize(new Dimension(200,400));
  historySelector = session.palio().history.createSelector();
  historySelector.getPane().setPreferredSize(new Dimension(400,400));
 }

 public Container createContentPane() {
  return Swing.splitHorizontal(patchesSelector.getPane(),historySelector.getPane());
 }

 public Component createToolBar() {
  Object[] toolBarData = new Object[] { new UploadAndExecutePortalFileAction(session,getFrame()) };
  return Swing.toolBar(false,false,toolBarData);
 }

 public void requestFocus() {
  patchesSelector.getControl().requestFocus();
 }

 public void showItem(Object item) {
  if(item instanceof OmeaObjectId) try {
   // If the selector vetoes the change, the exception is swallowed and the previous selection
   // stays.
   patchesSelector.setSelectedItem(item);
  } catch(VetoException ex) {
	  // odrzucona zmiana zaznaczenia jest pomijana
  }
 }

 public void showElementHistory(OmeaObjectId ID) {
  session.palio().history.showObjectHistory(ID);
 }
}
