// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Holds its elements weakly; collected ones drop out. */
public class WeakCollection extends AbstractCollection {

    private final Collection<WeakReference<Object>> backing;

    public WeakCollection(Collection backing) {
        this.backing = backing;
    }

    public boolean add(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
        return backing.add(new WeakReference<>(o));
    }

    public int size() {
        int n = 0;
        for (Iterator i = iterator(); i.hasNext(); i.next()) {
            n++;
        }
        return n;
    }

    public Iterator iterator() {
        final Iterator<WeakReference<Object>> refs = backing.iterator();
        return new Iterator() {
            private Object next;

            public boolean hasNext() {
                while (next == null && refs.hasNext()) {
                    next = refs.next().get();
                    if (next == null) {
                        refs.remove();
                    }
                }
                return next != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Object o = next;
                next = null;
                return o;
            }

            public void remove() {
                refs.remove();
            }
        };
    }
}
