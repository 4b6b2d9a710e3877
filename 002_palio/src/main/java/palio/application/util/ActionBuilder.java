/*
 * Builds Swing actions and Function callbacks that create, edit and delete objects of an
 * OmeaEnvironment from a Selector-driven view. Each action_* method wraps a Function in an
 * ExtendedAction with an icon and locale texts, and the Function does the work. All writes go
 * through the environment's shared local context: objects are fetched editable or built
 * transitory, changed, then committed, and an OmeaException leads to cancelChanges plus an error
 * message. Create and edit open modal form frames, each reached through one WindowPopupProxy held
 * by its Function, and after a commit the new or edited id is selected in the selector.
 */
package palio.application.util;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JViewport;

import palio.application.gui.StandardFormFrame;
import palio.application.session.OmeaEnvironment;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.form.FieldValidationException;
import torn.gui.form.Form;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.gui.input.InputDialog;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

public class ActionBuilder
{
	/**
	 * Attribute names tried in this order to get a display text for an object in a deletion
	 * prompt.
	 */
	private static final String slots[] = {"name", "code", "login", "systemId"};

	/**
	 * When triggered, the action calls resetAll on the given model through MethodInvocation. The
	 * text and icon are looked up each time this method runs.
	 */
	public static Action defaultRefreshAction(ObjectSetModel model)
	{
		return new GenericAction(CommonsLanguage.getText("generics.refresh"), 
			new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/refresh.gif")),
			new MethodInvocation(model, "resetAll"));
	}


	/**
	 * The returned Function takes either a Collection of OmeaObjectId or a single id, so it can be
	 * fed the selector's whole selection as action_delete does.
	 */
	public static Function delete_selected(final Component c, final OmeaEnvironment context, final ActionLocale names)
	{
		return new Function(1)
		{
			public Object invoke(Object arg)
			{
				if(arg instanceof Collection)
				{
					Collection coll = (Collection)arg;
					// A size of 1 goes to delete, which names the object in its prompt; a size of
					// 3 goes to deleteAll with a generic prompt; 0 does nothing and shows no
					// dialog.
					switch(coll.size())
					{
						case 0: break;
						case 1: delete(c, context, (OmeaObjectId)coll.iterator().next(), names); break;
						default: deleteAll(c, context, coll, names);
					}	
				}	
				else
				{
					// Any non-Collection argument is cast to OmeaObjectId, so another type fails
					// with ClassCastException.
					delete(c, context, (OmeaObjectId)arg, names);
				}
				return null;
			}
		};
	}

	/**
	 * The argument must be an OmeaObjectSetModel. Every object of the model is deleted, using the
	 * same split by count as delete_selected.
	 */
	public static Function delete_all(final Component c, final OmeaEnvironment context, final ActionLocale names)
	{
                return new Function(1)
                {
			public Object invoke(Object arg)
			{
				OmeaObjectSetModel model = (OmeaObjectSetModel)arg;
				switch(model.getObjectCount())
				{
					case 0: break;
					case 1: delete(c, context, model.getObjects().iterator().next(), names); break;
					default: deleteAll(c, context, model.getObjects(), names);
				}

                        	return null;
			} 
		};
    	}

    	/**
    	 * Example: if the id's pool has no "name" attribute but has "code", the object's "code"
    	 * value is returned. If the pool has none of the slots, a SimplePool.Id yields its key's
    	 * text and any other id yields its toString.
    	 */
    	private static String getGenericRepresentation(OmeaContext context, OmeaObjectId id) throws OmeaException
    	{
        	for(int slot = 0; slot < slots.length; slot++)
        	{
          		// The object is only loaded from the context once a slot is found, and the value
          		// is cast to String.
          		if(id.getPool().isAttribute(slots[slot])) 
				return (String)context.get(id).getAttribute(slots[slot]);
            	}

        	if(id instanceof SimplePool.Id) return ((SimplePool.Id)id).getKey().toString();

        	return id.toString();
    	}

	/**
	 * The confirmation sits inside the try because building its text may load the object and
	 * throw. If the user declines, nothing has been changed yet.
	 */
	private static void delete(Component component, OmeaEnvironment environment, OmeaObjectId id, ActionLocale locale)
	{
		try
		{
			if(!Messages.confirm(component, locale.confirmItemDeletion(getGenericRepresentation(environment.context(), id)))) return;
                        // The object is fetched as an editable copy in the shared local context
                        // and made transitory there; only the commit below sends this on.
                        environment.sharedLocalContext().getEditable(id).makeTransitory();
                        environment.sharedLocalContext().commitChanges();
		}
		catch(OmeaException exc)
		{
			// Undoes the pending state of the shared local context so a failed deletion leaves
			// nothing staged for a later commit.
			environment.sharedLocalContext().cancelChanges();
			Messages.showErrorMessage(exc);
		}
	}

	/**
	 * Unlike delete, the prompt needs no lookup, so it comes before the try.
	 */
	private static void deleteAll(Component component, OmeaEnvironment environment, Collection collection, ActionLocale locale)
	{
		if(! Messages.confirm(component, locale.confirmItemsDeletion())) return;

		try
		{
			// All objects are marked first and committed together once, so an exception on any of
			// them cancels the whole batch rather than leaving part of it committed.
			for(Iterator iter = collection.iterator(); iter.hasNext();)
				environment.sharedLocalContext().getEditable((OmeaObjectId)iter.next()).makeTransitory();

			environment.sharedLocalContext().commitChanges();
		}
		catch(OmeaException exc)
		{
			environment.sharedLocalContext().cancelChanges();
			Messages.showErrorMessage(exc);
		}
	}

	/**
	 * Handler is both the Function and the Factory for its own popup proxy, so the frame is built
	 * by createObject only when the proxy asks for it. The Function takes no argument and returns
	 * null, so action_create selects nothing itself; GenericCreateItemFrame selects the new id
	 * after committing.
	 */
	public static Function create_form(final Selector selector,
					   final OmeaEnvironment context,
					   final String itemType,
					   final Factory      formFactory,
					   final OmeaObjectSetup objectSetup,
					   final FormSetup       formSetup,
					   final ActionLocale names)
	{
		class Handler extends Function implements Factory
		{
			final WindowPopupProxy popupProxy;

			public Handler()
			{
				super(0);
				// The proxy is made once per Handler, so every invoke goes through the same proxy
				// and factory.
				popupProxy = WindowPopupManager.reuseOneWindow(this);
			}

                        public Object invoke()
			{
				popupProxy.popupWindow();
				return null;
			}

			public Object createObject()
			{
				return new GenericCreateItemFrame(selector.getPane(), context, itemType, selector, formFactory, objectSetup, formSetup, names);
			}
		}

		return new Handler();
	}

	/**
	 * Creates an object with no attributes set in the pool for itemType and returns its id, which
	 * action_create then selects. On failure it returns null, which action_create treats as
	 * nothing to select.
	 */
	public static Function create_empty(final Component c, final OmeaEnvironment context, final String itemType)
	{
                return new Function(0)
                {
			public Object invoke()
			{
				try
				{
					OmeaObject object = context.sharedLocalContext().newTransitoryObject(Queries.all(context.pool(itemType)));
					// The object is built transitory in the shared context and then made permanent
					// before the commit.
					object.makePermanent();
					context.sharedLocalContext().commitChanges();
                        		return object.getId();
				}
				catch(OmeaException exc)
				{
					context.sharedLocalContext().cancelChanges();
					Messages.showErrorMessage(exc);
					return null;
				}
			}
                };
	}

	/**
	 * Asks for a name first; a null answer returns null with no object created. The name is stored
	 * in the "name" attribute before the commit.
	 */
	public static Function create_askForName(final Component c, final OmeaEnvironment context, final String itemType)
	{
		return new Function(0)
		{
                	public Object invoke()
                	{
                        	String name = InputDialog.getUserInput(c, CommonsLanguage.getText("input.name"));

                        	if(name != null)
                        	{
                                	try
                                	{
                                        	OmeaObject object = context.sharedLocalContext().newTransitoryObject(Queries.all(context.pool(itemType)));
                                        	object.makePermanent();
                                        	object.setAttribute("name", name);
                                        	context.sharedLocalContext().commitChanges();
                                        	return object.getId();
                                	}
                                	catch(OmeaException exc)
                                	{
                                        	context.sharedLocalContext().cancelChanges();
                                        	Messages.showErrorMessage(exc);
                                	}
                        	}

                        	return null;
                	}
		};
	}

	/**
	 * The edit frame factory is given the nested class's binary name and six constructor arguments
	 * in the order GenericEditItemFrame's constructor declares them; changing either means
	 * changing the other.
	 */
	public static Function edit_form(Selector selector, OmeaEnvironment environment, Object itemType, Factory factory, ActionLocale locale)
	{
		final Factory editFrameFactory = Dynamic.
				factory(ActionBuilder.class.getName() + "$GenericEditItemFrame", Frame.class,
						new Object[]{selector.getPane(), environment, itemType, selector, factory, locale});

                // One proxy is made per call of edit_form and shared by every invocation of the
                // returned Function.
                final WindowPopupProxy popupProxy = WindowPopupManager.reuseOneWindow(editFrameFactory);

		return new Function(1)
		{
			// The proxy's window is cast to GenericEditItemFrame, which holds because the factory
			// above builds only that class.
			public Object invoke(Object item)
			{
				((GenericEditItemFrame)popupProxy.getWindow()).editItem(item);
				return null;
			}
		};
	}	

	/**
	 * Wraps any frame factory in a no-argument Function that pops up the frame through one proxy
	 * created when the Function is built.
	 */
	public static Function showFrameFromFactory(final Factory frameFactory)
	{
		class Handler extends Function
		{
			final WindowPopupProxy popupProxy;	

			public Handler()
			{
				super(0);
                        	popupProxy = WindowPopupManager.reuseOneWindow(frameFactory);
			}

			public Object invoke()
			{
				popupProxy.popupWindow();
				return null;
			}
		}

		return new Handler();
	}

	/**
	 * actionImpl is invoked with no argument; a non-null result is taken as the new item and
	 * selected.
	 */
	public static Action action_create(final Selector selector, final Function actionImpl, final ActionLocale locale)
	{
		return new ExtendedAction("Dodaj", 
			new Property(Action.SHORT_DESCRIPTION, locale.creation()),
			new Property("MenuItemIcon", ResourceManager.getIcon("cool/plus.gif")),
			new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/plus.gif")))
                {
                        public void actionPerformed(ActionEvent e)
                        {
                        	Object result = actionImpl.invoke();

				if(result != null)
				{
					try
					{
						// selector may be null here, the only place it is checked; a veto from a
						// selection listener leaves the selection as it was, while the created
						// object stays committed.
						if(selector != null) selector.setSelectedItem(result);
					}
					catch(VetoException exc)
					{
						// nie bedziemy zaznaczac - ktos zawetowal
					}
				}
                        }
                };
	}


	/**
	 * The whole selection is passed as one Collection; an empty selection skips the call.
	 */
	public static Action action_delete(final Selector selector, final Function actionImpl, final ActionLocale locale)
	{
        	ExtendedAction action = 
			new ExtendedAction("Usuń", 
						new Property(Action.SHORT_DESCRIPTION, locale.deletion()),
						new Property("MenuItemIcon", ResourceManager.getIcon("cool/minus.gif")),
						new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/minus.gif")))
		{
			public void actionPerformed(ActionEvent e)
                	{
                        	Collection set = selector.getSelectedItems();
				if(!set.isEmpty()) actionImpl.invoke(set);
			}
                };

		enableWhenItemSelected(selector, action);
		return action;
	}


	/**
	 * Only a selected item that is an OmeaObjectId reaches actionImpl; any other selection makes
	 * the click do nothing.
	 */
	public static Action action_edit(final Selector selector, final Function actionImpl, final ActionLocale locale)
	{
        	ExtendedAction action = 
			new ExtendedAction("Edytuj", 
						   new Property(Action.SHORT_DESCRIPTION, locale.edition()),
						   new Property("MenuItemIcon", ResourceManager.getIcon("cool/edit.gif")),
						   new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/edit.gif")))
		{
			public void actionPerformed(ActionEvent e)
			{
				Object result = selector.getSelectedItem();
				if(result instanceof OmeaObjectId) actionImpl.invoke(result);
			}
		};

		enableWhenItemSelected(selector, action);
		return action;
	}

	/**
	 * The selected item is passed to invocation; the action is enabled only while something is
	 * selected.
	 */
	public static Action action_generic(final String name, final String icon,
					    final Selector selector,
					    final Function  invocation)
	{
		ExtendedAction action =
			new ExtendedAction(name,
						   new Property("MenuItemIcon", ResourceManager.getIcon(icon)),
						   new Property(Action.SMALL_ICON, ResourceManager.getIcon(icon)))
		{
			public void actionPerformed(ActionEvent e)
			{
				Object value = selector.getSelectedItem();
				if(value != null) invocation.invoke(value);
			}
		};

		enableWhenItemSelected(selector, action);
                return action;
	}


	/**
	 * Variant without a selector: GenericAction calls invocation directly and the enabled state is
	 * never tied to anything.
	 */
	public static Action action_generic(final String name, final String icon,
					    final Function  invocation)
	{
		return new GenericAction(name, 
			    new Property("MenuItemIcon", ResourceManager.getIcon(icon)),
			    new Property(Action.SMALL_ICON, ResourceManager.getIcon(icon)),
			    invocation);	
	}

	/**
	 * Composes action_delete with delete_selected, using the selector's pane as the dialog parent.
	 */
	public static Action action_delete_selected(final Selector selector, final OmeaEnvironment environment, final ActionLocale locale)
	{ 
		return action_delete(selector, delete_selected(selector.getPane(), environment, locale), locale);
	}

	public static Action action_create_form(final Selector selector,
					 final String itemType,
					 final OmeaEnvironment context, 
					 final Factory formFactory,
					 final OmeaObjectSetup objectSetup,
					 final FormSetup	   formSetup,
					 final ActionLocale names)
	{
		return action_create(selector, create_form(selector, context, itemType, formFactory, objectSetup, formSetup, names), names);
	}	

	public static Action action_create_form(final Selector selector,
                                         final String itemType,
                                         final OmeaEnvironment context,
                                         final Factory formFactory,
                                         final OmeaObjectSetup objectSetup,
                                         final ActionLocale names)
	{
		// Passes no FormSetup, so the create frame falls back to filling a "parent" field from the
		// selection.
		return action_create(selector, create_form(selector, context, itemType, formFactory, objectSetup, null, names), names);
	}

	public static Action action_create_form(final Selector selector,
                         final String itemType,
                         final OmeaEnvironment context,
                         final Factory formFactory,
                         final ActionLocale names)
	{
		// Passes neither an object initializer nor a FormSetup.
		return action_create(selector, create_form(selector, context, itemType, formFactory, null, null, names), names);
	}

	/**
	 * Uses a caller-supplied frame instead of the generic create frame; the selector is only used
	 * if the Function returns a result, and showFrameFromFactory always returns null.
	 */
	public static Action action_create_frame(final Selector selector,
                                                 final Factory framefactory,
                                                 final ActionLocale names)
	{
		return action_create(selector, showFrameFromFactory(framefactory), names);
	}

	/**
	 * Edit counterpart of action_create_form, built from edit_form and action_edit.
	 */
	public static Action action_edit_form(final Selector selector,
									final String itemType,
									final OmeaEnvironment context,
									final Factory formFactory,
									final ActionLocale names)
	{
		return action_edit(selector, edit_form(selector, context, itemType, formFactory, names), names);
	}

	/**
	 * The listener reads the selector's current item rather than the event's arguments, so the
	 * state matches getSelectedItem at each change.
	 */
	public static void enableWhenItemSelected(final Selector selector, final Action act)
	{
		selector.addObjectSelectionListener(new SelectedObjectListener()
		{
			public void selectedObjectChanged(Object selection, Object neighbour)
			{
				act.setEnabled(selector.getSelectedItem() != null);		
			}
		});

		// Sets the initial state now, since the listener only reacts to later changes.
		act.setEnabled(selector.getSelectedItem() != null);	
	}


	/**
	 * Keeps the action enabled exactly while the set has at least one object.
	 */
	public static void enableWhenSetNotEmpty(final ObjectSetModel<?> set, final Action act)
	{
		set.addObjectSetListener(new ObjectSetListener()
		{
			public void contentChanged()
			{
				act.setEnabled(set.getObjectCount() > 0);
			}

			public void objectInserted(Object object)
			{
				// After an insertion the set holds at least one object, so no count is needed.
				act.setEnabled(true);
			}

			public void objectRemoved(Object object)
			{
				act.setEnabled(set.getObjectCount() > 0);
			}
		});

		act.setEnabled(set.getObjectCount() > 0);
	}


	/**
	 * Modal form frame that creates one new object per confirmation. The form is built once in the
	 * constructor and returned by createForm each time, and CLEAR_ON_SHOW is among the flags
	 * passed to the frame.
	 */
	private static class GenericCreateItemFrame extends StandardFormFrame
	{
		private final String           itemType;
	   	private final OmeaEnvironment  context;
		private final Selector	       selector;
		private final OmeaObjectSetup  initializer;
		private final FormSetup	       formSetup;
		private final Form	       form;

		public GenericCreateItemFrame(Component component, 
				       OmeaEnvironment context, 
				       String itemType,
				       Selector selector, 
				       Factory factory,
				       OmeaObjectSetup initializer,
				       FormSetup	   formSetup,
				       ActionLocale locale)
		{
			super(locale.creation(), OK_ON_ENTER | CANCEL_ON_ESC | CANCEL_BUTTON | CLEAR_ON_SHOW);

			this.context     = context;
			this.itemType    = itemType;
			this.selector    = selector;
			this.initializer = initializer;
			this.formSetup   = formSetup;

			form = (Form)factory.createObject();
			setModal(true);
			// Owner, layout and size are set up before the frame is centred.
			setParentFrameFromComponent(component);
			setupFrame();
			pack();

			// When the component sits in a JViewport, such as a list in a scroll pane, the frame
			// is centred on the viewport instead of the whole list.
			if(component.getParent() instanceof JViewport) 
				component = component.getParent();

			GUIUtils.centerOn(this, component);
		}

		protected Form createForm()
		{
			return form;
		}

		/**
		 * Returns true only after the commit succeeded; on OmeaException the shared context is
		 * cancelled and false is returned.
		 */
		protected boolean performAction()
		{
			try
			{
				OmeaObject object = context.sharedLocalContext().newTransitoryObject(Queries.all(context.pool(itemType)));
				object.makePermanent();
				
				// The optional initializer sees the new permanent object before form data is
				// copied onto it.
				if(initializer != null) initializer.performAction(object);	

				DataTransfer.exportDataToObject(object, getForm());
				context.sharedLocalContext().commitChanges();
				// The frame is closed before selecting, and a vetoed selection does not undo the
				// commit.
				close();

				try
				{
					selector.setSelectedItem(object.getId());
				}
				catch(VetoException exc)
				{
					// nie bedziemy zaznaczac - ktos nie chce
				}

				return true;
			}
			catch(OmeaException exc)
			{
    				context.sharedLocalContext().cancelChanges();
	    			Messages.showErrorMessage(exc);
				return false;
    			}
		}

		/**
		 * A FormSetup, if given, prepares the form each time the frame is about to show; if it
		 * fails, the error is shown and the frame is not shown.
		 */
		protected boolean canShowFrame()
		{
			if(!super.canShowFrame()) return false;

			if(formSetup != null)
			{
				try
				{
					formSetup.setupForm(form);
				}
				catch(OmeaException exc)
				{
					Messages.showErrorMessage(exc);
					return false;
				}
					
			}
			else if(form.getFields().contains("parent"))
			{
				form.setField("parent", selector.getSelectedItem());
			}

			return true;
		}
	}

	// dynamicznie tworzony przez edit_form
	public static class GenericEditItemFrame extends StandardFormFrame
	{
		/**
		 * Stored but not read by any method of this class.
		 */
		final Object itemType;
		final Selector selector;
		final OmeaEnvironment context;
		final Form form;
       	 
		/**
		 * Same construction and centring as GenericCreateItemFrame but without CLEAR_ON_SHOW,
		 * since editItem fills the form before showing.
		 */
		public GenericEditItemFrame(Component component, 
				       OmeaEnvironment context,
				       Object itemType,
				       Selector selector, 
				       Factory factory,
				       ActionLocale locale)
		{
			super(locale.edition(), OK_ON_ENTER | CANCEL_ON_ESC | CANCEL_BUTTON);

			this.context  = context;
			this.itemType = itemType;
			this.selector = selector;
			form = (Form)factory.createObject();

			setModal(true);
			setParentFrameFromComponent(component);
			setupFrame();
			pack();

			if(component.getParent() instanceof JViewport) 
				component = component.getParent();

			GUIUtils.centerOn(this, component);
		}

		protected Form createForm()
		{
			return form;
		}

		/**
		 * The object written is the selector's current item at confirmation time; a non-id
		 * selection makes the call return false without touching the context.
		 */
		protected boolean performAction()
		{
			Object selected = selector.getSelectedItem();
			if(!(selected instanceof OmeaObjectId)) return false;
			OmeaObjectId id = (OmeaObjectId)selected;

			try
			{
				// When the form edits a "parent" field, the new parent is checked against the
				// edited id before any data is written, so a rejected cycle changes nothing.
				if(form.getFields().contains("parent")) 
					Utils.checkForCircularity(context.context(), id, (OmeaObjectId)getForm().getField("parent"), "parent");

				// Form values are copied onto an editable copy from the shared local context, then
				// committed.
				DataTransfer.exportDataToObject(context.sharedLocalContext().getEditable(id), getForm());
				context.sharedLocalContext().commitChanges();
				close();

				try
				{
					selector.setSelectedItem(id);
				}
				catch(VetoException exc)
				{
					// nie bedziemy zaznaczac - ktos nie chce
				}

				return true;
			}
			catch(FieldValidationException exc)
			{
				context.sharedLocalContext().cancelChanges();
				Messages.showErrorMessage(exc);
				return false;
			}
			catch(OmeaException exc)
			{
				context.sharedLocalContext().cancelChanges();
				Messages.showErrorMessage(exc);
				return false;
			}
		}

		/**
		 * Loads the selected object through the environment's read context, copies its attributes
		 * into the form, then shows the frame; a load failure shows an error and no frame.
		 */
		public void editItem(Object id)
		{
			Object selected = selector.getSelectedItem();
			if(!(selected instanceof OmeaObjectId)) return;
			
			try
			{
				OmeaObject object = context.context().get((OmeaObjectId)selected);
				DataTransfer.importDataFromObject(getForm(), object);
				show();
			}
			catch(OmeaException exc)
			{
				Messages.showErrorMessage(exc);
			}	
		}
	}
}
