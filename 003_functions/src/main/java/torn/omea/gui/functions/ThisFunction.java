package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;

// Funkcja tozsamosciowa: wynikiem jest sam obiekt, wiec wyniki nigdy sie nie zmieniaja

public class ThisFunction <K> extends StaticFunction<K,K> {

    public ThisFunction(final ObjectSpace space) {
        super(space, space);
    }

    public K getResult(final K object) {
        return object;
    }
}
