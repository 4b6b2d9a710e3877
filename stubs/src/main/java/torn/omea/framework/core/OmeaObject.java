// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface OmeaObject {

    OmeaObjectId getId();

    OmeaPool getPool();

    Object getAttribute(String slot);

    OmeaObjectId getReference(String slot);

    void setAttribute(String slot, Object value) throws OmeaException;

    void setReference(String slot, OmeaObjectId target) throws OmeaException;

    boolean isTransitory();

    void makePermanent() throws OmeaException;

    void makeTransitory() throws OmeaException;

    OmeaObject getEditableCopy(EditableContext context) throws OmeaException;
}
