// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core.std;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;

public class DefaultObject implements OmeaObject, Serializable {

    private final OmeaObjectId id;
    private final Map<String, Object> values;
    private boolean transitory;
    private final transient EditableContext context;

    public DefaultObject(OmeaObjectId id, boolean transitory) {
        this(id, new HashMap<String, Object>(), transitory, null);
    }

    protected DefaultObject(OmeaObjectId id, Map<String, Object> values, boolean transitory, EditableContext context) {
        this.id = id;
        this.values = values;
        this.transitory = transitory;
        this.context = context;
    }

    public OmeaObjectId getId() {
        return id;
    }

    public OmeaPool getPool() {
        return id.getPool();
    }

    public synchronized Object getAttribute(String slot) {
        if (!getPool().isAttribute(slot)) {
            throw new IllegalArgumentException("No attribute " + slot + " in pool " + getPool().getId());
        }
        return values.get(slot);
    }

    public synchronized OmeaObjectId getReference(String slot) {
        if (!getPool().isReference(slot)) {
            throw new IllegalArgumentException("No reference " + slot + " in pool " + getPool().getId());
        }
        return (OmeaObjectId) values.get(slot);
    }

    public void setAttribute(String slot, Object value) throws OmeaException {
        Class<?> type = getPool().getAttributeClass(slot);
        if (type == null) {
            throw new OmeaException("No attribute " + slot + " in pool " + getPool().getId());
        }
        if (value != null && !type.isInstance(value)) {
            throw new OmeaException("Attribute " + slot + " of pool " + getPool().getId() + " needs " + type.getName());
        }
        change(slot, value);
    }

    public void setReference(String slot, OmeaObjectId target) throws OmeaException {
        OmeaPool pool = getPool().getReferencedPool(slot);
        if (pool == null) {
            throw new OmeaException("No reference " + slot + " in pool " + getPool().getId());
        }
        if (target != null && !pool.equals(target.getPool())) {
            throw new OmeaException("Reference " + slot + " of pool " + getPool().getId() + " needs an id of " + pool.getId());
        }
        change(slot, target);
    }

    /** Sets a slot without checks or notification; for contexts that build objects. */
    public synchronized void load(String slot, Object value) {
        values.put(slot, value);
    }

    public synchronized boolean isTransitory() {
        return transitory;
    }

    public void makePermanent() throws OmeaException {
        setTransitory(false);
    }

    public void makeTransitory() throws OmeaException {
        setTransitory(true);
    }

    public synchronized OmeaObject getEditableCopy(EditableContext context) {
        return new DefaultObject(id, new HashMap<String, Object>(values), transitory, context);
    }

    private void change(String slot, Object value) throws OmeaException {
        checkEditable();
        synchronized (this) {
            values.put(slot, value);
        }
        context.notifyObjectChanged(this);
    }

    private void setTransitory(boolean value) throws OmeaException {
        checkEditable();
        synchronized (this) {
            transitory = value;
        }
        context.notifyObjectChanged(this);
    }

    private void checkEditable() throws OmeaException {
        if (context == null) {
            throw OmeaErrors.readOnly(id);
        }
    }

    public String toString() {
        return id + (transitory ? "(transitory)" : "") + values;
    }
}
