// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import torn.gui.DataModels;
import torn.gui.NumericField;
import torn.plug.DataSource;
import torn.util.NumberRange;

/** A form of labelled controls, one field a row, in the order they were added. */
public class StandardForm implements Form {

    public static final Object SELECT_ALL_WHEN_FOCUSED = "SelectAllWhenFocused";
    public static final Object RIGHT_ALIGNED_NUMERIC_CONTROLS = "RightAlignedNumericControls";
    public static final Object TEXT_FIELD_CONTROL_STYLE = "TextFieldControlStyle";
    public static final Object SIMPLE_DATE_CONTROL_PREFERRED_WIDTH = "SimpleDateControlPreferredWidth";

    /** Flag bits of the add methods. */
    static final int REQUIRED = 0x02;
    static final int NON_EDITABLE = 0x20;
    static final int LINE_WRAP = 0x80;
    static final int ALLOW_DECIMALS = 0x200;
    static final int STRETCH = 0x400;

    private static final Map<Object, Object> defaultProperties = new HashMap<>();

    private final Map<Object, Object> properties;
    private final Map<Object, FormField> fields = new LinkedHashMap<>();
    private final List<FormListener> listeners = new ArrayList<>();
    private final JPanel pane = new JPanel(new BorderLayout());
    private final JPanel grid = new JPanel(new GridBagLayout());
    private final HierarchyListener showingListener;
    private final FlowFormLayout layout;
    private Map<Object, Object> accepted;
    private int row;
    private int adjusting;

    public StandardForm() {
        this(null);
    }

    /** A form whose fields flow along a line until nextLine(). */
    public StandardForm(FlowFormLayout layout) {
        this.layout = layout;
        synchronized (defaultProperties) {
            properties = new HashMap<>(defaultProperties);
        }
        pane.add(grid, BorderLayout.NORTH);
        showingListener = e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && pane.isShowing()) {
                acceptContents();
            }
        };
        pane.addHierarchyListener(showingListener);
    }

    public static void setDefaultProperty(Object key, Object value) {
        synchronized (defaultProperties) {
            defaultProperties.put(key, value);
        }
    }

    // ---- adding fields ----

    public void addStringField(Object id, String label, int flags) {
        JTextField text = new JTextField(20);
        setupTextField(text, flags);
        addField(new TextField(id, label, flags, text, text));
    }

    public void addTextAreaField(Object id, String label, int rows, int flags) {
        JTextArea area = new JTextArea(rows, 30);
        area.setLineWrap((flags & LINE_WRAP) != 0);
        area.setWrapStyleWord(true);
        area.setEditable((flags & NON_EDITABLE) == 0);
        addField(new TextField(id, label, flags, area, new JScrollPane(area)));
    }

    /** An editable combo: any text, with the list's items offered. */
    public void addStringField(Object id, String label, ListModel suggestions, Component accessory, int flags) {
        ChoiceField f = new ChoiceField(id, label, flags, DataModels.createComboBoxModel(suggestions), accessory);
        f.combo.setEditable((flags & NON_EDITABLE) == 0);
        JTextComponent editor = (JTextComponent) f.combo.getEditor().getEditorComponent();
        editor.getDocument().addDocumentListener(f);
        addField(f);
    }

    public void addChoiceField(Object id, String label, ComboBoxModel model) {
        addChoiceField(id, label, model, null, 0);
    }

    public void addChoiceField(Object id, String label, ComboBoxModel model, Component accessory, int flags) {
        addField(new ChoiceField(id, label, flags, model, accessory));
    }

    /** A Boolean, edited with a check box. */
    public void addYesNoField(Object id, String label) {
        addField(new YesNoField(id, label));
    }

    /** A java.util.Date, typed in the given format. */
    public void addTimestampField(Object id, String label, DateFormat format) {
        JTextField text = new JTextField();
        setupTextField(text, 0);
        Object width = properties.get(SIMPLE_DATE_CONTROL_PREFERRED_WIDTH);
        if (width instanceof Integer) {
            text.setPreferredSize(new Dimension((Integer) width, text.getPreferredSize().height));
        } else {
            text.setColumns(format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern().length() + 2 : 12);
        }
        addField(new TimestampFormField(id, label, text, (DateFormat) format.clone()));
    }

    /** A value held by the form without any control. */
    public void addInvisibleField(Object id) {
        addField(new InvisibleField(id));
    }

    public void addBevelSeparator() {
        nextLine();
        addRow(null, new JSeparator());
    }

    /** Ends the current line of a FlowFormLayout form; in a one-field-a-row form each field is a line anyway. */
    public void nextLine() {
        if (layout != null) {
            layout.nextLine();
        }
    }

    /** The renderer of a choice field's (or suggestion field's) list. */
    public void setRendererForField(Object id, ListCellRenderer renderer) {
        FormField f = field(id);
        if (!(f instanceof ChoiceField)) {
            throw new IllegalArgumentException("field " + id + " has no list");
        }
        ((ChoiceField) f).combo.setRenderer(renderer);
    }

    public void addNumericField(Object id, String label, Class valueClass, NumberRange range, int flags) {
        NumericField field = new NumericField(valueClass, (flags & ALLOW_DECIMALS) != 0);
        if (Boolean.TRUE.equals(properties.get(RIGHT_ALIGNED_NUMERIC_CONTROLS))) {
            field.setHorizontalAlignment(JTextField.RIGHT);
        }
        setupTextField(field, flags);
        addField(new NumberField(id, label, flags, field, range));
    }

    public void addNumericField(Object id, String label, Class valueClass, int flags) {
        addNumericField(id, label, valueClass, null, flags);
    }

    public void addFieldValidator(Object id, FieldValidator v) {
        field(id).validators.add(v);
    }

    private void setupTextField(final JTextField text, int flags) {
        text.setEditable((flags & NON_EDITABLE) == 0);
        if (Boolean.TRUE.equals(properties.get(SELECT_ALL_WHEN_FOCUSED))) {
            text.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    if (!e.isTemporary()) {
                        text.selectAll();
                    }
                }
            });
        }
        Object style = properties.get(TEXT_FIELD_CONTROL_STYLE);
        if (style instanceof ControlStyle) {
            ((ControlStyle) style).setupComponent(text, flags);
        }
    }

    private void addField(FormField f) {
        if (fields.containsKey(f.getId())) {
            throw new IllegalArgumentException("field already in the form: " + f.getId());
        }
        fields.put(f.getId(), f);
        JComponent c = f.getComponent();
        if (c != null) {
            String text = f.getLabel() == null ? "" : f.getLabel();
            f.labelComponent = new JLabel(text.isEmpty() || text.endsWith(":") ? text : text + ":");
            if ((f.flags & REQUIRED) != 0) {
                f.labelComponent.setFont(f.labelComponent.getFont().deriveFont(Font.BOLD));
            }
            f.labelComponent.setLabelFor(f.getEditor());
            boolean stretch = (f.flags & STRETCH) != 0;
            if (layout != null) {
                layout.addField(this, f.labelComponent, c, stretch);
            } else {
                addRow(f.labelComponent, c);
                if (stretch) {
                    stretchRow(c);
                }
            }
        }
        fire(f.getId(), true);
    }

    /** Adds a row: the label in the label column and c beside it, or c across the whole width if no label. */
    void addRow(JComponent label, JComponent c) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = row++;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.anchor = GridBagConstraints.NORTHWEST;
        if (label != null) {
            grid.add(label, gc);
            gc.gridx = 1;
        } else {
            gc.gridwidth = GridBagConstraints.REMAINDER;
            gc.insets = new Insets(2, 0, 2, 0);
        }
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        grid.add(c, gc);
    }

    /** Lets the row of c (a component in the grid) take the height the pane has to spare. */
    void stretchRow(JComponent c) {
        GridBagLayout gl = (GridBagLayout) grid.getLayout();
        GridBagConstraints gc = gl.getConstraints(c);
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1;
        gl.setConstraints(c, gc);
        if (!BorderLayout.CENTER.equals(((BorderLayout) pane.getLayout()).getConstraints(grid))) {
            pane.remove(grid);
            pane.add(grid, BorderLayout.CENTER);
        }
    }

    // ---- values ----

    private FormField field(Object id) {
        FormField f = fields.get(id);
        if (f == null) {
            throw new IllegalArgumentException("no field " + id + " in the form");
        }
        return f;
    }

    public String getFieldLabel(Object id) {
        String label = field(id).getLabel();
        return label == null || label.isEmpty() ? String.valueOf(id) : label;
    }

    public Collection getFields() {
        return Collections.unmodifiableList(new ArrayList<>(fields.keySet()));
    }

    public Object getField(Object id) {
        FormField f = field(id);
        return f.getMethod != null ? f.getMethod.get(f) : f.getContentsImpl();
    }

    private void set(FormField f, Object value) {
        adjusting++;
        try {
            if (f.setMethod != null) {
                f.setMethod.set(f, value);
            } else {
                f.setContentsImpl(value);
            }
        } finally {
            adjusting--;
        }
    }

    public void setField(Object id, Object value) {
        set(field(id), value);
        fire(id, false);
    }

    /** Sets the value as if the user had chosen it in the control. */
    public void setFieldAsUser(Object id, Object value) {
        setField(id, value);
    }

    public void importData(DataSource source) {
        Collection available = source.getFields();
        for (FormField f : fields.values()) {
            if (available.contains(f.getId())) {
                set(f, source.getField(f.getId()));
            }
        }
        fire(FormEvent.ALL_FIELDS, false);
    }

    public void clear() {
        for (FormField f : fields.values()) {
            set(f, null);
        }
        fire(FormEvent.ALL_FIELDS, false);
    }

    public void setFieldSetMethod(Object id, FieldSetMethod m) {
        field(id).setMethod = m;
    }

    public void setFieldGetMethod(Object id, FieldGetMethod m) {
        field(id).getMethod = m;
    }

    public void validateContents() throws FieldValidationException {
        for (FormField f : fields.values()) {
            try {
                f.checkContents();
                Object value = getField(f.getId());
                if ((f.flags & REQUIRED) != 0) {
                    FieldValidators.notNull().validate(this, f.getId(), value);
                }
                for (FieldValidator v : f.validators) {
                    v.validate(this, f.getId(), value);
                }
            } catch (FieldValidationException e) {
                Component editor = f.getEditor();
                if (editor != null) {
                    editor.requestFocusInWindow();
                }
                throw e;
            }
        }
    }

    public void acceptContents() {
        Map<Object, Object> snapshot = new HashMap<>();
        for (FormField f : fields.values()) {
            snapshot.put(f.getId(), f.getContentsImpl());
        }
        accepted = snapshot;
    }

    public void resetToAcceptedContents() {
        if (accepted == null) {
            return;
        }
        adjusting++;
        try {
            for (FormField f : fields.values()) {
                f.setContentsImpl(accepted.get(f.getId()));
            }
        } finally {
            adjusting--;
        }
        fire(FormEvent.ALL_FIELDS, false);
    }

    // ---- the pane ----

    public JComponent getPane() {
        return pane;
    }

    public void setEnabled(boolean enabled) {
        for (FormField f : fields.values()) {
            f.setEnabled(enabled);
        }
    }

    public void focusDefaultField() {
        for (FormField f : fields.values()) {
            final Component c = f.getEditor();
            if (c != null && c.isEnabled() && c.isFocusable()
                    && (!(c instanceof JTextComponent) || ((JTextComponent) c).isEditable())) {
                SwingUtilities.invokeLater(c::requestFocusInWindow);
                return;
            }
        }
    }

    public void addFormListener(FormListener l) {
        listeners.add(l);
    }

    public void removeFormListener(FormListener l) {
        listeners.remove(l);
    }

    private void fire(Object id, boolean added) {
        FormEvent e = new FormEvent(this, id);
        for (FormListener l : listeners.toArray(new FormListener[0])) {
            if (added) {
                l.fieldAdded(e);
            } else {
                l.dataChanged(e);
            }
        }
    }

    void userEdited(FormField f) {
        if (adjusting == 0) {
            fire(f.getId(), false);
        }
    }

    public void dispose() {
        listeners.clear();
        pane.removeHierarchyListener(showingListener);
        for (FormField f : fields.values()) {
            if (f instanceof ChoiceField) {
                ((ChoiceField) f).combo.setModel(new DefaultComboBoxModel());
            }
        }
    }

    // ---- field kinds ----

    private class TextField extends FormField implements DocumentListener {

        final JTextComponent text;
        final JComponent component;

        TextField(Object id, String label, int flags, JTextComponent text, JComponent component) {
            super(id, label, flags);
            this.text = text;
            this.component = component;
            text.getDocument().addDocumentListener(this);
        }

        public JComponent getComponent() {
            return component;
        }

        protected Component getEditor() {
            return text;
        }

        public Object getContentsImpl() {
            String s = text.getText();
            return s.isEmpty() ? null : s;
        }

        public void setContentsImpl(Object value) {
            text.setText(value == null ? "" : value.toString());
        }

        protected void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            text.setEnabled(enabled);
        }

        public void insertUpdate(DocumentEvent e) {
            userEdited(this);
        }

        public void removeUpdate(DocumentEvent e) {
            userEdited(this);
        }

        public void changedUpdate(DocumentEvent e) {
        }
    }

    private class NumberField extends TextField {

        final NumericField numeric;
        final NumberRange range;

        NumberField(Object id, String label, int flags, NumericField numeric, NumberRange range) {
            super(id, label, flags, numeric, numeric);
            this.numeric = numeric;
            this.range = range;
        }

        public Object getContentsImpl() {
            return numeric.getValue(true);
        }

        public void setContentsImpl(Object value) {
            numeric.setValue((Number) value);
        }

        protected void checkContents() throws FieldValidationException {
            try {
                numeric.getValue(false);
            } catch (NumberFormatException e) {
                throw FieldValidators.failure(StandardForm.this, getId(), "validation.number",
                        "Field \"{0}\" does not hold a valid number");
            }
            Number n = numeric.getValue(true);
            if (range != null && n != null && !range.contains(n)) {
                throw FieldValidators.failure(StandardForm.this, getId(), "validation.range",
                        "Field \"{0}\" must be within {1}", range);
            }
        }
    }

    private class ChoiceField extends FormField implements DocumentListener {

        final JComboBox combo;
        final Component accessory;
        final JComponent component;

        ChoiceField(Object id, String label, int flags, ComboBoxModel model, Component accessory) {
            super(id, label, flags);
            this.accessory = accessory;
            combo = new JComboBox(model);
            combo.setEnabled((flags & NON_EDITABLE) == 0);
            combo.addActionListener(e -> userEdited(this));
            if (accessory == null) {
                component = combo;
            } else {
                component = new JPanel(new BorderLayout(2, 0));
                component.add(combo, BorderLayout.CENTER);
                component.add(accessory, BorderLayout.EAST);
            }
        }

        public JComponent getComponent() {
            return component;
        }

        protected Component getEditor() {
            return combo;
        }

        /** Of an editable combo: the typed text, "" as null. */
        public Object getContentsImpl() {
            if (!combo.isEditable()) {
                return combo.getModel().getSelectedItem();
            }
            String s = ((JTextComponent) combo.getEditor().getEditorComponent()).getText();
            return s.isEmpty() ? null : s;
        }

        public void setContentsImpl(Object value) {
            combo.getModel().setSelectedItem(value);
            if (combo.isEditable()) {
                combo.getEditor().setItem(value);
            }
        }

        public void insertUpdate(DocumentEvent e) {
            userEdited(this);
        }

        public void removeUpdate(DocumentEvent e) {
            userEdited(this);
        }

        public void changedUpdate(DocumentEvent e) {
        }

        protected void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            combo.setEnabled(enabled && (flags & NON_EDITABLE) == 0);
            if (accessory != null) {
                accessory.setEnabled(enabled);
            }
        }
    }

    private class YesNoField extends FormField {

        final JCheckBox box = new JCheckBox();

        YesNoField(Object id, String label) {
            super(id, label, 0);
            box.addItemListener(e -> userEdited(this));
        }

        public JComponent getComponent() {
            return box;
        }

        public Object getContentsImpl() {
            return box.isSelected();
        }

        public void setContentsImpl(Object value) {
            box.setSelected(Boolean.TRUE.equals(value));
        }
    }

    private class TimestampFormField extends TextField {

        final DateFormat format;

        TimestampFormField(Object id, String label, JTextField text, DateFormat format) {
            super(id, label, 0, text, text);
            this.format = format;
            format.setLenient(false);
        }

        /** The typed date, or null when the text is empty or not a date (checkContents tells which). */
        public Object getContentsImpl() {
            String s = text.getText().trim();
            if (s.isEmpty()) {
                return null;
            }
            ParsePosition pos = new ParsePosition(0);
            Date d = format.parse(s, pos);
            return pos.getIndex() == s.length() ? d : null;
        }

        public void setContentsImpl(Object value) {
            text.setText(value == null ? "" : format.format((Date) value));
        }

        protected void checkContents() throws FieldValidationException {
            if (getContentsImpl() == null && !text.getText().trim().isEmpty()) {
                throw FieldValidators.failure(StandardForm.this, getId(), "validation.date",
                        "Field \"{0}\" does not hold a date like {1}", format.format(new Date()));
            }
        }
    }

    private static class InvisibleField extends FormField {

        private Object value;

        InvisibleField(Object id) {
            super(id, null, 0);
        }

        public JComponent getComponent() {
            return null;
        }

        public Object getContentsImpl() {
            return value;
        }

        public void setContentsImpl(Object value) {
            this.value = value;
        }
    }
}
