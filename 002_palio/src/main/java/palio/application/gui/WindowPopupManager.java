/*
 * Builds WindowPopupProxy strategies that get a window from a Factory and show it: one reused
 * window disposed after it has stayed hidden too long, one window created once and kept, a new
 * window per popup disposed when hidden, or another proxy plus a prepareWindow step. popupWindow
 * asks the strategy's getWindow for a window and makes it visible. Reuse proxies register with a
 * shared Swing timer, started on first registration, that hands every registered proxy the current
 * time every 20 seconds. The one-window proxies also dispose their window on dispose or
 * finalization.
 */
package palio.application.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Timer;

import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.frame.WindowPopupHandler;
import torn.gui.frame.WindowPopupProxy;
import torn.util.Disposable;
import torn.util.WeakCollection;

public class WindowPopupManager
{
  private static final int SECOND =  1000;
  private static final int MINUTE = 60 * SECOND;
  /**
   * Because checks run only on ticks, a hidden window goes between its timeout and 20 seconds
   * later, e.g. 5:00 to 5:20 after hiding with the default.
   */
  private static final int timerDelay  = 20 * SECOND;
  /**
   * Copied into each reuse proxy at construction, so changing it affects only proxies created
   * later.
   */
  private static int defaultWindowTimeout = 5 * MINUTE;

  private static Timer           timer = null;
  private static WeakCollection  registeredProxies = null;

  // ==============================================================================================
  
  private static synchronized void broadcastTimerTick()
  {
    final long time = System.currentTimeMillis();

    // Shares the class lock with registration, and every proxy sees the same time reading.
    for( final Iterator i = registeredProxies.iterator(); i.hasNext(); )
      (( Proxy ) i.next()).timerTick( time );
  }


  private static synchronized void registerForTimerEvents( Proxy p )
  {
    if( timer == null )
    {
      registeredProxies = new WeakCollection( new LinkedList() );

      timer = new Timer( timerDelay, new ActionListener()
      {
        public void actionPerformed( ActionEvent e ) { broadcastTimerTick(); }
      });

      timer.start();
    }

    registeredProxies.add( p );
  }

  abstract static private class Proxy extends ComponentAdapter implements WindowPopupProxy
  {
    /**
     * Returns null, showing nothing, when getWindow yields no window.
     */
    final public Window popupWindow()
    {
      final Window w = getWindow();

      if( w != null ) w.setVisible( true );

      return w;
    }

    void timerTick( long t ) {}
  }

  static private class ReuseOneWindowProxy extends Proxy implements Disposable
  {
    final Factory windowFactory;
    final int     windowTimeout;
    Window   window;
    /**
     * -1 while the window is showing or absent; otherwise the time it was hidden.
     */
    long     timeClosed = -1;


    public ReuseOneWindowProxy( Factory windowFactory, int windowTimeout )
    {
      this.windowFactory = windowFactory;
      this.windowTimeout = windowTimeout;
      registerForTimerEvents( this );
    }


    public Window getWindow()
    {
      // Cleared on each request so a window being shown again is not disposed by the next tick.
      timeClosed = -1;

      if( window == null )
      {
        // A null from the factory caches nothing, so the next request tries again.
        if(( window = ( Window ) windowFactory.createObject()) == null )
          return null;

        window.addComponentListener( this );
      }

      return window;
    }


    public void componentHidden( ComponentEvent e )
    {
      timeClosed = System.currentTimeMillis();
    }


    protected void timerTick( long time )
    {
      if(( window != null ) && ( timeClosed != -1 ))
      {
        // E.g. hidden at 0 with a 300000 ms timeout, a tick at 300010 disposes it, and the next
        // getWindow builds a new one.
        if( time - timeClosed > windowTimeout )
        {
          timeClosed = -1;
          window.removeComponentListener( this );
          window.dispose();
          window = null;
        }
      }
    }


    public void dispose()
    {
      if( window != null )
      {
        timeClosed = -1;
        window.dispose();
        window = null;
      }
    }


    protected void finalize() throws Throwable
    {
      dispose();
      super.finalize();
    }
  }

  static private class SingleWindowProxy extends Proxy implements Disposable
  {
    Factory windowFactory;
    Window  window;


    public SingleWindowProxy( Factory windowFactory )
    {
      this.windowFactory = windowFactory;
    }


    public Window getWindow()
    {
      if( window == null )
      {
        // The factory is released after the first window is made; a null result keeps it so a
        // later call can retry.
        window = ( Window ) windowFactory.createObject();
        if( window != null )
          windowFactory = null;
      }

      return window;
    }


    public void dispose()
    {
      if( window != null )
      {
        window.dispose();
        window = null;
      }
    }

    protected void finalize() throws Throwable
    {
      dispose();
      super.finalize();
    }
  }

  static private class MultipleWindowsProxy extends Proxy
  {
    final Factory windowFactory;


    public MultipleWindowsProxy( Factory windowFactory )
    {
      this.windowFactory = windowFactory;
    }


    public Window getWindow()
    {
      Window window;

      // Each request makes a new window, which is disposed by componentHidden below once it is
      // hidden.
      if(( window = ( Window ) windowFactory.createObject()) == null )
        return null;

      window.addComponentListener( this );
      return window;
    }


    public void componentHidden( ComponentEvent e )
    {
      Window w = ( Window ) e.getSource();

      w.removeComponentListener( this );
      w.dispose();
    }
  }

  static private class DecoratedProxy extends Proxy
  {
    final WindowPopupProxy proxy;
    final WindowPopupHandler decorator;

    public DecoratedProxy( WindowPopupProxy p, WindowPopupHandler d )
    {
      this.proxy = p;
      this.decorator = d;
    }


    public Window getWindow()
    {
      final Window w = proxy.getWindow();

      // The decorator runs on every popup, including windows that the wrapped proxy reuses.
      if(( decorator != null ) && ( w != null ))
        decorator.prepareWindow( w );

      return w;
    }
  }

  static public WindowPopupProxy reuseOneWindow( Factory windowFactory, int windowTimeout )
  {
    return new ReuseOneWindowProxy( windowFactory, windowTimeout );
  }


  static public WindowPopupProxy reuseOneWindow( Factory windowFactory )
  {
    return new ReuseOneWindowProxy( windowFactory, defaultWindowTimeout );
  }


  static public WindowPopupProxy createSingleWindow( Factory windowFactory )
  {
    return new SingleWindowProxy( windowFactory );
  }


  static public WindowPopupProxy createMultipleWindows( Factory windowFactory  )
  {
    return new MultipleWindowsProxy( windowFactory );
  }


  static public WindowPopupProxy decorateProxy( WindowPopupProxy p, WindowPopupHandler d )
  {
    return new DecoratedProxy( p, d );
  }


  static public MethodInvocation invocation( WindowPopupProxy p )
  {
    // The proxy's popupWindow is looked up by name, giving a callback that callers can hold and
    // run later.
    return new MethodInvocation( p, "popupWindow" );
  }

  public static void setDefaultWindowTimeout( int timeout )
  {
    defaultWindowTimeout = timeout;
  }

  public static int getDefaultWindowTimeout()
  {
    return defaultWindowTimeout;
  }
}
