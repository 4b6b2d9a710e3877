// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.frame;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import torn.util.Disposable;
import torn.util.Disposables;

public class TornFrame extends JFrame {

    private static Image defaultImageIcon;

    private final Disposables disposables = new Disposables();
    private TornFrame parentFrame;
    private boolean modal;
    private final List<Frame> blocked = new ArrayList<>();

    public TornFrame(String title) {
        super(title);
        if (defaultImageIcon != null) {
            setIconImage(defaultImageIcon);
        }
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (getDefaultCloseOperation() == DO_NOTHING_ON_CLOSE) {
                    close();
                }
            }
        });
    }

    public static void setDefaultImageIcon(Image image) {
        defaultImageIcon = image;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof TornFrame) {
                f.setIconImage(image);
            }
        }
    }

    public static Image getDefaultImageIcon() {
        return defaultImageIcon;
    }

    public Disposables getDisposables() {
        return disposables;
    }

    public void addDisposable(Disposable d) {
        disposables.add(d);
    }

    public void close() {
        setVisible(false);
    }

    public void setParentFrame(TornFrame parent) {
        parentFrame = parent;
    }

    public TornFrame getParentFrame() {
        return parentFrame;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public boolean isModal() {
        return modal;
    }

    protected boolean canShowFrame() {
        return true;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        if (isVisible()) {
            super.show();
            return;
        }
        if (!canShowFrame()) {
            return;
        }
        if (modal) {
            blockOwners();
        }
        super.show();
    }

    @SuppressWarnings("deprecation")
    public void hide() {
        boolean wasVisible = isVisible();
        super.hide();
        if (wasVisible) {
            releaseOwners();
        }
    }

    public void dispose() {
        releaseOwners();
        super.dispose();
        disposables.dispose();
    }

    private void blockOwners() {
        if (parentFrame != null) {
            block(parentFrame);
        } else {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof TornFrame && f != this && f.isShowing()) {
                    block(f);
                }
            }
        }
    }

    private void block(Frame f) {
        if (f.isEnabled()) {
            f.setEnabled(false);
            blocked.add(f);
        }
    }

    private void releaseOwners() {
        if (blocked.isEmpty()) {
            return;
        }
        for (Frame f : blocked) {
            f.setEnabled(true);
        }
        Frame front = parentFrame != null ? parentFrame : blocked.get(0);
        blocked.clear();
        front.toFront();
    }
}
