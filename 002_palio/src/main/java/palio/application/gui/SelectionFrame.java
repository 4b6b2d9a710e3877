/*
 * Frame that reports a chosen object to a delegate set from outside; closing drops the delegate.
 */
package palio.application.gui;

import torn.delegate.SelectionDelegate;

public class SelectionFrame extends CommonFrame
{
  protected SelectionDelegate selectionDelegate;

  // ==============================================================================================

  public SelectionFrame( String title )
  {
    super( title );
  }


  public void setSelectionDelegate( SelectionDelegate selectionDelegate )
  {
    this.selectionDelegate = selectionDelegate;
  }


  public void setSelectedObject( Object obj )
  {}


  protected void select( Object obj )
  {
    // With no delegate, select does nothing.
    if( selectionDelegate != null )
      selectionDelegate.objectSelected( obj );
  }

  // ==============================================================================================

  protected void cancel()
  {
    close();
  }


  public void close()
  {
    // Clearing before closing means a later select call on this frame reaches no delegate.
    selectionDelegate = null;
    super.close();
  }
}
