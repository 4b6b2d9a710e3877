package palio.modules.core;

import palio.Instance;

/** Moduł funkcji skryptów; jeden obiekt modułu na instancję. */
public abstract class Module {

    protected final Instance instance;

    public Module(final Instance instance) {
        this.instance = instance;
    }

    /** Wersja modułu. */
    public abstract String getVersion();
}
