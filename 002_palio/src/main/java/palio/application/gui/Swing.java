package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import torn.gui.GUIUtils;

/**
 * Static helpers that build and wrap common Swing containers.
 */
public class Swing
{
  public static JScrollPane scrollable( Component c, int w, int h )
  { 
    JScrollPane p = new JScrollPane( c );
    // The preferred size is set on the scroll pane, not on c, so c keeps its own size and scrolls
    // within w by h.
    p.setPreferredSize( new Dimension( w, h ));
    return p;
  }

  /**
   * Based on whether the component already has a border, adds a border to it, or wraps
   * it in a panel with a border.
   * @param border the border to use
   * @param c the component to possibly put a border around
   * @return if c has no border yet, c - otherwise a panel containing it.
   */
  public static JComponent border( JComponent c, Border border )
  {
    // An existing border is never replaced. In that case c is wrapped, and callers must add the
    // returned component, not c.
    if( c.getBorder() == null )
    {
      c.setBorder( border );
      return c;
    }

    return GUIUtils.borderComponent( c, border );
  }

  public static JPanel borderVertical( int padding, Component n, Component c, Component s )
  {
    // padding serves as both the horizontal and vertical gap. Null arguments leave their region
    // empty.
    final JPanel panel = new JPanel( new BorderLayout( padding, padding ));

    if( n != null ) panel.add( n, BorderLayout.NORTH  );
    if( c != null ) panel.add( c, BorderLayout.CENTER );
    if( s != null ) panel.add( s, BorderLayout.SOUTH  );

    return panel;
  }

  public static JPanel borderHorizontal( int padding, Component w, Component c, Component e )
  {
    final JPanel panel = new JPanel( new BorderLayout( padding, padding ));

    if( w != null ) panel.add( w, BorderLayout.WEST  );
    if( c != null ) panel.add( c, BorderLayout.CENTER );
    if( e != null ) panel.add( e, BorderLayout.EAST  );

    return panel;
  }

  public static JSplitPane splitHorizontal( Component a, Component b )
  { 
    // true enables continuous layout, so both sides resize while the divider is dragged.
    return new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true, a, b );
  }

  public static JSplitPane splitVertical( Component a, Component b )
  {
    return new JSplitPane( JSplitPane.VERTICAL_SPLIT, true, a, b );
  }

  /**
   * No arguments give an empty box.
   */
  public static JComponent boxHorizontal( Component ... c )
  {
    Box b = Box.createHorizontalBox(); 
    for( Component cc : c )
      b.add( cc );
    
    return b;
  }

  public static JComponent boxVertical( Component ... c )
  {
    Box b = Box.createVerticalBox(); 
    for( Component cc : c )
      b.add( cc );
    
    return b;
  }

  public static JToolBar toolBar( boolean rollover, boolean floatable, Object... data )
  {
    final JToolBar b = GUIUtils.createToolBar( rollover, data );
    b.setFloatable( floatable );
    return b;
  }

}
