import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextEditTest {
  // In text slot 0: type "AB", type 'A' at 4, overwrite 0 with 'B', delete 1, a zero past the
  // end; copy slot 0 to slot 1; cursor-only slot 0; var20/var21 = characters 3 and 9 of slot 1;
  // var22 = slot 1's width in move units.
  static final String SCRIPT = "31 57 65 2 0 31 57 66 2 1 31 57 65 2 4 31 57 66 2 0 31 57 0 2 1 31 57 0 2 50"
      + " 31 87 3 2 31 86 2 31 56 20 3 3 31 56 21 3 9 31 88 22 3 idle: 2 10 >idle";

  @Test
  public void textsAreTypedOverwrittenDeletedCopiedAndRead() throws Exception {
    Game.spriteSet();
    Game.start(Game.asm("31 8 'set 31 3 '* 31 2 1"), Game.asm(SCRIPT));
    Game.frames(3);
    assertEquals("|", Game.text(0));
    assertEquals(0, MapData.textWidths[0]);
    assertEquals("B  A|", Game.text(1));
    assertEquals(10, MapData.textWidths[1]);
    assertArrayEquals(new int[] {65, 0, 40}, Game.vars(20, 21, 22));
  }
}
