import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeysTest {
  // FIRE (index 8 in mode 0) and key '5' (mode 1) call "fire"; UP's counter (index 1) calls "up",
  // which switches to key codes; key '9' calls "clear", which forgets pending input.
  static final String SCRIPT = "13 16 8 >fire 17 1 >up 16 53 >fire 16 57 >clear 2 14"
      + " fire: 4 10 31 91 11 31 192 31 17 12 21"
      + " up: 4 13 31 31 1 21"
      + " clear: 31 35 31 91 15 21";

  @Test
  public void keysReachTheScriptsByGameActionThenByKeyCode() throws Exception {
    Game.start(Game.asm(SCRIPT));
    Game.press(-5);
    Game.release(-5);
    Game.frames(2);
    assertArrayEquals(new int[] {1, 8, -5}, Game.vars(10, 11, 12));
    Game.press(-1);
    Game.frames(3);
    Game.release(-1);
    assertEquals(1, ScriptObject.registers[13]);
    assertEquals(0, GameState.counters[1]);
    Game.press(53);
    Game.frames(2);
    assertArrayEquals(new int[] {2, 53, 53}, Game.vars(10, 11, 12));
    Game.press(-5);
    Game.press(55);
    Game.press(57);
    Game.frames(2);
    assertEquals(0, GameState.flags[55]);
    assertEquals(0, GameState.flags[5]);
    assertEquals(0, ScriptObject.registers[15]);
    assertEquals(2, ScriptObject.registers[10]);
  }
}
