// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.frame;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Timer;

import torn.dynamic.Factory;

public class WindowPopupManager {

    private static final int WINDOW_TIMEOUT = 5 * 60 * 1000;

    public static WindowPopupProxy reuseOneWindow(Factory windowFactory) {
        return new ReuseOneWindowProxy(windowFactory);
    }

    private static class ReuseOneWindowProxy extends ComponentAdapter implements WindowPopupProxy {

        private final Factory factory;
        private final Timer timer;
        private Window window;

        ReuseOneWindowProxy(Factory factory) {
            this.factory = factory;
            timer = new Timer(WINDOW_TIMEOUT, e -> release());
            timer.setRepeats(false);
        }

        public Window getWindow() {
            timer.stop();
            if (window == null) {
                window = (Window) factory.createObject();
                if (window != null) {
                    window.addComponentListener(this);
                }
            }
            return window;
        }

        public Window popupWindow() {
            Window w = getWindow();
            if (w != null) {
                w.setVisible(true);
            }
            return w;
        }

        public void componentHidden(ComponentEvent e) {
            timer.restart();
        }

        private void release() {
            if (window != null && !window.isVisible()) {
                window.removeComponentListener(this);
                window.dispose();
                window = null;
            }
        }
    }
}
