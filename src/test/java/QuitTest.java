import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
  @Test
  public void extendedOpcodeFiveEndsTheGameAndDestroysTheMidlet() throws Exception {
    // yield twice, then quit
    Game.start(Game.asm("2 2 31 5"));
    Game.frames(5);
    Thread.sleep(300);
    assertFalse(CGame.ready);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CGame);
  }
}
