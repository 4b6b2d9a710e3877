/*
 * On the first getIcon call, registers one image pool rooted at "/palio/application/images", then
 * resolves every icon name through ResourceManager.
 */
package palio.application.util;

import javax.swing.Icon;

import torn.util.ResourceManager;
import torn.util.SimpleImageResourcePool;

public class CommonsResources
{

    private static boolean initialized = false;


    public static Icon getIcon(final String imageName)
    {

        if (!initialized)
        {
            ResourceManager.addResourcePool(new SimpleImageResourcePool(CommonsResources.class.getClassLoader(), "/palio/application/images"));
            // Without the flag, each call would register another pool.
            initialized = true;
        }

        return ResourceManager.getIcon(imageName);
    }

}
