// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.utils;

import java.util.logging.Logger;

public class OmeaLogger {

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
