package palio.modules.palio;

/** Blokada dla jednego klucza, z licznikiem korzystających z niej wątków. */
public final class Mutex {

    final Object key;

    int users;

    Mutex(final Object key) {
        this.key = key;
    }
}
