package palio.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Metody pomocnicze do czytania konfiguracji instancji z drzewa DOM. */
final class ConfigurationUtils {

    /** Pierwszy element podrzędny o podanej nazwie lub null. */
    static Element getElement(final Element parent, final String name) {
        final Iterator elements = getElements(parent, name);
        // Returns null when the parent is null or has no such child.
        return elements != null && elements.hasNext() ? (Element) elements.next() : null;
    }

    /** Elementy podrzędne o podanej nazwie; null, gdy brak elementu nadrzędnego. */
    static Iterator getElements(final Element parent, final String name) {
        if (parent == null) {
            return null;
        }
        final ArrayList elements = new ArrayList();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                elements.add(node);
            }
        }
        // Only direct children are included, in document order.
        return elements.iterator();
    }

    /** Wartości atrybutów w podanej kolejności; brakujący lub pusty atrybut daje null. */
    static String[] getAttributes(final Element element, final String[] names) {
        final String[] values = new String[names.length];
        // A null element yields an array of nulls with the same length as names.
        for (int i = 0; element != null && i < names.length; i++) {
            final String value = element.getAttribute(names[i]);
            // DOM getAttribute returns "" for a missing attribute, so missing and empty both
            // become null.
            values[i] = value.length() > 0 ? value : null;
        }
        return values;
    }

    static boolean isFilled(final String value) {
        return value != null && value.trim().length() > 0;
    }

    static boolean parseBoolean(final String value) {
        // A null value throws. Only true, yes, y (any case) and 1 count as true; anything else is
        // false.
        final String v = value.trim();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y") || v.equals("1");
    }

    /** Parametry z elementów &lt;property name="..." value="..."/&gt;. */
    static Properties getProperties(final Element element) {
        final Properties properties = new Properties();
        final Iterator elements = getElements(element, "property");
        while (elements != null && elements.hasNext()) {
            final Element property = (Element) elements.next();
            // A missing name or value attribute is stored as "".
            properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
        }
        return properties;
    }

    /** Parametry usługi: &lt;property&gt;, atrybuty elementu (name, port, class) i klasa usługi, gdy podana. */
    static Properties createPropertiesForService(final Element element, final String serviceClassName) {
        final Properties properties = getProperties(element);
        // Element attributes override same-named <property> entries, and serviceClassName
        // overrides a class attribute.
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            properties.setProperty(element.getAttributes().item(i).getNodeName(),
                    element.getAttributes().item(i).getNodeValue());
        }
        if (serviceClassName != null) {
            properties.setProperty("class", serviceClassName);
        }
        return properties;
    }
}
