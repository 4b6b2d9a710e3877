/*
 * Interface for one panel of an entity editor, keyed by an object id. setContent loads that
 * object's data into the pane, change listeners hear of edits, validate checks them, and save
 * writes them back; setContent and save can refuse by throwing a veto.
 */
package palio.application.editors;

import java.awt.Component;

import javax.swing.event.ChangeListener;

import torn.util.ValidationException;
import torn.util.VetoException;

/**
 * Część edytora encji: panel pokazujący i zapisujący dane jednego obiektu.
 */
public interface EditorModule
{
    String getName();

    Component getPane();

    void addContentChangeListener(ChangeListener listener);

    void removeContentChangeListener(ChangeListener listener);

    void clearContent();

    void setContent(Object id) throws VetoException;

    void validate(Object id) throws ValidationException;

    void save(Object id) throws VetoException;
}
