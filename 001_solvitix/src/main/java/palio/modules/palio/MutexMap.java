/*
 * Hands out one Mutex per key and counts its holders under the map's own lock.
 */
package palio.modules.palio;

import java.util.HashMap;

/** Blokady według kluczy (name: nazwa zbioru blokad); nieużywana blokada jest usuwana, gdy removeUnused. */
public final class MutexMap {

    private final boolean removeUnused;

    private final HashMap locks = new HashMap();

    public MutexMap(final String name, final boolean removeUnused) {
        this.removeUnused = removeUnused;
    }

    public Mutex getLock(final Object key) {
        synchronized (locks) {
            Mutex mutex = (Mutex) locks.get(key);
            if (mutex == null) {
                mutex = new Mutex(key);
                locks.put(key, mutex);
            }
            // Each getLock raises the count, so each needs exactly one disposeLock.
            mutex.users++;
            return mutex;
        }
    }

    public void disposeLock(final Mutex mutex) {
        synchronized (locks) {
            // Without removeUnused, a lock whose count drops to zero stays in the map for reuse.
            if (--mutex.users == 0 && removeUnused) {
                locks.remove(mutex.key);
            }
        }
    }
}
