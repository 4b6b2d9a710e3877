// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface EditableContext extends OmeaContext {

    OmeaObject getEditable(OmeaObjectId id) throws OmeaException;

    OmeaObject newTransitoryObject(Query query) throws OmeaException;

    void commitChanges() throws OmeaException;

    void cancelChanges();

    void notifyObjectChanged(OmeaObject object);

    boolean isEditable();

    boolean isDirty();

    boolean isCommiting();

    void addEditableContextListener(EditableContextListener l);

    void removeEditableContextListener(EditableContextListener l);
}
