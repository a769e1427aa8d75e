/*
 * MIDlet entry point that shows one GameCanvas and keeps the Display, engine and pause flags in
 * statics. shutdown is static so other code can end the app; it releases the engine only when it
 * exists and bit 0 of GameEngine.flags is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CGame extends MIDlet {
  public static GameCanvas canvas;
  public static Display display;
  public static boolean paused = false;
  public static boolean running = true;
  public static boolean soundOn = true;
  public static GameEngine engine;
  private static MIDlet midlet;
  public static boolean ready = true;

  public CGame() {
    display = Display.getDisplay(this);
    midlet = this;
    canvas = new GameCanvas();
    paused = false;
  }

  public void startApp() throws MIDletStateChangeException {
    display.setCurrent(canvas);
  }

  public void pauseApp() {
    GameCanvas.pause();
  }

  public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
  }

  public static void shutdown() {
    if ((GameEngine.flags & 1) != 0 && engine != null ) {
      engine.release();
    }
    midlet.notifyDestroyed();
  }

}
