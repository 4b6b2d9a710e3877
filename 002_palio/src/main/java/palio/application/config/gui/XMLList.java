/*
 * Displays, in a JList, the children with a given name under a content root, ordered ascending.
 * setContentRoot swaps in a fresh children model and sorted list model and unhooks the previous
 * ones. contentChanged maps any change below the root to the direct child holding it, so that row
 * is repainted. setElement always throws; only setContentRoot connects the view.
 */
package palio.application.config.gui;

import javax.swing.JList;

import palio.application.config.Configuration.Element;
import palio.application.config.ConfigurationListener;

import torn.omea.gui.Comparators;
import torn.omea.gui.functions.ThisFunction;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.swing.SwingModels;

public class XMLList implements XMLControl, ConfigurationListener
{
  private final JList control;
  /**
   * Used by contentChanged to tell the installed list model which row changed.
   */
  private final ObjectChangesSupport<Element> changes = new ObjectChangesSupport<Element>();

  private Element contentRoot = null;
  private ConfigurationElementChildrenModel children = null;
  private SetBasedListModel<Element> list = null;

  //----------------------------------------------------------------------------------

  public XMLList(JList control)
  { this.control = control; }

  //----------------------------------------------------------------------------------


  public void contentChanged(Element element)
  {
    // The walk climbs parents until the direct child of contentRoot is reached. For example, a
    // change in G under C under root R fires for C. Elements outside the root reach a null parent
    // and are ignored.
    Element parent;
    for (;;)
    {
      parent = (Element) element.getParent();
      if (parent == null) return;
      if (parent == contentRoot) break;
      element = parent;
    }
    changes.fireObjectChanged(element);
  }

  public void childAdded(Element parent, Element child) {}
  public void childRemoved(Element parent, Element child) {}

  public void setElement(Element element)
  {
    // This view cannot be bound to a single element.
    throw new RuntimeException("This control cannot be hooked to any element - it's just a view");
  }

  public void setContentRoot(Element contentRoot, String childName)
  {
    // The old root's listeners are removed and its list disposed before the new root is taken
    // over.
    if (this.contentRoot != null)
    {
      this.contentRoot.removeConfigurationListener(this);
      this.contentRoot.removeConfigurationListener(children);
      list.dispose();
    }
    this.contentRoot = contentRoot;
    control.setEnabled(contentRoot != null);

    if (contentRoot != null)
    {
      children = new ConfigurationElementChildrenModel(contentRoot, childName);
      this.contentRoot.addConfigurationListener(this);
      // Rows are sorted by Comparators.default_ascending.
      list = new SetBasedListModel(children, new ThisFunction(Spaces.javaClass(Element.class)), Comparators.default_ascending);
      control.setModel(SwingModels.createList(list, changes));
      control.setEnabled(true);
    }
    else
    {
      // A null root disables the list without replacing its model; getModel then returns null.
      children = null;
      list = null;
    }
  }

  //----------------------------------------------------------------------------------

  public ObjectListModel<Element> getModel()
  { return list; }

  /**
   * Read-only mode is expressed by disabling the list.
   */
  public boolean isEditable()
  { return control.isEnabled(); }

  public void setEditable(boolean editable)
  { control.setEnabled(editable); }

  public JList getPane()
  { return control; }

}
