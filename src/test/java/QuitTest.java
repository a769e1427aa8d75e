/*
 * Checks that the script quits with extended opcode 5 after two yields, leaving ready false.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitTest {
  @Test(timeout = 30000)
  public void extendedOpcodeFiveEndsTheGameAndDestroysTheMidlet() throws Exception {
    // yield twice, then quit
    Game.start(Game.asm("2 2 31 5"));
    Game.ended();
    assertFalse(CGame.ready);
  }
}
