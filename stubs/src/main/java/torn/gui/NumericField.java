// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NumericField extends JTextField {

    private final Class valueClass;
    private final boolean allowDecimals;

    public NumericField(Class valueClass, boolean allowDecimals) {
        super(10);
        this.valueClass = valueClass;
        this.allowDecimals = allowDecimals;
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireStateChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fireStateChanged();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    /** The number typed, as an instance of the value class; null when empty, and when invalid if nullIfInvalid. */
    public Number getValue(boolean nullIfInvalid) {
        String text = getText().trim().replace(',', '.');
        if (text.isEmpty()) {
            return null;
        }
        try {
            BigDecimal d = new BigDecimal(text);
            if (!allowDecimals && d.stripTrailingZeros().scale() > 0) {
                throw new NumberFormatException("not an integer: " + text);
            }
            return convert(d);
        } catch (NumberFormatException | ArithmeticException e) {
            if (nullIfInvalid) {
                return null;
            }
            throw e instanceof NumberFormatException ? (NumberFormatException) e
                    : new NumberFormatException("out of range: " + text);
        }
    }

    private Number convert(BigDecimal d) {
        if (valueClass == Integer.class) {
            return d.intValueExact();
        } else if (valueClass == Long.class) {
            return d.longValueExact();
        } else if (valueClass == Short.class) {
            return d.shortValueExact();
        } else if (valueClass == Byte.class) {
            return d.byteValueExact();
        } else if (valueClass == Double.class) {
            return d.doubleValue();
        } else if (valueClass == Float.class) {
            return d.floatValue();
        } else if (valueClass == BigInteger.class) {
            return d.toBigIntegerExact();
        }
        return d;
    }

    public void setValue(Number n) {
        setText(n == null ? "" : n instanceof BigDecimal ? ((BigDecimal) n).toPlainString() : n.toString());
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
