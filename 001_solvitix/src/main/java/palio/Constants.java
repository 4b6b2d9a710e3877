package palio;

/** Stałe jPALIO wspólne dla modułów. */
public interface Constants {
}
