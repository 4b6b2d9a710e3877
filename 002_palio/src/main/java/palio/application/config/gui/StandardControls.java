/*
 * Adapts common Swing and toolkit input components to the Control interface, and binds any Control
 * to a configuration Element through asXML. Text fields and combo boxes report changes as document
 * or action events, not ChangeEvents. For these, each added ChangeListener is wrapped in an
 * EventForwarder registered on the real event source. Removal finds that wrapper again by the
 * identity of the listener it holds. asXML keeps the control and the element in sync in both
 * directions, and a flag stops a write from the control from echoing back into it.
 */
package palio.application.config.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Date;
import java.util.EventListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import palio.application.config.Configuration.Element;
import palio.application.config.ConfigurationListener;

import torn.gui.ColorField;
import torn.gui.DateField;
import torn.gui.JRadioGroup;
import torn.gui.NumericField;
import torn.gui.TimeField;
import torn.gui.TimestampField;
import torn.omea.utils.JavaUtils;
import torn.util.CollectionUtils;
import torn.util.FormatHandler;

/**
 * Defines few wrappers to present often used components as <code>Controls</code>.
 */

public class StandardControls {

  /**
   * Returns the first forwarder whose wrapped listener is the same object as search, or null if
   * none is found. If one listener was added twice, each removal call detaches only one of its
   * forwarders.
   */
  private static EventForwarder findEventForwarderMasqueradingAs(EventListener[] listeners, ChangeListener search)
  {
    for (int i=0; i<listeners.length; i++)
    {
      EventListener v = listeners[i];
      if (v instanceof EventForwarder)
        if (((EventForwarder) v).listener == search)
          return (EventForwarder) v;
    }
    return null;
  }

  public static Control asControl(final NumericField field)
  {
    return new Control() {
      public Object getValue() {return field.getValue(true);}
      public void setValue(Object value) {field.setValue((Number) value);}

      public void addChangeListener(ChangeListener listener) {field.addChangeListener(listener);}
      public void removeChangeListener(ChangeListener listener) {field.removeChangeListener(listener);}

      public boolean isEditable() {return field.isEditable();}
      public void setEditable(boolean editable) {field.setEditable(editable);}
      public Component getPane() {return field;}
    };
  }

  /**
   * Wraps JTextField. In this case event source is the document, not the field. Thus
   * callbacks are delegated to a special EventForwarder.
   */
  public static Control asControl(final JTextField field)
  {
    return new Control() {
      public Object getValue() {return field.getText();}
      // A null value shows as an empty field rather than failing the String cast.
      public void setValue(Object value) {field.setText(value == null ? "" : (String) value);}

      // A new forwarder is created on every call and attached to the document. Its events
      // therefore name the text field as their source, not the document.
      public void addChangeListener(ChangeListener listener)
      {field.getDocument().addDocumentListener(new EventForwarder(listener, field));}

      public void removeChangeListener(ChangeListener listener)
      {
        // Document itself offers no way to list listeners, so the field's document must be an
        // AbstractDocument; any other document type makes this cast throw.
        EventForwarder forwarder = findEventForwarderMasqueradingAs(((AbstractDocument) field.getDocument()).getDocumentListeners(), listener);
        if (forwarder != null) field.getDocument().removeDocumentListener(forwarder);
      }

      public boolean isEditable() {return field.isEditable();}
      public void setEditable(boolean editable) {field.setEditable(editable);}
      public Component getPane() {return field;}
    };
  }

  public static Control asControl(final DateField field)
  {
    return new Control() {
      public Object getValue() {return field.getValue();}
      public void setValue(Object value) {field.setValue((Date) value);}

      public void addChangeListener(ChangeListener listener) {field.addChangeListener(listener);}
      public void removeChangeListener(ChangeListener listener) {field.removeChangeListener(listener);}

      public boolean isEditable() {return field.isEditable();}
      public void setEditable(boolean editable) {field.setEditable(editable);}
      public Component getPane() {return field;}
    };
  }

  public static Control asControl(final TimestampField field)
  {
    return new Control() {
      public Object getValue() {return field.getValue();}
      public void setValue(Object value) {field.setValue((Date) value);}

      public void addChangeListener(ChangeListener listener) {field.addChangeListener(listener);}
      public void removeChangeListener(ChangeListener listener) {field.removeChangeListener(listener);}

      public boolean isEditable() {return field.isEditable();}
      public void setEditable(boolean editable) {field.setEditable(editable);}
      public Component getPane() {return field;}
    };
  }

  public static Control asControl(final TimeField field)
  {
    return new Control() {
      public Object getValue() {return field.getValue();}
      public void setValue(Object value) {field.setValue((Date) value);}

      public void addChangeListener(ChangeListener listener) {field.addChangeListener(listener);}
      public void removeChangeListener(ChangeListener listener) {field.removeChangeListener(listener);}

      public boolean isEditable() {return field.isEditable();}
      public void setEditable(boolean editable) {field.setEditable(editable);}
      public Component getPane() {return field;}
    };
  }

  //----------------------------------------------------------------------------------------

  public static Control asControl(final JCheckBox field)
  {
    return new Control() {
      public Object getValue() {return field.isSelected();}
      // Anything other than Boolean.TRUE, including null, clears the check box.
      public void setValue(Object value) {field.setSelected(Boolean.TRUE.equals(value));}

      public void addChangeListener(ChangeListener listener) {field.addChangeListener(listener);}
      public void removeChangeListener(ChangeListener listener) {field.removeChangeListener(listener);}

      // A JCheckBox has no editable state, so read-only mode is shown by disabling it.
      public boolean isEditable() {return field.isEnabled();}
      public void setEditable(boolean editable) {field.setEnabled(editable);}
      public Component getPane() {return field;}
    };
  }

  public static Control asControl(final ColorField field)
  {
    return new Control() {
      public Object getValue() {return field.getValue();}
      public void setValue(Object value) {field.setValue((Color) value);}

      public void addChangeListener(ChangeListener listener) {field.addChangeListener(listener);}
      public void removeChangeListener(ChangeListener listener) {field.removeChangeListener(listener);}

      public boolean isEditable() {return field.isEditable();}
      public void setEditable(boolean editable) {field.setEditable(editable);}
      public Component getPane() {return field;}
    };
  }

  // -------------------------------------------------------------------------------

  /**
   * Wraps JComboBox. Action events of the combo box are delegated to listeners
   * through a special EventForwarder.
   */
  public static Control asControl(final JComboBox box)
  {
    // With null values, the selected item itself is the control's value.
    return asControl(box, null);
  }

  public static Control asControl(final JComboBox field, final Object[] values)
  {
    return new Control() {
      // With values given, the selected position picks the parallel entry. For example, values
      // {"a","b"} with the second item selected yields "b".
      public Object getValue() {return (values == null) ? field.getSelectedItem() : values[field.getSelectedIndex()];}
      public void setValue(Object value)
      {
        if (values == null)
          field.setSelectedItem(value);
        else
        {
          int index = CollectionUtils.indexOf(values, value);
          // A value missing from values falls back to the first item. For example, setting "c"
          // against {"a","b"} selects index 0.
          if (index == -1) field.setSelectedIndex(0);
          else field.setSelectedIndex(index);
        }
      }

      public void addChangeListener(ChangeListener listener) {field.addActionListener(new EventForwarder(listener, field));}
      public void removeChangeListener(ChangeListener listener)
      {
        // getListeners returns every action listener on the box, including ones added elsewhere.
        // Only forwarders wrapping this exact listener match.
        EventForwarder forwarder = findEventForwarderMasqueradingAs(field.getListeners(ActionListener.class), listener);
        if (forwarder != null) field.removeActionListener(forwarder);
      }

      public boolean isEditable() {return field.isEditable();}
      public void setEditable(boolean editable) {field.setEditable(editable);}
      public Component getPane() {return field;}
    };
  }

  public static Control asControl(JRadioGroup group)
  {return asControl(group, null);}

  public static Control asControl(final JRadioGroup field, final Object[] values)
  {
    return new Control() {
      // The values mapping works the same way as in the combo box wrapper above.
      public Object getValue() {return (values == null) ? field.getSelectedItem() : values[field.getSelectedIndex()];}
      public void setValue(Object value)
      {
        if (values == null)
          field.setSelectedItem(value);
        else
        {
          int index = CollectionUtils.indexOf(values, value);
          // An unknown value selects the first radio button.
          if (index == -1) field.setSelectedIndex(0);
          else field.setSelectedIndex(index);
        }
      }

      // The radio group fires ChangeEvents itself, so no forwarder is needed.
      public void addChangeListener(ChangeListener listener) {field.addChangeListener(listener);}
      public void removeChangeListener(ChangeListener listener) {field.removeChangeListener(listener);}

      public boolean isEditable() {return field.isEnabled();}
      public void setEditable(boolean editable) {field.setEnabled(editable);}
      public Component getPane() {return field;}
    };
  }

  // -------------------------------------------------------------------------------

  /**
   * Wraps a control making it hookable to an Element. The control value is written
   * to the element as text formatted by the handler; an empty value clears the
   * element. Element text that cannot be parsed clears the element and the control
   * shows the default value.
   */
  public static XMLControl asXML(final Control field, final FormatHandler handler, final Object defaultValue)
  {
    // Until setElement supplies an element, the control stays empty and read-only.
    field.setValue(null);
    field.setEditable(false);

    // Acts as a ChangeListener on the control and as a ConfigurationListener on the element,
    // copying edits in each direction.
    class ControlXML implements XMLControl, ChangeListener, ConfigurationListener
    {
      private Element element = null;
      /**
       * Set while stateChanged writes into the element. The contentChanged callback that write
       * triggers must not push the value back into the control being edited.
       */
      boolean ignoreConfigurationChange = false;

      public void setElement(Element aElement)
      {
        // The old element and the control are unhooked first, so later events cannot write into
        // the element that is being replaced.
        if (element != null)
        {
          field.removeChangeListener(this);
          element.removeConfigurationListener(this);
        }

        element = aElement;
        // The value is loaded before any listener is attached, so this setValue does not trigger
        // stateChanged and write the same text straight back.
        field.setValue((element != null) ? getObject(element, handler, defaultValue) : null);

        // A null element leaves the control empty and read-only.
        field.setEditable(element != null);
        if (element != null)
        {
          field.addChangeListener(this);
          element.addConfigurationListener(this);
        }
      }

      public void stateChanged(ChangeEvent evt)
      {
        ignoreConfigurationChange = true;
        Object value = field.getValue();
        // A null value becomes an empty string, which setString turns into clearing the element.
        // For example, emptying a numeric field removes the element's content.
        setString(element, (value == null) ? "" : handler.format(value));
        ignoreConfigurationChange = false;
      }

      public void contentChanged(Element element)
      {
        // This skips the echo of this object's own write; see ignoreConfigurationChange.
        if (ignoreConfigurationChange) return;
        // The value is read from the hooked element, not from the callback argument.
        field.setValue(getObject(this.element, handler, defaultValue));
      }

      public void childAdded(Element parent, Element child) {}
      public void childRemoved(Element parent, Element child) {}

      private Object getObject(Element element, FormatHandler handler, Object defaultValue)
      {
        String s = element.getText();
        try
        {
          // Empty text yields defaultValue. For example, with defaultValue 0 and no element text,
          // the control shows 0.
          return JavaUtils.isEmpty(s) ? defaultValue : handler.parse(s);
        }
        catch (ParseException e)
        {
          // Text that does not parse is removed from the element, and the control falls back to
          // defaultValue.
          element.clearContent();
          return defaultValue;
        }
      }

      private void setString(Element element, String s)
      {
        // An empty string clears the content instead of storing empty text.
        if (JavaUtils.isEmpty(s))
          element.clearContent();
        else
          element.setText(s);
      }

      public boolean isEditable() {return field.isEditable();}
      public void setEditable(boolean editable) {field.setEditable(editable);}
      public Component getPane() {return field.getPane();}
    }

    return new ControlXML();
  }

  /**
   * Converts action events and document insert or remove events into ChangeEvents whose source is
   * the wrapped component. Both fields are read by findEventForwarderMasqueradingAs.
   */
  private static final class EventForwarder implements ActionListener, DocumentListener
  {
    final ChangeListener listener;
    final Object field;

    EventForwarder(ChangeListener listener, Object field)
    {
      this.listener = listener;
      this.field = field;
    }

    public void actionPerformed(ActionEvent e)
    {listener.stateChanged(new ChangeEvent(field));}

    /**
     * changedUpdate reports only attribute changes, not text changes, so it is not forwarded.
     */
    public void changedUpdate(DocumentEvent e) {}
    public void insertUpdate(DocumentEvent e)
    {listener.stateChanged(new ChangeEvent(field));}
    /**
     * Replacing text can fire a remove and then an insert, so a listener may see two events for
     * one setText.
     */
    public void removeUpdate(DocumentEvent e)
    {listener.stateChanged(new ChangeEvent(field));}
  }
}
