/*
 * Runs script 0 as raw opcodes that add 1 to register 0 and yield in a loop. It then checks that
 * the host shows CGame's canvas, the view sits at x 176, the counter grows by at least one per
 * frame, and pixel (88, 110) is 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
  @Test
  public void theHostStartsCGameAndScriptZeroRunsEveryFrame() throws Exception {
    // mark; register 0 += 1; yield; back to the mark
    Game.start(new int[] {13, 4, 0, 2, 14});
    Game.frames(5);
    assertSame(CGame.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    assertEquals(176, Stage.viewX);
    final int before = ScriptObject.registers[0];
    Game.frames(3);
    assertTrue(ScriptObject.registers[0] >= before + 3);
    assertTrue(CGame.ready);
    assertEquals(0, Game.pixel(88, 110));
  }
}
