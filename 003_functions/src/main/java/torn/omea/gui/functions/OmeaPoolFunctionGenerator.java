/*
 * Turns Omea functions over one pool into GUI function models and memoizes them. Every model it
 * creates uses one shared traceSupport for its parameter space, its change listeners and its
 * per-object tracer. Every model also uses one shared transferSupport, which mirrors
 * traceSupport's transfer state. When a result needs an Omea object that is not loaded yet, the
 * model asks traceSupport to fetch it and reports UNAVAILABLE instead of blocking. key, reference
 * and attribute each return the same instance for repeated requests with the same name.
 */
package torn.omea.gui.functions;

import java.util.HashMap;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.OmeaFunctionSupport2;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class OmeaPoolFunctionGenerator {
    private final OmeaContext context;
    private final OmeaFunctionSupport2 traceSupport;
    private final ObjectTransferSupport transferSupport;

    public OmeaPoolFunctionGenerator(final OmeaPool pool, final OmeaContext context) {
        this.context = context;
        // The parameter space is always the pool's space, and the casts to OmeaPoolSpace in key,
        // reference and attribute rely on this.
        this.traceSupport = new OmeaFunctionSupport2(Spaces.omeaPool(pool), context);

        transferSupport = new ObjectTransferSupport();
        // Chaining the transfer state here lets each generated model report traceSupport's fetch
        // progress through a single object.
        transferSupport.useAnotherTransfers(traceSupport);
    }

    /**
     * These three caches stay null until first use and are filled lazily.
     */
    private ObjectFunctionModel<OmeaObjectId,Object> key = null;
    private HashMap<String, ObjectFunctionModel<OmeaObjectId,OmeaObjectId>> generatedReferences;
    private HashMap<String, ObjectFunctionModel<OmeaObjectId,Object>> generatedAttributes;

    public ObjectFunctionModel<OmeaObjectId,Object> key() {
        // The key function is created on the first call, and every later call returns that same
        // instance.
        if (key == null) key = convert(OmeaFunctions.key(((OmeaPoolSpace)traceSupport.getSpace()).getPool()));
        return key;
    }

    /**
     * Adapts a value-producing Omea function, whose result space is the Java class the function
     * declares.
     */
    public ObjectFunctionModel<OmeaObjectId,Object> convert(final OmeaFunctionModel function) {
        return new ObjectFunctionModel<OmeaObjectId,Object>() {
            public ObjectSpace getParameterSpace() {
                return traceSupport.getSpace();
            }

            public ObjectSpace getResultSpace() {
                return Spaces.javaClass(function.getResultClass());
            }

            public boolean isEditable() {
                return false;
            }

            public Object getResult(final OmeaObjectId object) throws ResultUnavailableException {
                try {
                    // Evaluation goes through the function's cache and passes the tracer that
                    // traceSupport holds for this parameter object.
                    return function.getCachedResult(context, object, traceSupport.getTracer(object));
                } catch (final OmeaObjectUnavailableException e) {
                    // Requests the missing object named by the exception on behalf of this
                    // parameter, then reports that the result is only unavailable for now.
                    traceSupport.fetchObject(object, e.getObjectId());
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
                } catch (final OmeaObjectDoesNotExistException e) {
                    // A missing object gets its own variant so callers can tell it apart from one
                    // that is still loading.
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
                }
            }

            // Writes are silently ignored, which matches isEditable returning false.
            public void updateResult(final OmeaObjectId object, final Object value) {
            }

            public ObjectTransferState getObjectTransferState() {
                // All models from this generator report the same transfer state.
                return transferSupport.getObjectTransferState();
            }

            public void addObjectTransferListener(final ObjectTransferListener l) {
                transferSupport.addObjectTransferListener(l);
            }

            public void removeObjectTransferListener(final ObjectTransferListener l) {
                transferSupport.removeObjectTransferListener(l);
            }

            public void addObjectChangesListener(final ObjectChangesListener<? super OmeaObjectId> l) {
                // Listeners go to the shared traceSupport, so a listener added through any model
                // hears the same events as one added through any other.
                traceSupport.addObjectChangesListener(l);
            }

            public void removeObjectChangesListener(final ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.removeObjectChangesListener(l);
            }
        };
    }

    /**
     * Overload for functions that yield object ids, whose result space is the pool the function
     * names.
     */
    public ObjectFunctionModel<OmeaObjectId,OmeaObjectId> convert(final OmeaIdFunction function) {
        return new ObjectFunctionModel<OmeaObjectId,OmeaObjectId>() {
            public ObjectSpace getParameterSpace() {
                return traceSupport.getSpace();
            }

            public ObjectSpace getResultSpace() {
                return Spaces.omeaPool(function.getResultPool());
            }

            public boolean isEditable() {
                return false;
            }

            public OmeaObjectId getResult(final OmeaObjectId object) throws ResultUnavailableException {
                try {
                    // The cast relies on an id function returning OmeaObjectId results.
                    return (OmeaObjectId)function.getCachedResult(context, object, traceSupport.getTracer(object));
                } catch (final OmeaObjectUnavailableException e) {
                    traceSupport.fetchObject(object, e.getObjectId());
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
                } catch (final OmeaObjectDoesNotExistException e) {
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
                }
            }

            public void updateResult(final OmeaObjectId object, final Object value) {
            }

            public ObjectTransferState getObjectTransferState() {
                return transferSupport.getObjectTransferState();
            }

            public void addObjectTransferListener(final ObjectTransferListener l) {
                transferSupport.addObjectTransferListener(l);
            }

            public void removeObjectTransferListener(final ObjectTransferListener l) {
                transferSupport.removeObjectTransferListener(l);
            }

            public void addObjectChangesListener(final ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.addObjectChangesListener(l);
            }

            public void removeObjectChangesListener(final ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.removeObjectChangesListener(l);
            }
        };
    }

    public ObjectFunctionModel<OmeaObjectId, OmeaObjectId> reference(final String name) {
        if (generatedReferences == null) generatedReferences = new HashMap<String, ObjectFunctionModel<OmeaObjectId, OmeaObjectId>>();

        // Calling reference("x") twice builds the model once and then returns the cached instance.
        ObjectFunctionModel<OmeaObjectId, OmeaObjectId> reference = generatedReferences.get(name);
        if (reference == null) {
            // The name is resolved against the generator's own pool.
            reference = convert(OmeaFunctions.reference(((OmeaPoolSpace)traceSupport.getSpace()).getPool(), name));
            generatedReferences.put(name, reference);
        }

        return reference;
    }

    public ObjectFunctionModel<OmeaObjectId,Object> attribute(final String name) {
        if (generatedAttributes == null) generatedAttributes = new HashMap<String,ObjectFunctionModel<OmeaObjectId,Object>>();
        
        ObjectFunctionModel<OmeaObjectId,Object> attribute = generatedAttributes.get(name);
        if (attribute == null) {
            // Works like reference, but uses the value-producing convert overload, so the result
            // space comes from the attribute's result class.
            attribute = convert(OmeaFunctions.attribute(((OmeaPoolSpace)traceSupport.getSpace()).getPool(), name));
            generatedAttributes.put(name, attribute);
        }

        return attribute;
    }
}
