// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.errors.OmeaException;

public class ObjectTransferSupport implements ObjectTransferModel {
    private final List<ObjectTransferListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ObjectTransferModel> others = new CopyOnWriteArrayList<>();
    private ObjectTransferState own = ObjectTransferState.READY;
    private ObjectTransferState last = ObjectTransferState.READY;

    private final ObjectTransferListener relay = new ObjectTransferListener() {
        public void objectTransferStarted() {
            update();
        }

        public void objectTransferCompleted() {
            update();
        }

        public void objectTransferFailed() {
            update();
        }

        public void objectTransferError(OmeaException error) {
            fireError(error);
        }
    };

    public ObjectTransferSupport() {
    }

    public void useAnotherTransfers(ObjectTransferModel other) {
        if (other == null || other == this || others.contains(other)) {
            return;
        }
        others.add(other);
        other.addObjectTransferListener(relay);
        update();
    }

    public void stopUsingTransfers(ObjectTransferModel other) {
        if (others.remove(other)) {
            other.removeObjectTransferListener(relay);
            update();
        }
    }

    public ObjectTransferState getObjectTransferState() {
        ObjectTransferState s = own;
        for (ObjectTransferModel m : others) {
            s = worse(s, m.getObjectTransferState());
        }
        return s;
    }

    public void addObjectTransferListener(ObjectTransferListener l) {
        listeners.add(l);
    }

    public void removeObjectTransferListener(ObjectTransferListener l) {
        listeners.remove(l);
    }

    public void transferStarted() {
        own = ObjectTransferState.WAITING;
        update();
    }

    public void transferCompleted() {
        own = ObjectTransferState.READY;
        update();
    }

    public void transferFailed() {
        own = ObjectTransferState.FAILED;
        update();
    }

    public void transferError(OmeaException e) {
        fireError(e);
    }

    private static ObjectTransferState worse(ObjectTransferState a, ObjectTransferState b) {
        return b.ordinal() > a.ordinal() ? b : a;
    }

    private void fireError(OmeaException e) {
        for (ObjectTransferListener l : listeners) {
            l.objectTransferError(e);
        }
    }

    private void update() {
        ObjectTransferState s = getObjectTransferState();
        if (s == last) {
            return;
        }
        last = s;
        for (ObjectTransferListener l : listeners) {
            if (s == ObjectTransferState.READY) {
                l.objectTransferCompleted();
            } else if (s == ObjectTransferState.WAITING) {
                l.objectTransferStarted();
            } else {
                l.objectTransferFailed();
            }
        }
    }
}
