package palio.application.config.gui;

import java.awt.Component;

import palio.application.config.Configuration.Element;

/**
 * Control bound to a configuration Element rather than holding a value of its own. setElement
 * attaches it to that element.
 */
public interface XMLControl
{
  /**
   * Hooks up control to given element. It copies content of the element to the control
   * and starts event tracking.
   */
  public void setElement(Element element);

  /**
   * Returns information whether control is in editable or read-only mode.
   */
  public boolean isEditable();

  /**
   * Sets editable or read-only mode to control
   */
  public void setEditable(boolean editable);

  /**
   * Returns GUI component hosted by control.
   */
  public Component getPane();
}
