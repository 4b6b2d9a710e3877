package palio.application.config.gui;

import java.awt.Component;

import javax.swing.event.ChangeListener;

/**
 * Common interface that all controls in configuration panels implement.
 */

public interface Control
{
  /**
   * Gets current value of the component.
   */
  public Object getValue();

  /**
   * Sets value of the component.
   */
  public void setValue(Object value);

  /**
   * Adds listener to track changes in control value.
   */
  public void addChangeListener(ChangeListener listener);

  /**
   * Removes a listener.
   */
  public void removeChangeListener(ChangeListener listener);

  /**
   * Returns information whether control is in editable or read-only mode.
   */
  public boolean isEditable();

  /**
   * Sets editable or read-only mode for the component.
   */
  public void setEditable(boolean editable);

  /**
   * Returns GUI component hosted by control.
   */
  public Component getPane();
}
