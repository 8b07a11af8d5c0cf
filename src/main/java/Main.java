/*
 * Starts the game on the first launch by showing a GameCanvas and running it on a shared static
 * thread, forwards pauses to its hideNotify, and ends the MIDlet on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

  private Display display;
  private GameCanvas game;

  public final void startApp() 
    throws MIDletStateChangeException
  { 
    // A resume after a pause calls startApp again, and this check keeps it from making a second
    // canvas and thread.
    if ( display==null ) {
      display = Display.getDisplay(this);
      game    = new GameCanvas(this);
      display.setCurrent(game);
      GameCanvas.gameThread = new Thread(game);
      GameCanvas.gameThread.start();
    }
  }

  public final void pauseApp() 
  { if (game!=null) {
      game.hideNotify();
    }
  }

  protected final void destroyApp( boolean userRequest )
  {
    System.gc();
    notifyDestroyed();
  }

}
