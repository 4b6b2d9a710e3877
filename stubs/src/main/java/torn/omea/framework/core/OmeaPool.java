// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core;

import java.io.Serializable;
import java.util.Collection;

public interface OmeaPool extends Serializable {

    String getId();

    boolean isAttribute(String slot);

    boolean isReference(String slot);

    Class<?> getAttributeClass(String slot);

    OmeaPool getReferencedPool(String slot);

    Collection<String> getSlotCollection();

    OmeaObjectId getObjectId(Object key);
}
