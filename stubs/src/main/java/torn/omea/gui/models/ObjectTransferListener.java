// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import torn.omea.framework.errors.OmeaException;

public interface ObjectTransferListener {
    void objectTransferStarted();

    void objectTransferCompleted();

    void objectTransferFailed();

    void objectTransferError(OmeaException error);
}
