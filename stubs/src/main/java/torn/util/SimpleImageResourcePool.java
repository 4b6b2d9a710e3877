// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.net.URL;

import javax.swing.ImageIcon;

public class SimpleImageResourcePool {

    private final ClassLoader loader;
    private final String basePath;

    public SimpleImageResourcePool(ClassLoader loader, String basePath) {
        this.loader = loader != null ? loader : SimpleImageResourcePool.class.getClassLoader();
        String p = basePath == null ? "" : basePath;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (!p.isEmpty() && !p.endsWith("/")) {
            p += "/";
        }
        this.basePath = p;
    }

    public URL getResource(String name) {
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return loader.getResource(basePath + name);
    }

    /** The image, or null when this pool does not have it. */
    public ImageIcon getIcon(String name) {
        URL url = getResource(name);
        return url == null ? null : new ImageIcon(url);
    }
}
