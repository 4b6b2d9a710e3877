// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.util.ArrayList;
import java.util.List;

public class Disposables implements Disposable {

    private final List<Disposable> items = new ArrayList<>();

    public synchronized void add(Disposable d) {
        if (d != null) {
            items.add(d);
        }
    }

    public void dispose() {
        Disposable[] all;
        synchronized (this) {
            all = items.toArray(new Disposable[0]);
            items.clear();
        }
        for (int i = all.length - 1; i >= 0; i--) {
            all[i].dispose();
        }
    }
}
