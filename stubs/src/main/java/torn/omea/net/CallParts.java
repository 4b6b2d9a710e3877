// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.net;

public enum CallParts {
    CONFIRMATION
}
