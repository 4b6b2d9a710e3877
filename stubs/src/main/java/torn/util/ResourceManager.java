// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;

public final class ResourceManager {

    private static final List<SimpleImageResourcePool> pools = new CopyOnWriteArrayList<>();
    private static final SimpleImageResourcePool root =
            new SimpleImageResourcePool(ResourceManager.class.getClassLoader(), "torn/images");
    private static final Map<String, ImageIcon> cache = new HashMap<>();
    private static final Set<String> reported = new HashSet<>();

    private ResourceManager() {
    }

    public static void addResourcePool(SimpleImageResourcePool pool) {
        if (pool != null) {
            pools.add(pool);
            synchronized (cache) {
                cache.values().removeIf(icon -> icon.getDescription() == null);
            }
        }
    }

    /** Never null: a missing image gives a blank 16x16 icon. */
    public static ImageIcon getIcon(String path) {
        synchronized (cache) {
            ImageIcon icon = cache.get(path);
            if (icon == null) {
                icon = load(path);
                cache.put(path, icon);
            }
            return icon;
        }
    }

    private static ImageIcon load(String path) {
        if (path != null) {
            for (SimpleImageResourcePool pool : pools) {
                ImageIcon icon = usable(pool.getIcon(path));
                if (icon != null) {
                    return icon;
                }
            }
            ImageIcon icon = usable(root.getIcon(path));
            if (icon != null) {
                return icon;
            }
        }
        if (reported.add(path)) {
            System.err.println("ResourceManager: image not found: " + path);
        }
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    private static ImageIcon usable(ImageIcon icon) {
        return icon != null && icon.getIconWidth() > 0 && icon.getIconHeight() > 0 ? icon : null;
    }
}
