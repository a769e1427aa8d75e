/*
 * Runs the game on one frame thread, which showNotify starts. That thread sizes the view from the
 * canvas, starts the scripts, then moves the camera, paints and sleeps each frame until the game
 * ends. Key events write into GameState's shared input arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. Its thread starts the scripts and runs one frame every FRAME_MS
 * milliseconds while CGame.ready, then shuts the MIDlet down.
 */
public class GameCanvas extends Canvas implements Runnable {
  public static boolean skipGc = false;
  private static final int FRAME_MS = 50;
  private Thread frameThread;

  public GameCanvas() {
    setFullScreenMode(true);
  }

  protected void showNotify() {
    // The null check means a later showNotify (after the canvas was hidden and shown again) starts
    // no second frame loop.
    if (frameThread == null) {
      frameThread = new Thread(this);
      frameThread.start();
    }
  }

  public void run() {
    Stage.viewX = getWidth();
    Stage.viewY = getHeight();
    ScriptObject.init(null);
    while (CGame.ready) {
      Stage.updateCamera();
      repaint();
      // serviceRepaints waits until paint has run, so each frame is drawn before the thread
      // sleeps.
      serviceRepaints();
      try {
        Thread.sleep(FRAME_MS);
      } catch (InterruptedException ex) {
      }
    }
    CGame.shutdown();
  }

  protected void paint(final Graphics g) {
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // The screen stays black until GameState.initialized is set.
    if (GameState.initialized) {
      Stage.renderView(g);
    }
  }

  /**
   * The key's index: its game action in mode 0, otherwise its key code made positive.
   */
  private int keyIndex(final int keyCode) {
    return GameState.mode == 0 ? getGameAction(keyCode) : Math.abs(keyCode);
  }

  protected void keyPressed(final int keyCode) {
    CGame.paused = false;
    final int k = keyIndex(keyCode);
    // Indexes beyond the flag arrays are dropped; in mode 1, key '5' (code 53) sets flags[53].
    if (k < GameState.flags.length) {
      GameState.flags[k] = 1;
      GameState.counters[k] = GameState.frameTick;
      GameState.selectedItem = k;
      GameState.lastResult = keyCode;
    }
  }

  protected void keyReleased(final int keyCode) {
    final int k = keyIndex(keyCode);
    if (k < GameState.flags.length) {
      // Only the counter is zeroed; the press flag stays set until something clears it.
      GameState.counters[k] = 0;
    }
  }

  public static void pause() {
    CGame.paused = true;
    if (CGame.engine != null) {
      CGame.engine.stopSound();
    }
  }
}
