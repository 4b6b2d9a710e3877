package palio.pelements;

/** Element instancji z identyfikatorem i nazwą, trzymany w pamięci instancji (Instance.addToCache). */
public interface PNamedElement {

    Long getID();

    String getName();
}
