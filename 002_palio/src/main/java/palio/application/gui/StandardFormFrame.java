package palio.application.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.gui.ButtonPane;
import torn.gui.form.FieldValidationException;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;

/**
 * Generic frame containing a <code>torn.gui.form.Form</code> (by default a
 * <code>torn.gui.form.StandardForm</code>) and a button pane with an Ok button
 * (validate the form's contents, call <code>performAction()</code> and close the frame)
 * and, depending on the flags, a Cancel button (call <code>close()</code>) and a Clear
 * button (clear the form). The classes inheriting from this one should only add necessary
 * components to the form and perform their action in the <code>performAction()</code> method.
 *
 * Flags are used to configure the way the frame works :
 *
 * OK_ON_ENTER :    When Enter is pressed, the frame should act as if the Ok button is pressed.
 * CANCEL_ON_ESC :  When Escape is pressed, the frame should close.
 * CANCEL_BUTTON :  There's the "Cancel" button on the button panel. It closes the frame.
 * CLEAR_BUTTON :   There's the "Clear" button on the button panel.
 * CLEAR_ON_SHOW :  The <b>clear()</b> method is called whenever the frame is about
 *                  to be shown. If this flag is set, the changes made to the form's
 *                  content are not revoked after the frame is closed.
 * READ_ONLY :      The Ok button only closes the frame, without validating the form.
 */
public abstract class StandardFormFrame extends CommonFrame implements SwingConstants
{
  // Flag bit masks.
  private int flags;

  /**
   * Flags are OR-ed bit masks, e.g. OK_ON_ENTER | CANCEL_BUTTON gives 0x0009.
   */
  public final static int OK_ON_ENTER = 0x0001;
  public final static int CANCEL_ON_ESC = 0x0002;
  public final static int REFRESH_BUTTON = 0x0004;
  public final static int CANCEL_BUTTON = 0x0008;
  public final static int CLEAR_BUTTON = 0x0010;
  public final static int REVERT_BUTTON = 0x0020;
  public final static int CLEAR_ON_SHOW = 0x0040;
  public final static int FORWARD_BUTTON = 0x0080;
  public final static int BACKWARD_BUTTON = 0x0100;
  public final static int READ_ONLY = 0x0200;

  private Form form;

  // **********************************************************************************************

  /**
   * Returns the contained form. Use this to add all necessary components like entry fields
   * etc.
   *
   * @return The form included in this frame.
   */
  public Form getForm()
  {
    return form;
  }

  /**
   * Creates a new <i>StandardFormFrame</i> with the specified title and default flags.
   *
   * @param title Frame's title.
   */
  public StandardFormFrame( String title )
  {
    // With no flags there is only the Ok button, no keys are bound, and the form reverts to its
    // accepted contents on close.
    this( title, 0 );
  }

  /**
   * Creates a new <i>StandardFormFrame</i> with the specified title and specified flags.
   *
   * @param title Frame's title.
   * @param flags Flags determining exact behaviour of the frame.
   */
  public StandardFormFrame( String title, int flags )
  {
    super( title );
    this.flags = flags;
  }

  /**
   * Creates the form to be used in the frame. You can override this to
   * modify the type of the created form. The default implementation creates
   * a <code>torn.gui.form.StandardForm</code>.
   *
   * @return The new <code>Form</code>.
   */
  protected Form createForm()
  {
    return new StandardForm();
  }

  /**
   * The form is built by createFormPane here. ok(), close(), clear() and canShowFrame() all use
   * it, so they must not run before this method.
   */
  protected void setupFrame()
  {
    JPanel contentPane = Utils.createVerticalPane( createFormPane(), createButtonPane());
    contentPane.setBorder( Borders.empty4Pixels );

    if(( flags & OK_ON_ENTER ) != 0 )
      okOnEnter( contentPane );

    if(( flags & CANCEL_ON_ESC ) != 0 )
      cancelOnEscape( contentPane );

    setContentPane( contentPane );
  }

  private void okOnEnter( JComponent contentPane )
  {
    // WHEN_IN_FOCUSED_WINDOW makes Enter fire from any focused component in the window, not only
    // from the content pane.
    contentPane.registerKeyboardAction( new ActionListener() {
      public void actionPerformed( ActionEvent e )
      {
        ok();
      }
    }, KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ),
       JComponent.WHEN_IN_FOCUSED_WINDOW );
  }

  private void cancelOnEscape( JComponent contentPane )
  {
    contentPane.registerKeyboardAction( new ActionListener() {
      public void actionPerformed( ActionEvent e )
      {
        cancel();
    	  }
    }, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
       JComponent.WHEN_IN_FOCUSED_WINDOW );
  }

  protected JComponent createFormPane()
  {
    form = createForm();
    // Registered so the form is disposed together with the frame.
    addDisposable( form );
    return form.getPane();
  }

  protected ButtonPane createButtonPane()
  {
    ButtonPane buttons = Utils.createMainButtonBar();
    buttons.addButton( createOkButton());

    if(( flags & CANCEL_BUTTON ) != 0 )
      buttons.addButton( createCancelButton());

    // A single separator goes before the Clear/Revert group, and only when at least one of them is
    // present.
    if(( flags & CLEAR_BUTTON ) != 0 ||( flags & REVERT_BUTTON ) != 0 )
      buttons.addSeparator();

    if(( flags & CLEAR_BUTTON ) != 0 )
      buttons.addButton( createClearButton());

    if(( flags & REVERT_BUTTON ) != 0 )
      buttons.addButton( createRevertButton());

    return buttons;
  }

  /**
   * Called when the Ok button is pressed. The form's data is validated (the <code>validateContents()</code>
   * method is called) and, if validated correctly, the <code>performAction()</code> method is called.
   * If the <code>performAction()</code> returns <i>true</i> then the form is hidden (the <code>Frame.close()</code>
   * method is called). Otherwise, the frame stays open.
   *
   * Typically, you do not need to override this method, but the <code>performAction()</code> one.
   */
  public void ok()
  {
    // Read-only frames close without validating and without calling performAction().
    if(( flags & READ_ONLY ) != 0 )
      close();
    else
    try
    {
      form.validateContents();

      // A false result keeps the frame open with the entered contents.
      if( performAction())
        close();
    }
    catch( FieldValidationException e )
    {
      // On a validation failure, performAction() is skipped, the message is shown with a period
      // appended, and the frame stays open.
      Messages.showErrorMessage( e.getMessage() + '.' );
    }
  }

  /**
   * Called from the <code>ok()</code> method if everything is all right (the data has been validated
   * correctly).
   *
   * @return <i>true</i> if the frame should be closed.
   */
  protected boolean performAction()
  {
    return true;
  }

  /**
   * Called when the frame should be closed. If the flag CLEAR_ON_SHOW is not set, then
   * the <code>Form.resetToAcceptedContents()</code> method is called in order to change the
   * contents of the form to the last accepted contents, that is the ones from the time when
   * the form was made visible.
   *
   * @see torn.gui.form.Form
   */
  public void close()
  {
    super.close();

    // Without CLEAR_ON_SHOW, closing by any route reverts the form to its last accepted contents.
    // This runs after the frame is already closed.
    if(( flags & CLEAR_ON_SHOW ) == 0 )
      form.resetToAcceptedContents();
  }

  protected void cancel()
  {
    close();
  }

  protected void clear()
  {
    form.clear();
  }

  protected void revert()
  {
    form.resetToAcceptedContents();
  }

  /**
   * This method is called just before the frame is about to be made visible to the user. You should
   * override it if you want to perform some initialization.
   *
   * @return <i>true</i>, allow the frame to show itself, <i>false</i> - don't show it.
   */
  protected boolean canShowFrame()
  {
    // Clearing happens before focusing, so focus lands on the emptied default field.
    if(( flags & CLEAR_ON_SHOW ) != 0 )
      clear();

    form.focusDefaultField();
    return true;
  }
}
