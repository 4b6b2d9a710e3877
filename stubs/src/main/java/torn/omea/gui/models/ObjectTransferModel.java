// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

public interface ObjectTransferModel {
    ObjectTransferState getObjectTransferState();

    void addObjectTransferListener(ObjectTransferListener l);

    void removeObjectTransferListener(ObjectTransferListener l);
}
