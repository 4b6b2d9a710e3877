/*
 * Presents the children of one configuration element that have a given name as an observable
 * object set. The constructor registers the model as a listener on that root, and matching child
 * additions and removals are passed on as insert and remove events. The set is a live view over
 * the root's element iterator. Its size comes from a count that is computed lazily and then kept
 * in step by the listener callbacks.
 */
package palio.application.config.gui;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import palio.application.config.Configuration.Element;
import palio.application.config.ConfigurationListener;

import torn.omea.gui.models.AbstractObjectSetModel;
import torn.omea.gui.models.Spaces;

public class ConfigurationElementChildrenModel extends AbstractObjectSetModel<Element> implements ConfigurationListener
{

  private final String childName;
  private final Element root;
  /**
   * A value of -1 means the children have not been counted yet. In that state childAdded and
   * childRemoved leave it alone, because the first getObjectCount call will count the current
   * children anyway.
   */
  private int count = -1;


  public ConfigurationElementChildrenModel(Element root, String childName)
  {
    super(Spaces.javaClass(Element.class));
    this.root = root;
    this.childName = childName;
    // Registration happens here, so whoever replaces this model must also remove it from root, as
    // XMLList and XMLComboBox do.
    root.addConfigurationListener(this);
  }

  public void startLazyLoading() {}
  public void resetAll() {}

  protected Set<Element> createObjects()
  {
    // The set holds no copy: every iteration asks root again, so it always reflects the current
    // children.
    return new AbstractSet<Element>() {
      public Iterator<Element> iterator()
      {
        return root.elementIterator(childName);
      }

      public int size()
      {
        return getObjectCount();
      }
    };
  }

  public int getObjectCount()
  {
    if (count == -1)
      count = root.elements(childName).size();
    return count;
  }

  public void contentChanged(Element element) {}

  public void childAdded(Element parent, Element child)
  {
    // Events for other parents or other child names are ignored, so the count only tracks direct
    // children called childName.
    if (parent != root) return;
    if (!child.getName().equals(childName)) return;
    if (count != -1) count++;
    fireObjectInserted(child);
  }

  public void childRemoved(Element parent, Element child)
  {
    if (parent != root) return;
    if (!child.getName().equals(childName)) return;
    if (count != -1) count--;
    fireObjectRemoved(child);
  }

  public boolean contains(Object element)
  {
    if (!(element instanceof Element)) return false;
    Element kid = (Element) element;
    if (!kid.getName().equals(childName)) return false;
    // Membership requires both the matching name and the child's presence among root's elements.
    return (root.indexOf(kid) != -1);
  }

}
