import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ScriptErrorTest {
  @Test(timeout = 30000)
  public void aScriptErrorEndsTheGame() throws Exception {
    // a random number below 0 divides by zero
    Game.start(Game.asm("2 31 23 0 0"));
    Game.ended();
    assertFalse(CGame.ready);
  }
}
