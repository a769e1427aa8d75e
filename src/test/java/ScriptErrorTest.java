import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScriptErrorTest {
  @Test
  public void aScriptErrorEndsTheGame() throws Exception {
    // a random number below 0 divides by zero
    Game.start(Game.asm("2 31 23 0 0"));
    Game.frames(3);
    Thread.sleep(300);
    assertFalse(CGame.ready);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CGame);
  }
}
