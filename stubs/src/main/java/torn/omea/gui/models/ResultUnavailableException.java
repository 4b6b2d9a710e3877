// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

public class ResultUnavailableException extends Exception {
    public enum Variant {
        UNAVAILABLE, NOT_EXIST
    }

    private final Variant variant;

    public ResultUnavailableException(Variant variant) {
        super(variant.name());
        this.variant = variant;
    }

    public Variant getVariant() {
        return variant;
    }
}
