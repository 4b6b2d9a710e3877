// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.awt.Dimension;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A text field holding a date; the first format displays it, each of them is accepted when typed. */
abstract class DateTextField extends JTextField {

    private final DateFormat[] formats;
    private Date value;
    private boolean adjusting;

    DateTextField(DateFormat... formats) {
        super(formats[0] instanceof SimpleDateFormat ? ((SimpleDateFormat) formats[0]).toPattern().length() + 2 : 12);
        this.formats = formats;
        for (DateFormat f : formats) {
            f.setLenient(false);
        }
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                edited();
            }

            public void removeUpdate(DocumentEvent e) {
                edited();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public Date getValue() {
        return value == null ? null : (Date) value.clone();
    }

    public void setValue(Date d) {
        adjusting = true;
        try {
            setText(d == null ? "" : formats[0].format(d));
        } finally {
            adjusting = false;
        }
        change(d == null ? null : (Date) d.clone());
    }

    private void edited() {
        if (adjusting) {
            return;
        }
        String text = getText().trim();
        if (text.isEmpty()) {
            change(null);
            return;
        }
        Date d = parse(text);
        if (d != null) {
            change(d);
        }
    }

    private Date parse(String text) {
        for (DateFormat f : formats) {
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(text, pos);
            if (d != null && pos.getIndex() == text.length()) {
                return d;
            }
        }
        return null;
    }

    private void change(Date d) {
        if (!Objects.equals(d, value)) {
            value = d;
            ChangeEvent e = new ChangeEvent(this);
            for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
                l.stateChanged(e);
            }
        }
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    public Dimension getMaximumSize() {
        Dimension d = getPreferredSize();
        return new Dimension(d.width, d.height);
    }
}
