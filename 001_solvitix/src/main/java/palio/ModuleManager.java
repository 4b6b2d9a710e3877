/*
 * Keeps the module class registered for each name and builds module objects lazily, one per
 * instance name and module name, through the class's constructor that takes an Instance. Both maps
 * are guarded by the lock on classes, so a module is constructed at most once per key. If either
 * built-in module class is missing, class initialization fails with ExceptionInInitializerError.
 */
package palio;

import java.util.HashMap;

import palio.modules.core.Module;

/** Rejestr modułów skryptów: nazwa modułu → klasa, oraz obiekt modułu dla każdej instancji. */
public final class ModuleManager {

    private static final HashMap classes = new HashMap();

    private static final HashMap modules = new HashMap();

    static {
        // moduły wbudowane rejestrują się w swoich inicjalizatorach statycznych
        try {
            Class.forName("palio.modules.Palio");
            Class.forName("palio.modules.Page");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** @param kind rodzaj modułu (moduły wbudowane: 2) */
    public static void registerModule(final String name, final Class moduleClass, final int kind) {
        // Registering a name again affects only modules not yet built; objects already cached keep
        // their old class.
        synchronized (classes) {
            classes.put(name, moduleClass);
        }
    }

    public static Module getModule(final Instance instance, final String name) throws PalioException {
        synchronized (classes) {
            final String key = instance.getName() + "." + name;
            Module module = (Module) modules.get(key);
            if (module == null) {
                final Class moduleClass = (Class) classes.get(name);
                if (moduleClass == null) {
                    throw new PalioException("Unknown module " + name);
                }
                try {
                    module = (Module) moduleClass.getConstructor(Instance.class).newInstance(instance);
                } catch (Exception e) {
                    throw new PalioException("Cannot create module " + name, e);
                }
                modules.put(key, module);
            }
            return module;
        }
    }
}
