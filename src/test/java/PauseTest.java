/*
 * Checks the pause flag. Register 0 copies it every frame. It stays 0 while running, becomes 1
 * after pauseApp, and returns to 0 after a key press.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
  @Test
  public void pauseShowsInExtendedOpcode48UntilAKeyIsPressed() throws Exception {
    // every frame: register 0 = paused
    Game.start(Game.asm("13 31 48 31 17 0 2 14"));
    Game.frames(2);
    assertEquals(0, ScriptObject.registers[0]);
    MIDletBridge.getMIDletAccess().pauseApp();
    Game.frames(2);
    assertEquals(1, ScriptObject.registers[0]);
    Game.press(-5);
    Game.frames(2);
    assertEquals(0, ScriptObject.registers[0]);
  }
}
