package palio.application.util;

import java.util.Collection;

import torn.gui.form.Form;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.plug.DataSource;
import torn.plug.DataTarget;

/**
 * Klasa, która zawiera funkcje obsługujące transfer danych między obiektami a polami danych.
 */

public class DataTransfer
{
    /**
     * Przenosi dane pól z podanego źródła danych do obiektu. Transfer realizowany jest poprzez iterację po wszystkich polach dostarczonych przez
     * źródło danych. W razie natrafienia na pole, którego nie ma w obiekcie, jego nazwa jest ignorowana.
     */

    public static void exportDataToObject(final OmeaObject object, final DataSource dataSource) throws OmeaException
    {
        final OmeaPool pool = object.getPool();

        // Fields that are neither attributes nor references of the pool are skipped. A reference
        // field's value must be an OmeaObjectId for the cast to succeed.
        for (final String fieldName : (Collection<String>) dataSource.getFields())
            if (pool.isAttribute(fieldName))
                object.setAttribute(fieldName, dataSource.getField(fieldName));
            else if (pool.isReference(fieldName))
                object.setReference(fieldName, (OmeaObjectId) dataSource.getField(fieldName));
    }

    /**
     * Odwrotny do funkcji {@link #exportDataToObject(OmeaObject, DataSource)}.
     */

    public static void importDataFromObject(final DataTarget dataTarget, final OmeaObject object) throws OmeaException
    {
        final OmeaPool pool = object.getPool();
        final OmeaException[] error = {null};

        // The object is exposed to the target as a DataSource whose field list is every slot of
        // the pool. Values are read only when the target asks for them.
        dataTarget.importData(new DataSource()
        {
            @Override
            public Collection getFields()
            {
                return pool.getSlotCollection();
            }

            @Override
            public Object getField(final Object fieldName)
            {
                if (error[0] != null)
                    return null;

                final String name = (String) fieldName;

                // A slot that is neither attribute nor reference ends the import with a
                // RuntimeException.
                if (pool.isAttribute(name))
                    return object.getAttribute(name);
                else
                    if (pool.isReference(name))
                        return object.getReference(name);
                    else
                        throw new RuntimeException("what the fuck");
            }
        });

        if (error[0] != null)
            throw error[0];
    }

    /**
     * Wyświetla w formularzu dane obiektu wybranego w obserwowanym selektorze i odświeża je przy każdej zmianie wyboru.
     */

    public static void displayDataInForm(final OmeaContext context, final Form form, final Selector selector, final boolean acceptContents)
    {
        selector.addObjectSelectionListener(new SelectedObjectListener()
        {
            @Override
            public void selectedObjectChanged(final Object previousObjectId, final Object currentObjectId)
            {
                fillForm(context, form, selector);

                if (acceptContents)
                    form.acceptContents();
            }
        });

        // The form is filled and accepted once immediately, whatever acceptContents says. The flag
        // only governs later selection changes.
        fillForm(context, form, selector);
        form.acceptContents();
    }

    private static void fillForm(final OmeaContext context, final Form form, final Selector selector)
    {
        try
        {
            // Realizuje funkcjonalność z opisu funkcji displayDataInForm.

            final OmeaObjectId objectId = (OmeaObjectId) selector.getSelectedItem();

            // With nothing selected, the form is emptied and disabled, so no stale data stays
            // editable.
            if (objectId == null)
            {
                form.clear();
                form.setEnabled(false);
            }
            else
            {
                importDataFromObject(form, context.get(objectId));
                form.setEnabled(true);
            }
        }
        catch (final OmeaException exn)
        {
            // Errors are shown rather than thrown, because this also runs inside the selection
            // listener, which cannot throw them.
            Messages.showErrorMessage(exn);
        }

    }
}
