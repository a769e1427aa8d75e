import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
  // The root object waits for keys. FIRE: camera on the map's corner. UP: lock the camera and
  // follow the root at cell (10, 10). LEFT: limit the camera's right edge to tile 12 and follow.
  // DOWN: free the easing and follow the root from cell (5, 10). RIGHT: at cell (2, 0), read its
  // tile (var30), make it tile 0 and read it again (var31), put attribute 77 at cell (3, 0) and
  // probe it one cell right (var32), map size (var33, var34), cell (var35, var36).
  static final String SCRIPT = "13 16 8 >corner 16 1 >follow 16 2 >limit 16 6 >ease 16 5 >edit 2 14"
      + " corner: 31 13 1 31 65 0 0 21 follow: 31 13 1 5 #10 #10 31 82 21 limit: 31 60 12 31 82 21"
      + " ease: 31 13 0 5 #5 #10 31 82 21"
      + " edit: 31 65 0 0 5 #2 #0 31 84 30 31 85 0 31 84 31 31 94 3 0 77 7 64 0 255 5 31 17 32"
      + " 31 93 33 34 31 25 35 31 26 36 21";
  static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

  @BeforeClass
  public static void start() throws Exception {
    Game.scene();
    Game.start(Game.asm(Game.SCENE), Game.asm(SCRIPT));
    Game.frames(2);
  }

  static void assertPixels(final int... xyColor) throws Exception {
    for (int i = 0; i < xyColor.length; i += 3) {
      assertEquals("pixel " + xyColor[i] + "," + xyColor[i + 1], xyColor[i + 2], Game.pixel(xyColor[i], xyColor[i + 1]));
    }
  }

  @Test
  public void theMapShowsItsTilesFromTheRightSheets() throws Exception {
    Game.press(-5);
    Game.frames(2);
    assertPixels(8, 8, RED, 24, 8, GREEN, 8, 24, GREEN, 24, 24, BLUE, 40, 40, 0xFFFFFF);
  }

  @Test
  public void theCameraFollowsWithinItsLimitsAndEases() throws Exception {
    Game.press(-1);
    Game.frames(2);
    assertEquals(80, Stage.screenX);
    assertEquals(58, Stage.screenY);
    assertPixels(8, 8, RED, 8, 24, GREEN, 24, 8, GREEN, 40, 8, BLUE);
    Game.press(-3);
    Game.frames(2);
    assertEquals(16, Stage.screenX);
    Game.press(-2);
    Game.frames(2);
    assertTrue(Stage.screenX > 0 && Stage.screenX < 16);
    Game.frames(60);
    assertEquals(0, Stage.screenX);
    assertPixels(8, 8, GREEN);
  }

  @Test
  public void scriptsEditAndQueryTheMap() throws Exception {
    Game.press(-4);
    Game.frames(2);
    assertArrayEquals(new int[] {2, 0, 77, 20, 20, 2, 0}, Game.vars(30, 31, 32, 33, 34, 35, 36));
    assertPixels(40, 8, RED);
  }
}
