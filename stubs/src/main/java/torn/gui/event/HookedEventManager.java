// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.event;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

/** Catches what escapes event dispatch and hands it to the hooks. */
public final class HookedEventManager {

    private static volatile ExceptionHook exceptionHook;
    private static volatile ExceptionHook errorHook;
    private static boolean installed;

    private HookedEventManager() {
    }

    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
            protected void dispatchEvent(AWTEvent event) {
                try {
                    super.dispatchEvent(event);
                } catch (Throwable e) {
                    handle(e);
                }
            }
        });
    }

    public static void setUnhandledExceptionHook(ExceptionHook hook) {
        exceptionHook = hook;
    }

    public static void setErrorHook(ExceptionHook hook) {
        errorHook = hook;
    }

    static void handle(Throwable e) {
        ExceptionHook hook = e instanceof Error ? errorHook : exceptionHook;
        if (hook == null) {
            e.printStackTrace();
            return;
        }
        try {
            hook.unhandledException(e);
        } catch (Throwable again) {
            e.printStackTrace();
            again.printStackTrace();
        }
    }
}
