/*
 * Wraps a master OmeaContext and holds one pending set of local edits on top of it. getEditable
 * and newTransitoryObject put editable copies into a per-id map that every get method checks
 * before the master, so callers see their own uncommitted objects, while select queries go
 * straight to the master. Changes reported through notifyObjectChanged are collected until
 * commitChanges hands them to a lazily created master transaction and commits it; cancelChanges
 * rolls that back and drops all local copies. Master events and local state changes are fanned out
 * to registered listeners.
 */
package palio.application.util;

import java.util.ArrayList;
import java.util.HashMap;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Contex, który gromadzi transakcję w postaci obiektów,
 * które zostały pobrane z edytowalnym kontekście przez
 * getEditable. W ten sposób można utrzymywać transakcji
 * i cofać ją przez cancel. Ponadto ponieważ transakcja
 * jest gromadzona w postaci listy nowych obiektów kontekst
 * pozwala tworzyć tylko jedną transakcję na raz. Obiekty, które
 * nie zostały pobrane przez getEditable są pobierane z kontekstu
 * master'a.
 */
public class BOLikeContext extends AbstractContext
	implements EditableContext, ContextListener
{
	/**
	 * The constructor registers this context as the master's listener so master events can be
	 * re-fired from here.
	 */
	private final OmeaContext master;
  	/**
  	 * Id to editable copy for every object taken through getEditable or newTransitoryObject since
  	 * the last commit or cancel; null when no copy exists.
  	 */
  	private HashMap all = null;
	/**
	 * Subset of the copies reported changed and not yet passed to the transaction.
	 */
	private HashMap unsynchronized = null;
	/**
	 * Created on the first new object or at commit time, and null again after a commit or cancel.
	 */
	private IsolatedContext transaction = null;
	private boolean editable = true;
	/**
	 * True only while commitChanges runs; the asserts in the editing methods check it.
	 */
	private boolean commiting = false;

	/* lista słuchaczy dla Editablecontext listeners */
	private final ArrayList editableContextListeners = new ArrayList();

	public BOLikeContext(OmeaContext master) 
	{
		this.master = master;
		master.addContextListener(this);
	}

  	/**
  	 * A rollback failure is reported to listeners, not thrown, and the local state is cleared in
  	 * either case.
  	 */
  	public synchronized void cancelChanges()
  	{
		assert editable && !commiting;

		if(transaction != null)
		{
			try
			{
				transaction.rollbackAndClose();
			}
			catch(OmeaException exc)
			{
				fireErrorOccured(exc);
			}
			transaction = null;
		}

		all = null;
		unsynchronized = null;
		fireChangesCanceled();
		fireStateChanged();
	}

  	public void commitChanges() throws OmeaException 
  	{
		synchronized(this)
		{
			assert editable && !commiting;

			// Nothing is sent when no change was reported and no transaction exists; copies
			// fetched via getEditable but never reported changed don't count.
			if(unsynchronized == null && transaction == null) return;

			// Checked before the commiting flag is set, so this failure leaves the state untouched
			// and fires nothing.
			if(!master.isOpen())
				throw OmeaErrors.contextNotConnected();

			commiting = true;
			fireStateChanged();

			try
			{
				if(unsynchronized != null)
				{
   	           			if(transaction == null)
						transaction = createTransaction();

					// The changed copies are handed over in one call and the pending map is
					// cleared right after.
					transaction.updateObjects(new ArrayList(unsynchronized.values()));
   	       				unsynchronized = null;
        			}

				assert transaction != null;

        			// Commits, closes the transaction and confirms delivery of the returned notice
        			// in one chain.
        			transaction.commitAndClose().confirmNoticeDelivered();
				transaction = null;
			}
			catch(OmeaException exc)
			{	
				// On failure the copies and transaction stay in place, so a caller can still
				// cancelChanges; the exception is rethrown after listeners hear of it.
				commiting = false;
				fireStateChanged();
				fireErrorOccured(exc);
				throw exc;
			}

			// The local copies are dropped only after a successful commit, so later reads go to
			// the master again.
			all = null;
			commiting = false;
			fireStateChanged();
			fireChangesCommited();
		}
	}

  	public ContextMetaData getMetaData()
  	{
		return master.getMetaData();
	}

  	public boolean isOpen()
  	{ 
		return master.isOpen();
	}

  	public IsolatedContext createTransaction() throws OmeaException
  	{
		return master.createTransaction();
	}

  	/**
  	 * Every read method here checks the local copies first; for example, an id taken through
  	 * getEditable returns that edited copy, not the master's object.
  	 */
  	public synchronized OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException
  	{
		if(all != null)
		{
			OmeaObject object = (OmeaObject)this.all.get(id);
    	           	if (object != null) return object;
		}

		return master.getCached(id);
	}

  	public synchronized OmeaObject getCached(OmeaObjectId id, boolean getPrivate) 
    			throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException 
	{
		if(all != null)
                {
                        OmeaObject object = (OmeaObject)this.all.get(id);
                        if (object != null) return object;
                }

                return master.getCached(id, getPrivate);
        }


  	public synchronized OmeaObject get(OmeaObjectId id) throws OmeaException
  	{
		if(id == null) throw new NullPointerException();

		if(all != null)
		{
                        OmeaObject object = (OmeaObject)this.all.get(id);
                        if (object != null) return object;
                }

                return master.get(id);
        }

  	public synchronized OmeaObject get(OmeaObjectId id, boolean getPrivate) throws OmeaException
	{
		if(all != null)
                {
                        OmeaObject object = (OmeaObject)this.all.get(id);
                        if (object != null) return object;
                }

                return master.get(id, getPrivate);
        }

  	/**
  	 * A locally held object is delivered to the monitor synchronously, followed by queryCompleted;
  	 * other ids go to the master's asynchronous lookup.
  	 */
  	public synchronized void getLater(OmeaObjectId id, QueryMonitor monitor)
	{
		if(all != null)
		{
			OmeaObject object = (OmeaObject)this.all.get(id);	
               		if (object != null)
			{
				monitor.performObject(object);
                		monitor.queryCompleted();
				return;
			}
		}

  		master.getLater(id, monitor);
  	}

  	/**
  	 * Queries are not checked against local copies, so uncommitted changes and new transitory
  	 * objects don't appear in results.
  	 */
  	public QueryResult select(Query query) 
	{
  		return master.select(query);
  	}


  	public QueryResult select(Query query, int options) 
	{
  		return master.select(query, options);
  	}


  	public void selectLater(Query query, QueryMonitor monitor) 
	{
  		master.selectLater(query, monitor);
  	}


  	/**
  	 * Events from the master are forwarded unchanged to this context's own listeners.
  	 */
  	public void transactionCommited(TransactionNotice notice)
	{
		fireTransactionCommited(notice);
  	}

  	public void contextClosed()
	{
  		fireContextClosed();
  	}

  	public void contextOpened() 
	{
  		fireContextOpened();
   	}


  	/*--------------------------------------------------------------------------
  	 Methods from EditableContext
  	--------------------------------------------------------------------------*/

	public synchronized void notifyObjectChanged(OmeaObject object)
	{
		// The asserts require the object to be the very copy stored for its id, that is, one
		// handed out by getEditable or newTransitoryObject.
		assert editable && !commiting;
		OmeaObjectId id = object.getId();
		assert all != null && all.get(id) == object;	

		if(unsynchronized == null) 
			unsynchronized = new HashMap();

		unsynchronized.put(id, object);
		fireObjectChanged(id);
	}


  	public synchronized boolean isEditable()
         { return editable; }

  	/**
  	 * Dirty once any copy has been taken or a transaction exists, even with no reported change.
  	 */
  	public synchronized boolean isDirty()
         { return all != null || transaction != null; }

  	public synchronized boolean isCommiting()
	{ return commiting; }

  	/**
  	 * The first call after a commit or cancel creates the map and fires a state change; repeated
  	 * calls for one id return the same copy.
  	 */
  	public synchronized OmeaObject getEditable(OmeaObjectId id) throws OmeaException 
  	{
		assert editable && !commiting;

  		if(all == null)
		{
			all = new HashMap();
			fireStateChanged();
		}

		OmeaObject object = (OmeaObject)all.get(id);

		if(object != null) 
			return object;
		else 
		{
			// A copy of the master's object is made with this context as its editable owner, so
			// its changes come back through notifyObjectChanged.
			OmeaObject fromMaster = master.get(id);
			OmeaObject copy       = fromMaster.getEditableCopy(this);
			all.put(id, copy);
			return copy; 
		}
	}

  	public synchronized OmeaObject newTransitoryObject(Query pool) throws OmeaException
  	{	
   		assert editable && !commiting;	

		// Dirtiness is read before the transaction and map are created, so a state change is fired
		// only on the move from clean to dirty.
		boolean dirty = isDirty();

		if(transaction == null)
			transaction = createTransaction();

		if(all == null)
			all = new HashMap();

		if(!dirty) fireStateChanged();

		// The new object is built inside the transaction and stored as an editable copy like any
		// fetched object.
		OmeaObject transitory = transaction.buildTransitoryObject(pool).getEditableCopy(this);
		all.put(transitory.getId(), transitory);
		return transitory; 
  	}

	public void addEditableContextListener(EditableContextListener listener)
	{
		synchronized(editableContextListeners)
		{
			editableContextListeners.add(listener);
		}	
	}	

	public void removeEditableContextListener(EditableContextListener listener)
	{
		synchronized(editableContextListeners)
		{
			editableContextListeners.remove(listener);
		}
	}

	/**
	 * Each fire method holds the list's lock through all callbacks and reads the size once before
	 * the loop, so add and remove calls from other threads wait until delivery ends.
	 */
	protected void fireStateChanged()
	{
		synchronized(editableContextListeners)
		{
			int size = editableContextListeners.size();
			for(int i = 0; i < size; i++)
				((EditableContextListener)editableContextListeners.get(i)).stateChanged(this);
		}
	}

	protected void fireChangesCanceled()
	{
		synchronized(editableContextListeners)
                {
                        int size = editableContextListeners.size();
                        for(int i = 0; i < size; i++)
                                ((EditableContextListener)editableContextListeners.get(i)).changesCanceled(this);
                }
	}

	protected void fireChangesCommited()
	{
		synchronized(editableContextListeners)
                {
                        int size = editableContextListeners.size();
                        for(int i = 0; i < size; i++)
                                ((EditableContextListener)editableContextListeners.get(i)).changesCommited(this);
                }
	}

	protected void fireErrorOccured(OmeaException error)
	{
		synchronized(editableContextListeners)
                {
                        int size = editableContextListeners.size();
                        for(int i = 0; i < size; i++)
                                ((EditableContextListener)editableContextListeners.get(i)).errorOccured(this, error);
                }
	}

	protected void fireObjectChanged(OmeaObjectId id)
	{
		synchronized(editableContextListeners)
                {
                        int size = editableContextListeners.size();
                        for(int i = 0; i < size; i++)
                                ((EditableContextListener)editableContextListeners.get(i)).objectChanged(this, id);
                }
	}
}
