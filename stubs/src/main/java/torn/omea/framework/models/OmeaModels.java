// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.models;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;

public class OmeaModels {

    /** One transfer state over all the models: FAILED if any failed, WAITING if any waits, else READY. */
    public static ObjectTransferModel compoundTransferModels(ObjectTransferModel... models) {
        ObjectTransferSupport compound = new ObjectTransferSupport();
        for (ObjectTransferModel m : models) {
            compound.useAnotherTransfers(m);
        }
        return compound;
    }

    /** Runs onReady on the EDT once the model is READY (onFailure, if given, once it has FAILED). */
    public static void invokeWhenReady(ObjectTransferModel model, Runnable onReady, Runnable onFailure) {
        Waiter waiter = new Waiter(model, onReady, onFailure);
        model.addObjectTransferListener(waiter);
        if (model instanceof ObjectSetModel) {
            ((ObjectSetModel<?>) model).startLazyLoading();
        }
        waiter.reached(model.getObjectTransferState());
    }

    private static class Waiter implements ObjectTransferListener {

        private final ObjectTransferModel model;
        private final Runnable onReady;
        private final Runnable onFailure;
        private final AtomicBoolean done = new AtomicBoolean();

        Waiter(ObjectTransferModel model, Runnable onReady, Runnable onFailure) {
            this.model = model;
            this.onReady = onReady;
            this.onFailure = onFailure;
        }

        public void objectTransferStarted() {
        }

        public void objectTransferCompleted() {
            reached(ObjectTransferState.READY);
        }

        public void objectTransferFailed() {
            reached(ObjectTransferState.FAILED);
        }

        public void objectTransferError(OmeaException error) {
        }

        void reached(ObjectTransferState state) {
            if (state == ObjectTransferState.WAITING || !done.compareAndSet(false, true)) {
                return;
            }
            model.removeObjectTransferListener(this);
            Runnable r = state == ObjectTransferState.READY ? onReady : onFailure;
            if (r == null) {
                return;
            }
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        }
    }
}
