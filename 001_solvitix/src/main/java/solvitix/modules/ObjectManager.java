/*
 * Categorized manager for objects, with two editor tabs: a property form and a plain-text editor
 * for the object's body. The body text belongs to a second object reached through the "tag"
 * reference. The editor loads that text, keeps a copy of it as loaded, and on save writes the text
 * area back into the referenced object. Through ModificationInfo the module reports the one object
 * whose text differs from the loaded copy, and it hands out that unsaved text; the object finder
 * receives the module as its source for this. The finder is created on first use and is disposed
 * together with the module.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import solvitix.main.ModuleManager;
import solvitix.project.Session;
import solvitix.tools.search.ObjectsFinder;
import solvitix.util.Language;
import solvitix.util.ModificationInfo;
import solvitix.util.Utils;

import palio.application.editors.AbstractEditorModule;
import palio.application.editors.EditorModule;
import palio.application.editors.Editors;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.delegate.SelectionDelegate;
import torn.gui.ExtendedAction;
import torn.gui.form.Form;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

/**
 * Obiekty w kategoriach: wlasciwosci i tresc (pula bodies) zaznaczonego obiektu, wyszukiwanie
 * w tresci zapisanej i niezapisanej.
 */
public class ObjectManager extends CategorizedManager implements ModificationInfo {
	/**
	 * This is set only in createEditorModules; getModifiedItems and getItemContent read it, so
	 * they must not run before the editors are created.
	 */
	private BodyEditorModule body;
	/**
	 * The finder is created on the first find and reused after that; dispose releases it and
	 * clears this field.
	 */
	private ObjectsFinder finder = null;

	public ObjectManager(Session session) {
		super(session, "OBJECT_MANAGER", session.palio().objects);
	}

	public Form createForm() {
		return createElementForm();
	}

	/**
	 * The property form and the body editor both edit through the environment's shared local
	 * context.
	 */
	protected EditorModule[] createEditorModules() {
		body = new BodyEditorModule();
		return new EditorModule[] {
			Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"), env.sharedLocalContext(), createForm()),
			body
		};
	}

	/** Tresc obiektu: atrybut content obiektu puli bodies wskazanego przez jego "tag". */
	private class BodyEditorModule extends AbstractEditorModule implements DocumentListener {
		private final JTextArea text = new JTextArea(20, 60);
		private final JScrollPane pane = new JScrollPane(text);
		/**
		 * This is the id of the object whose body is shown, or null after clearContent.
		 */
		private OmeaObjectId edited = null;
		/**
		 * This holds the text as it was loaded, and modified() compares the text area against it.
		 */
		private String saved = null;

		BodyEditorModule() {
			super(Language.getText("objects.body"));
			text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, text.getFont().getSize()));
			text.setTabSize(4);
			// The area stays disabled until setContent loads a body, so no text can be typed while
			// no object is selected.
			text.setEnabled(false);
			// Every insertion or removal fires contentChanged, so the editor framework learns
			// about the edit.
			text.getDocument().addDocumentListener(this);
		}

		public Component getPane() {
			return pane;
		}

		private EditableContext context() {
			return env.sharedLocalContext();
		}

		public void clearContent() {
			edited = null;
			saved = null;
			text.setText("");
			text.setEnabled(false);
		}

		public void setContent(Object id) throws VetoException {
			try {
				// Both lookups finish before any field changes, so an OmeaException vetoes the
				// switch and leaves the previous body on screen.
				OmeaObjectId tag = context().get((OmeaObjectId) id).getReference("tag");
				String content = tag == null ? null : (String) context().get(tag).getAttribute("content");
				edited = (OmeaObjectId) id;
				// A missing tag or a missing content shows as an empty string; because saved is
				// then "", modified() reports nothing until the user types.
				saved = content == null ? "" : content;
				text.setText(saved);
				text.setCaretPosition(0);
				text.setEnabled(true);
			} catch (OmeaException ex) {
				throw new VetoException();
			}
		}

		public void save(Object id) throws VetoException {
			try {
				// The tag is read again from the object at save time rather than taken from an
				// earlier load.
				OmeaObjectId tag = context().get((OmeaObjectId) id).getReference("tag");
				context().getEditable(tag).setAttribute("content", text.getText());
			} catch (OmeaException ex) {
				// The error is shown before the veto, so the user sees why the save was refused.
				Messages.showErrorMessage(ex);
				throw new VetoException();
			}
		}

		/** Obiekt, ktorego tresc zmieniono i nie zapisano (albo null). */
		OmeaObjectId modified() {
			// For example, if "a" is loaded and "b" is typed, the text "ab" differs from "a" and
			// the edited id is returned; deleting the "b" again gives null.
			return edited != null && !text.getText().equals(saved) ? edited : null;
		}

		String content() {
			return text.getText();
		}

		public void insertUpdate(DocumentEvent e) { fireContentChanged(); }
		public void removeUpdate(DocumentEvent e) { fireContentChanged(); }
		/**
		 * Attribute changes do not alter the text, so they are ignored.
		 */
		public void changedUpdate(DocumentEvent e) {}
	}

	public Collection getModifiedItems() {
		OmeaObjectId modified = body.modified();
		// The result is either an empty list or a list with one id.
		return modified == null ? Collections.EMPTY_LIST : Collections.singletonList(modified);
	}

	public Object getItemContent(OmeaObjectId id) {
		// The unsaved text is returned only for the object currently being edited with changes;
		// any other id, or the edited one without changes, gives null.
		return id.equals(body.modified()) ? body.content() : null;
	}

	public Component createToolBar() {
		Action find = new ExtendedAction(Language.getText("objects.find"),
				new Property(Action.SHORT_DESCRIPTION, Language.getText("objects.find-description")),
				new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/search-in-database.gif"))) {
			public void actionPerformed(ActionEvent e) {
				showFinder();
			}
		};
		// The inherited toolbar and a toolbar holding only the find button are combined into one
		// component.
		return Swing.borderHorizontal(0, super.createToolBar(), null, Swing.toolBar(false, false, find));
	}

	private void showFinder() {
		if (finder == null) {
			finder = new ObjectsFinder(env, this);
			finder.setSelectionDelegate(new SelectionDelegate() {
				public void objectSelected(Object object) {
					// Choosing a result first opens the module with this module's id and then
					// selects the object there.
					ModuleManager.openModule(session, getId());
					showItem(object);
				}
			});
		}
		// Repeated finds reuse the same finder and only make it visible again.
		Utils.ensureVisibility(finder);
	}

	public void dispose() {
		if (finder != null)
			finder.dispose();
		// The field is cleared after disposal, so a later find builds a new finder.
		finder = null;
		super.dispose();
	}
}
