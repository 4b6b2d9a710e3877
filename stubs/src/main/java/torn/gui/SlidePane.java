// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class SlidePane extends JPanel {

    public SlidePane(Component content) {
        super(new BorderLayout());
        add(content, BorderLayout.CENTER);
    }
}
