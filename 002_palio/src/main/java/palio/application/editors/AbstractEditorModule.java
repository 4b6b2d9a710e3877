/*
 * Base for editor modules: it keeps a display name and at most one content-change listener, which
 * subclasses notify through fireContentChanged, while setContent and validate do nothing unless
 * overridden.
 */
package palio.application.editors;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.util.ValidationException;
import torn.util.VetoException;

public abstract class AbstractEditorModule implements EditorModule {

	private final String name;
	private ChangeListener listener = null;
	private ChangeEvent changeEvent = new ChangeEvent(this);
	
	public AbstractEditorModule(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void addContentChangeListener(ChangeListener listener) {
		// Replaces any earlier listener instead of adding to a list, so only the last one
		// registered gets notified.
		this.listener = listener;
	}

	public void removeContentChangeListener(ChangeListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}
	
	protected void fireContentChanged() {
		if (listener != null) {
			listener.stateChanged(changeEvent);
		}
	}

	public void setContent(Object id) throws VetoException {}
	
	public void validate(Object id) throws ValidationException {}

}
