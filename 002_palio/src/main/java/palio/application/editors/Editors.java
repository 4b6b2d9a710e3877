/*
 * Builds editors that tie the object chosen in a selector to one or more editor modules working on
 * an editable context. A form module copies an object's data into its form on load and writes the
 * fields back to the context's editable copy on save. The default entity editor puts the modules
 * under a save/cancel bar and keeps a modified flag driven by module change events. Its save
 * validates every module, saves each one, then commits the context, and it cancels the context's
 * changes if any step fails. connectSelectorToEditor feeds selection changes into startEditing and
 * stopEditing, and it runs cancelEditing before a change so that a veto can propagate.
 */
package palio.application.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import palio.application.gui.Borders;
import palio.application.util.BOLikeContext;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataTransfer;
import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.gui.ButtonPane;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.SlidePane;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.VetoableSelectedObjectListener;
import torn.util.CollectionUtils;
import torn.util.Disposable;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.ValidationException;
import torn.util.VetoException;

public class Editors {

	public static EditorModule createFormEditorModule(String name, EditableContext ctx, Form form) {
		return createFormEditorModule(name, ctx, form, null);
	}
	
	public static EditorModule createFormEditorModule(String name, EditableContext ctx, Form form, Component auxPane) {
		final EditableContext c = ctx;
		final Form f = form;
		form.getPane().setBorder(Borders.empty4Pixels);
		final JComponent pane;
		// With no auxiliary pane the form pane is the module pane. Otherwise the form, a 2-pixel
		// strut and the auxiliary pane are stacked vertically.
		if (auxPane == null) {
			pane = form.getPane();
		} else {
			JPanel panel = GUIUtils.createVerticalPanel();
			panel.add(form.getPane());
			panel.add(Utils.createRigidVerticalStrut(2));
			panel.add(auxPane);
			pane = panel;
		}
		// The module starts with its form disabled and listens to the form, so each dataChanged
		// raises a content-change event for the editor.
		class FormEditorModule extends AbstractEditorModule implements FormListener {
			FormEditorModule(String name) {
				super(name);
				f.setEnabled(false);
				f.addFormListener(this);
			}
			public Component getPane() {
				return pane;
			}
			public void clearContent() {
				f.setEnabled(false);
				f.clear();
			}
			public void setContent(Object id) throws VetoException {
				try {
					f.setEnabled(true);
					// The object id is written only into forms that declare an "id" field. A
					// failed c.get becomes a bare VetoException, and DefaultEditor.startEditing
					// reacts to it by stopping editing.
					if (f.getFields().contains("id")) {
						f.setField("id", id);
					}
					DataTransfer.importDataFromObject(f, c.get((OmeaObjectId) id));
				} catch (OmeaException e) {
					throw new VetoException();
				}
			}
			public void validate(Object id) throws ValidationException {
				f.validateContents();
			}
			public void save(Object id) throws VetoException {
				try {
					// Writes into the context's editable copy without committing, because
					// DefaultEditor.save commits only after every module has saved. The error is
					// shown before vetoing.
					DataTransfer.exportDataToObject(c.getEditable((OmeaObjectId) id),f);
				} catch (OmeaException ex) {
					Messages.showErrorMessage(ex);
					throw new VetoException();
				}
			}
			public void fieldAdded(FormEvent e) {}
			public void dataChanged(FormEvent e) { fireContentChanged(); }
		}
		return new FormEditorModule(name);
	}
	
	public static Editor createDefaultEntityEditor(BOLikeContext ctx, Selector selector, EditorModule module) {
		// A single module is shown through its own pane directly, with no tabs.
		return createDefaultEntityEditor(ctx, selector, new EditorModule[] { module }, module.getPane(), null);
	}

	public static Editor createDefaultEntityEditor(BOLikeContext ctx, Selector selector, EditorModule module, Action[] auxButtons) {
		return createDefaultEntityEditor(ctx, selector, new EditorModule[] { module }, module.getPane(), auxButtons);
	}

	public static Editor createDefaultTabbedEntityEditor(BOLikeContext ctx, Selector selector, EditorModule[] modules) {
		JTabbedPane tabbedPane = new JTabbedPane();
		// One tab per module, titled with getName, in array order.
		for (int i = 0;  i < modules.length;  ++i) {
			EditorModule m = modules[i];
			tabbedPane.addTab(m.getName(), m.getPane());
		}
		return createDefaultEntityEditor(ctx, selector, modules, tabbedPane, null);
	}

	private static Editor createDefaultEntityEditor(final BOLikeContext ctx, final Selector selector, final EditorModule[] modules, Component editorPane, Action[] auxButtons) {
		class DefaultEditor implements Editor, ChangeListener, EditableContextListener, ContextListener, Disposable {
			final Action saveAction = new ExtendedAction(CommonsLanguage.getText("editors.save"), new Property("ShortDescription", CommonsLanguage.getText("editors.save-description")), new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK)), new Property("SmallIcon", ResourceManager.getIcon("small/save.gif"))) {
				// A VetoException from validate or save is swallowed here, so a failed save leaves
				// the user in the editor with the edits still in place.
				public void actionPerformed(ActionEvent event) { try { DefaultEditor.this.validate(); DefaultEditor.this.save(); } catch (VetoException e) {} }
			};

			final Action cancelAction = new ExtendedAction(CommonsLanguage.getText("editors.cancel"), new Property("ShortDescription", CommonsLanguage.getText("editors.cancel-description")), new Property("SmallIcon", ResourceManager.getIcon("actions/undo.gif"))) {
				public void actionPerformed(ActionEvent event) { DefaultEditor.this.cancel(); }
			};
			
			final JPanel pane = new JPanel(new BorderLayout());
			/**
			 * modified sets the enabled state of both actions. mutating stops change events from
			 * counting while the editor itself loads or clears modules. listening records the
			 * extra context registration made by updateContainerListeningTo. saving makes
			 * cancelEditing veto.
			 */
			boolean modified = false;
			boolean mutating = false;
			boolean listening = false;
			OmeaObjectId editedItem = null;
			private boolean saving = false;
			
			{
				// Both actions start disabled, and auxiliary buttons follow a "-" separator entry.
				// The editor registers as change listener on every module and as both kinds of
				// listener on the context.
				saveAction.setEnabled(false);
				cancelAction.setEnabled(false);
				ButtonPane buttonPane = GUIUtils.createButtonBar(0, 0, true, null, auxButtons==null ? new Object[] { saveAction, cancelAction } : CollectionUtils.join(new Object[] { saveAction, cancelAction, "-" }, auxButtons));
				buttonPane.setButtonMargin(new Insets(6, 1, 6, 1));
				buttonPane.setMinimumButtonWidth(70);
				buttonPane.setAllButtonsHaveEqualSize(true);
				buttonPane.setBorder(Borders.empty6Pixels);
				pane.add(new SlidePane(buttonPane), BorderLayout.NORTH);
				pane.add(editorPane, BorderLayout.CENTER);
				for (int i = 0;  i < modules.length;  ++i) {
					modules[i].addContentChangeListener(this);
				}
				ctx.addContextListener(this);
				ctx.addEditableContextListener(this);
			}

			public void startEditing(Object item) {
				// Selection changes are ignored while the context is committing. Anything that is
				// not an OmeaObjectId ends editing.
				if (ctx.isCommiting()) return;
				if (item instanceof OmeaObjectId) {
					startEditing((OmeaObjectId) item);
				} else {
					stopEditing();
				}
			}
	
			void startEditing(OmeaObjectId item) {
				// Ids are compared by reference, so an equal but distinct id reloads. If loading
				// vetoes, editedItem is already set, so stopEditing still clears the modules and
				// resets the flags.
				if (editedItem != item) {
					try {
						editedItem = item;
						setContent(editedItem);
						setModified(false);
						updateContainerListeningTo();
					} catch (VetoException ex) { stopEditing(); }
				}
			}
			
			public void stopEditing() {
				if (editedItem != null) {
					// mutating is raised so that change events fired by clearContent do not mark
					// the editor modified.
					mutating = true;
					editedItem = null;
					for (int i = 0;  i < modules.length;  ++i) {
						modules[i].clearContent();
					}
					mutating = false;
					setModified(false);
					updateContainerListeningTo();
				}
			}
			
			public void cancelEditing() throws VetoException {
				// A save in progress vetoes. With unsaved edits the user is asked Yes/No/Cancel:
				// Yes validates and saves, and either step can veto. No lets the change proceed
				// and drops the edits. Any other answer vetoes.
				if (saving) {
					throw new VetoException();
				} else {
					if (modified && !ctx.isCommiting()) {
						int option = Messages.showOptionDialog(SwingUtilities.windowForComponent(getPane()), CommonsLanguage.getText("editors.save-confirm"), CommonsLanguage.getText("editors.save-confirm-title"), JOptionPane.YES_NO_CANCEL_OPTION);
						switch (option) {
							case JOptionPane.YES_OPTION:
								validate();
								save();
								break;
							case JOptionPane.NO_OPTION: 
								break;
							default: throw new VetoException();
						}
					}
				}
			}
			
			public Component getPane() {
				return pane;
			}
	
			public void stateChanged(ChangeEvent event) {
				// An edit counts only when it is user-driven, happens outside a commit, and an
				// item is being edited.
				if (!mutating && !ctx.isCommiting()) {
					if (editedItem != null) {
						setModified(true);
					}
				}
			}
			
			void setModified(boolean modified) {
				// The actions are toggled only on a real transition of the flag.
				if (this.modified != modified) {
					this.modified = modified;
					saveAction.setEnabled(modified);
					cancelAction.setEnabled(modified);
				}
			}
			
			void validate() throws VetoException {
				try {
					// The first module that fails validation stops the loop. Its message is shown
					// and the failure is turned into a veto.
					for (int i = 0;  i < modules.length;  ++i) {
						modules[i].validate(editedItem);
					}
				} catch (ValidationException ex) {
					Messages.showErrorMessage(ex);
					throw new VetoException();
				}
			}
			
			void save() throws VetoException {
				assert editedItem != null;
				try {
					// saving stays true through setSelectedItem, so any cancelEditing reached
					// during the save vetoes instead of prompting.
					saving = true;
					for (int i = 0;  i < modules.length;  ++i) {
						modules[i].save(editedItem);
					}
					// Commits only after every module has written its data. On a module veto or an
					// OmeaException the context's pending changes are cancelled, and modified
					// stays set.
					ctx.commitChanges();
					selector.setSelectedItem(editedItem);
					setModified(false);
				} catch (VetoException ex) {
					ctx.cancelChanges();
					throw ex;
				} catch (OmeaException ex) {
					Messages.showErrorMessage(ex);
					ctx.cancelChanges();
					throw new VetoException();
				} finally {
					saving = false;
				}
			}
			
			public void stateChanged(EditableContext ctx) {}
			public void changesCanceled(EditableContext ctx) {}
			public void objectChanged(EditableContext ctx, OmeaObjectId id) {}
			/**
			 * A commit from any source clears the modified state.
			 */
			public void changesCommited(EditableContext ctx) { setModified(false); }
			public void errorOccured(EditableContext ctx, OmeaException e) {}
			
			void cancel() {
				assert editedItem != null;
				// Discards the edits by reloading the modules from the context. If the reload
				// vetoes, modified stays set.
				try {
					setContent(editedItem);
					setModified(false);
				} catch (VetoException e) {}
			}
			
			void setContent(Object item) throws VetoException {
				// Loads editedItem into every module with events muted, and the finally block
				// resets mutating even when a module vetoes.
				mutating = true;
				try {
					for (int i = 0;  i < modules.length;  ++i) {
						modules[i].setContent(editedItem);
					}
				} finally {
					mutating = false;
				}
			}
			
			public void transactionCommited(TransactionNotice notice) {
				// Reloads only when the committed transaction changed the edited object. A failed
				// reload is ignored.
				if (editedItem != null) {
					if (notice.getChangedObjects().contains(editedItem)) {
						try {
							setContent(editedItem);
							return;
						} catch (VetoException e) {}
					}
				}
			}
			
			public void contextOpened() {
				if (editedItem != null) {
					try {
						setContent(editedItem);
					} catch (VetoException e) {}
				}
			}
			
			public void contextClosed() {}
			
			void updateContainerListeningTo() {
				// The extra context registration follows whether an item is being edited: it is
				// added on the first item and removed when editing stops.
				if (editedItem == null) {	
					if (listening) {
						ctx.removeContextListener(this);
						listening = false;
					}
				} else if (!listening) {
					ctx.addContextListener(this);
					listening = true;
				}
			}
			
			public void dispose() {
				// Removes the registrations made in the initializer, plus the extra one if it is
				// still active.
				ctx.removeContextListener(this);
				ctx.removeEditableContextListener(this);
				if (listening) {
					ctx.removeContextListener(this);
					listening = false;
				}				
			}
		}
		return new DefaultEditor();
	}
	
	public static void connectSelectorToEditor(final Editor editor, Selector selector) {
		// One handler object serves as both the plain and the vetoable selection listener.
		SelectionHandler handler = new SelectionHandler(editor);
		selector.addObjectSelectionListener(handler);
		selector.addVetoableObjectSelectionListener(handler);
	}
	
	static class SelectionHandler implements SelectedObjectListener, VetoableSelectedObjectListener {
		
		private final Editor editor;
		
		SelectionHandler(Editor editor) {
			this.editor = editor;
		}
		
		public void selectedObjectChanged(Object old, Object selected) {
			// A null selection ends editing. Anything else goes to startEditing, which ends
			// editing itself for values that are not object ids.
			if (selected != null) {
				editor.startEditing(selected);
			} else {
				editor.stopEditing();
			}
		}
		
		public void selectedObjectWillChange(Object old, Object selected) throws VetoException {
			// The user is asked only when something was selected before. A VetoException from
			// cancelEditing propagates out to the selector.
			if (old != null) {
				editor.cancelEditing();
			}
		}
		
	}
	
}
