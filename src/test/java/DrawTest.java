import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawTest {
  // Script 0 types "AB" into text slot 0 before any font is loaded, then loads the sprite set.
  // Script 1 puts the camera at the map's corner, sets var40 = -7, var41 = 3, var42 = 0 and
  // spawns the objects below.
  static final String SCENE = "31 57 65 2 0 31 57 66 2 1 31 8 'set 31 3 '* 31 2 1";
  static final String SCRIPT = "31 65 0 0 30 40 #-7 24 41 3 24 42 0"
      + " 31 1 >move 31 1 >anim 31 1 >fixed 31 1 >text 31 1 >first 31 1 >number idle: 2 10 >idle"
      + " move: 5 #0 #0 6 32 0 13 3 2 2 14" // blue, half a cell right of cell (0, 0)
      + " anim: 5 #3 #0 13 19 0 2 1 4 1 14" // frames 0 and 1, 4 ticks each, at cell (3, 0)
      + " fixed: 31 19 5 5 #0 #0 13 1 1 14" // green, layout 5: cell (0, 0) is the screen's centre
      + " text: 5 #5 #5 13 31 20 2 1 2 2 14" // "AB" centred, bottom at cell (5, 5)
      + " first: 5 #5 #8 13 31 21 2 1 0 0 2 14" // only "A", top-left at cell (5, 8)
      + " number: 5 #1 #10 13 63 22 40 41 42 42 42 2 14"; // var40 in 3 digits, top-left at cell (1, 10)

  @BeforeClass
  public static void start() throws Exception {
    Game.spriteSet();
    Game.start(Game.asm(SCENE), Game.asm(SCRIPT));
    Game.frames(3);
  }

  @Test
  public void spritesDrawAtTheObjectsPlace() throws Exception {
    assertEquals(0x0000FF, Game.pixel(17, 9));
    assertEquals(0, Game.pixel(15, 9));
    assertEquals(0x00FF00, Game.pixel(90, 112));
    final Set<Integer> seen = new HashSet<Integer>();
    for (int i = 0; i < 12; i++) {
      seen.add(Game.pixel(58, 10));
      Game.frames(1);
    }
    assertTrue(seen.contains(0xFF0000) && seen.contains(0x00FF00));
  }

  @Test
  public void textsDrawInTheFontAnchoredAndCut() throws Exception {
    assertEquals(10, MapData.textWidths[0]);
    assertEquals(0, Game.pixel(82, 84));
    assertEquals(0x00FFFF, Game.pixel(83, 80));
    assertEquals(0xFF00FF, Game.pixel(92, 87));
    assertEquals(0, Game.pixel(93, 84));
    assertEquals(0x00FFFF, Game.pixel(93, 140));
    assertEquals(0, Game.pixel(95, 140));
  }

  @Test
  public void numbersDrawZeroPadded() throws Exception {
    final int[] expected = {0xFFFF00, 0x808080, 0x808080, 0xFFFFFF, 0};
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], Game.pixel(25 + 4 * i, 170));
    }
  }
}
