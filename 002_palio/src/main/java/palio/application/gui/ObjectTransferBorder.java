/*
 * Wraps one component in a panel whose 2-pixel line border shows the state of an object transfer
 * reported by a model. The constructor registers as the model's listener and applies the current
 * state at once, so a panel created mid-transfer still shows the right border. A started transfer
 * gives a yellowish border and a failed one a reddish border, and both stay. A completed transfer
 * gives a greenish border that the timer replaces with an empty border after a second. Each colour
 * is half indicator and half panel background, kept in a static cache shared by all instances.
 */
package palio.application.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.util.Timeout;

public class ObjectTransferBorder extends JPanel implements ObjectTransferListener
{
  // Timeout: flipping to the "ready" frame, then after a second dropping it.
  private final Timeout                    dropBorder =
                                           new Timeout( 1000, Dynamic.runnable( new MethodInvocation( this, "dropBorder" )));

  // Border caches.
  private static final BorderCache waitingIndicator = new BorderCache( Color.YELLOW );
  private static final BorderCache readyIndicator = new BorderCache( Color.GREEN );
  private static final BorderCache failedIndicator = new BorderCache( Color.RED );

  private final Component comp;

  public void dropBorder()
  {
    setBorder( Borders.empty2Pixels );
  }


  private void setBorder( boolean turnTimer, Border border )
  {
    // Stopping first means a drop pending from an earlier completion cannot wipe a border set
    // since then.
    dropBorder.stop();              // Simply in case we were in the middle.
    setBorder( border );

    if( turnTimer )
      dropBorder.start();
  }

  // ==============================================================================================

  public ObjectTransferBorder( Component comp, ObjectTransferModel model )
  {
    // With no layout manager, doLayout below alone places the wrapped component.
    super( null );
    this.comp = comp;
    add( comp );
    model.addObjectTransferListener( this );
    
    // Check if we have just been created after the object transfer started already.
    ObjectTransferState state = model.getObjectTransferState();

    // Any state other than READY or WAITING is shown with the failure border.
    if( state == ObjectTransferState.READY )
      objectTransferCompleted();
    else if( state == ObjectTransferState.WAITING )
      objectTransferStarted();
    else
      objectTransferFailed();
  }

  public void doLayout()
  {
    Insets i = getInsets();
    // Fills the area inside the border, e.g. a 100x30 panel with the 2-pixel border puts the
    // component at (2,2), sized 96x26.
    comp.setBounds( i.left, i.top,
                    getWidth() - ( i.left + i.right ),
                    getHeight()- ( i.top  + i.bottom ));
  }


  public Dimension getMinimumSize()
  {
    Insets i = getInsets();
    Dimension d = comp.getMinimumSize();
    // Each size is the wrapped component's size plus the insets, so the border never eats into the
    // component's own size.
    return new Dimension( d.width + i.left + i.right, d.height + i.top + i.bottom );
  }

  public Dimension getPreferredSize()
  {
    Insets i = getInsets();
    Dimension d = comp.getPreferredSize();
    return new Dimension( d.width + i.left + i.right, d.height + i.top + i.bottom );
  }

  public Dimension getMaximumSize()
  {
    Insets i = getInsets();
    Dimension d = comp.getMaximumSize();
    return new Dimension( d.width + i.left + i.right, d.height + i.top + i.bottom );
  }


  public void objectTransferStarted()
  {
    setBorder( false, waitingIndicator.getBorder( getBackground() ));
  }

  public void objectTransferCompleted()
  {
    setBorder( true, readyIndicator.getBorder( getBackground() ));
  }

  public void objectTransferFailed()
  {
    setBorder( false, failedIndicator.getBorder( getBackground() ));
  }

  /**
   * Errors change nothing here; only the started, completed and failed calls change the border.
   */
  public void objectTransferError( OmeaException error ) { }


  // ************************************************************************************************
  // BorderCache
  // ************************************************************************************************

  private static class BorderCache
  {
    private Color  background = null;
    private Border border     = null;
    private final  Color indicator;

    public BorderCache( Color indicator )
    {
      this.indicator = indicator;
    }

    public Border getBorder( Color background )
    {
      // The cache holds one border for the last background seen; a different background builds a
      // new border and replaces the old one.
      if(( this.background == null ) || !( background.equals( this.background )))
      {
        this.background = background;
        border = BorderFactory.createLineBorder( mixColors( indicator, background, 0.5f ), 2 );
      }

      return border;
    }

    private static Color mixColors( Color a, Color b, float coeff )
    {
      final float cc = 1 - coeff;
      // Each channel is a weighted average, truncated, e.g. yellow (255,255,0) with background
      // (238,238,238) at 0.5 gives (246,246,119).
      return new Color(
                        (int) ( coeff * a.getRed()   + cc * b.getRed() ),
                        (int) ( coeff * a.getGreen() + cc * b.getGreen() ),
                        (int) ( coeff * a.getBlue()  + cc * b.getBlue() ));
    }
  }
}
