import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectsTest {
  // Script 0 loads the sprite set and starts script 1, whose root object puts the camera at the
  // map's corner and spawns: a, removed at once; b, red at cell (1, 1) drawn 2000 deeper; f,
  // green on the same cell; c, which ends; d, far off screen; e, just right of the view with a
  // range of 2 tiles.
  static final String SCENE = "31 8 'set 31 3 '* 31 2 1";
  static final String SCRIPT = "31 65 0 0 31 1 >a 31 32 20 31 6 2 >b 31 32 21 31 1 >f 31 1 >c 31 1 >d 31 1 >e"
      + " 31 33 20 31 10 idle: 2 10 >idle"
      + " a: 13 4 30 2 14 b: 5 #1 #1 13 1 0 14 f: 5 #1 #1 13 1 1 14 c: 4 32 0"
      + " d: 5 #50 #50 13 4 33 1 0 14 e: 31 18 2 5 #12 #1 13 4 34 1 2 14";

  @Test
  public void objectsSpawnEndAreCulledAndDrawInDepthOrder() throws Exception {
    Game.spriteSet();
    Game.start(Game.asm(SCENE), Game.asm(SCRIPT));
    Game.frames(6);
    assertArrayEquals(new int[] {1, 2, 0, 1, 1}, Game.vars(20, 21, 30, 32, 33));
    assertNull(ScriptObject.objects[1]);
    assertNull(ScriptObject.objects[4]);
    assertEquals(2000, ScriptObject.objects[2].depthBias);
    assertTrue(ScriptObject.registers[34] >= 5);
    assertEquals(0xFF0000, Game.pixel(28, 28));
  }
}
