/*
 * Static helpers that add fields to a torn StandardForm and attach the usual validators. A
 * required field gets FieldValidators.notNull, a positive maxChars gets maxChars, and a
 * NumberRange gets withinRange. Optional choice fields get an extra "none" entry that the form's
 * get and set methods translate to and from null. createChoiceButton opens a popup SelectionFrame
 * and writes the chosen object back into a field.
 */
package palio.application.gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.ListModel;

import palio.application.util.CommonsLanguage;

import torn.delegate.SelectionDelegate;
import torn.gui.AugmentedListModel;
import torn.gui.DataModels;
import torn.gui.GUIUtils;
import torn.gui.form.FieldGetMethod;
import torn.gui.form.FieldSetMethod;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.FormField;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupHandler;
import torn.gui.frame.WindowPopupProxy;
import torn.util.NumberRange;

public class FormUtils
{
    /**
     * A required field lists the choices as given. An optional one adds a localised entry wrapped
     * in parentheses, which stands for null. For example, if the text is none, the entry reads
     * (none).
     */
    public static void addChoiceField(StandardForm form, String fieldName, String fieldTitle,
                                      boolean required, ListModel choices, Component parentForPopups)
    {
        if (required)
        {
            form.addChoiceField(fieldName, fieldTitle, DataModels.createComboBoxModel(choices),
                                parentForPopups, 2);
        } else
        {
            addChoiceFieldWithNullOption(form, fieldName, fieldTitle, choices,
                                         '(' + CommonsLanguage.getText("generics.none") + ')',
                                         parentForPopups, 0);
        }
    }

    /**
     * The flag passed to addStringField depends only on required. A maxChars of zero or less adds
     * no length validator.
     */
    public static void addStringField(StandardForm form, String fieldName, String fieldTitle,
                                      boolean required, int maxChars)
    {
        form.addStringField(fieldName, fieldTitle, required ? 2 : 0);

        if (required)
        {
            form.addFieldValidator(fieldName, FieldValidators.notNull());
        }

        if (maxChars > 0)
        {
            form.addFieldValidator(fieldName, FieldValidators.maxChars(maxChars));
        }
    }

    public static void addTextAreaField(StandardForm form, String fieldName, String fieldTitle,
                                        boolean required, int maxChars)
    {
        form.addTextAreaField(fieldName, fieldTitle, 6,
                              (required ? 2 : 0) | 0x80 | 0x400);

        if (required)
        {
            form.addFieldValidator(fieldName, FieldValidators.notNull());
        }

        if (maxChars > 0)
        {
            form.addFieldValidator(fieldName, FieldValidators.maxChars(maxChars));
        }
    }

    /**
     * A non-null range is used twice: it is passed to the numeric field, and it is also added as a
     * withinRange validator. The flag combines the required and allowDecimal choices.
     */
    public static void addNumerField(StandardForm form, String fieldName, String fieldTitle,
                                     Class valueClass, boolean required, boolean allowDecimal,
                                     NumberRange numberRange)
    {
        if (numberRange != null)
        {
            form.addNumericField(fieldName, fieldTitle, valueClass, numberRange,
                                 (required ? 2 : 0) |
                                         (allowDecimal ? 512 : 0));
        } else
        {
            form.addNumericField(fieldName, fieldTitle, valueClass,
                                 (required ? 2 : 0) |
                                         (allowDecimal ? 512 : 0));
        }

        if (required)
        {
            form.addFieldValidator(fieldName, FieldValidators.notNull());
        }

        if (numberRange != null)
        {
            form.addFieldValidator(fieldName, FieldValidators.withinRange(numberRange));
        }
    }

    /**
     * The button cannot request focus, so clicking it does not take focus from the form's fields.
     */
    public static Component createChoiceButton(final StandardForm form, final String fieldName,
                                               WindowPopupProxy proxy)
    {
        final JButton button = new JButton("  ...  ");
        button.setRequestFocusEnabled(false);

        final SelectionDelegate selection = new SelectionDelegate()
        {
            public void objectSelected(Object selectedObject)
            {
                form.setFieldAsUser(fieldName, selectedObject);
            }
        };

        // Each popped-up window is prepared before it is shown. It must be a SelectionFrame,
        // because the cast fails otherwise. It gets a delegate that writes the selection into the
        // field through setFieldAsUser, it is preselected with the field's current value, and it
        // is parented on and centred over the button.
        final WindowPopupProxy decoratedProxy = WindowPopupManager.decorateProxy(proxy, new WindowPopupHandler()
        {
            public void prepareWindow(Window window)
            {
                SelectionFrame selectionFrame = (SelectionFrame) window;
                selectionFrame.setSelectionDelegate(selection);
                selectionFrame.setSelectedObject(form.getField(fieldName));
                selectionFrame.setParentFrameFromComponent(button);
                GUIUtils.centerOn(selectionFrame, button);
            }
        });

        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                decoratedProxy.popupWindow();
            }
        });

        return button;
    }

    /**
     * The setter shows nullValue in place of null, and the getter returns null for any value that
     * nullValue.equals. nullValue must therefore be non-null, and any real choice equal to it
     * reads back as null.
     */
    private static void setValueForNull(Form form, Object fieldId, final Object nullValue)
    {
        form.setFieldSetMethod(fieldId, new FieldSetMethod()
        {
            public void set(FormField field, Object value)
            {
                field.setContentsImpl(value == null ? nullValue : value);
            }
        });

        form.setFieldGetMethod(fieldId, new FieldGetMethod()
        {
            public Object get(FormField field)
            {
                Object value = field.getContentsImpl();
                return (!nullValue.equals(value)) ? value : null;
            }
        });
    }

    private static void addChoiceFieldWithNullOption(StandardForm form, Object fieldId, String fieldTitle,
                                                     ListModel choices, Object nullOption,
                                                     Component parentForPopups, int flags)
    {
        // The null option is added to the caller's choices through an AugmentedListModel, so the
        // caller's ListModel itself is not given an extra entry.
        AugmentedListModel augmentedList = new AugmentedListModel(choices, new Object[]{nullOption});
        form.addChoiceField(fieldId, fieldTitle, DataModels.createComboBoxModel(augmentedList),
                            parentForPopups, flags);

        setValueForNull(form, fieldId, nullOption);
    }
}
