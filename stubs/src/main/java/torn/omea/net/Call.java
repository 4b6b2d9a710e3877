// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface Call {

    void say(Object message) throws OmeaException;
}
