/**
 * Input and frame state shared by the canvas and the scripts. Keys are indexed by game action in
 * mode 0 and by key code in any other mode.
 */
public class GameState {
  public static boolean initialized = false;
  public static boolean lowMemory = false;
  public static int sceneState;
  public static int frameTick;
  // One entry per key index: flags[k] is set by a press, counters[k] holds the tick of the press.
  public static int[] flags = new int[128];
  public static int[] counters = new int[128];
  public static int selectedItem;
  public static int lastResult;
  public static byte mode = 0;

  public static void setMode(final byte mode) {
    GameState.mode = mode;
  }

  /**
   * Forgets pending input.
   */
  public static void refresh() {
    for (int i = 0; i < flags.length; i++) {
      flags[i] = 0;
      counters[i] = 0;
    }
    selectedItem = 0;
  }
}
