package palio.application.gui;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Układanie komponentów w zwartą siatkę za pomocą <code>SpringLayout</code>.
 */
public class SpringUtilities
{
    /**
     * Tworzy panel z komponentami ułożonymi wierszami w siatkę <code>rows</code> x <code>cols</code>;
     * szerokość kolumny to największa szerokość jej komponentów, wysokość wiersza - największa wysokość.
     * Odstępy <code>xGap</code>/<code>yGap</code> są też marginesem panelu.
     *
     * @param stretchColumns czy kolumny mogą się rozciągać razem z panelem (inaczej mają stałą, preferowaną szerokość)
     * @param stretchRows czy wiersze mogą się rozciągać razem z panelem
     */
    public static JPanel makeCompactGrid(final int rows, final int cols, final int xGap, final int yGap,
        final boolean stretchColumns, final boolean stretchRows, final Component... children)
    {
        final SpringLayout layout = new SpringLayout();
        final JPanel panel = new JPanel(layout);
        for (Component c : children)
        {
            panel.add(c);
        }

        Spring x = Spring.constant(xGap);
        for (int col = 0; col < cols; col++)
        {
            Spring width = Spring.constant(0);
            for (int row = 0; row < rows; row++)
            {
                width = Spring.max(width, layout.getConstraints(children[row * cols + col]).getWidth());
            }
            if (!stretchColumns)
            {
                width = Spring.constant(width.getPreferredValue());
            }
            for (int row = 0; row < rows; row++)
            {
                final SpringLayout.Constraints cons = layout.getConstraints(children[row * cols + col]);
                cons.setX(x);
                cons.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xGap)));
        }

        Spring y = Spring.constant(yGap);
        for (int row = 0; row < rows; row++)
        {
            Spring height = Spring.constant(0);
            for (int col = 0; col < cols; col++)
            {
                height = Spring.max(height, layout.getConstraints(children[row * cols + col]).getHeight());
            }
            if (!stretchRows)
            {
                height = Spring.constant(height.getPreferredValue());
            }
            for (int col = 0; col < cols; col++)
            {
                final SpringLayout.Constraints cons = layout.getConstraints(children[row * cols + col]);
                cons.setY(y);
                cons.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yGap)));
        }

        final SpringLayout.Constraints panelCons = layout.getConstraints(panel);
        panelCons.setConstraint(SpringLayout.EAST, x);
        panelCons.setConstraint(SpringLayout.SOUTH, y);
        return panel;
    }
}
