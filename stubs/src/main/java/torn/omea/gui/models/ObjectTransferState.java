// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

public enum ObjectTransferState {
    READY, WAITING, FAILED
}
