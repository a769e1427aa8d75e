import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptsTest {
  static final String SCRIPT = "30 0 #1000 25 0 5 26 0 10 31 42 0 2 31 43 0 10" // var0 = (1000 + 5 - 10) * 2 / 10
      + " 24 60 7 56 1 60" // local 0 = 7; var1 = local 0
      + " 24 2 0 loop: 4 2 27 2 5 138 >loop" // var2 counts to 5 while the accumulator holds var2 < 5
      + " 214 99 31 17 3" // the accumulator is 0, so it becomes 99; var3 = 99
      + " 88 #99 4 42 88 #98 5 1 88 #16482 6 1 88 #32771 7 1" // equal 99, equal 98, not 98, equal var3
      + " 22 0 152 8 1 20 >sub 4 9" // not run when 0; call sub, which sets var9 = 3, then var9 + 1
      + " 31 23 10 10 31 69 11 >table 0 31 69 12 >table 1 31 16 0 >table 2 31 15 13 >table 2"
      + " 31 41 0 3 31 40 14 3 31 41 12 4 31 40 15 4" // save slots 3 and 4 round trip
      + " 31 1 >child 24 128 55 2 56 17 128 idle: 2 10 >idle" // the child's local 0, read back
      + " sub: 24 9 3 21 child: 25 60 1 56 16 60 13 2 14 table: 52 18 255 255";

  @Test
  public void scriptsComputeBranchCallLoopAndKeepData() throws Exception {
    Game.start(Game.asm(SCRIPT));
    Game.frames(4);
    assertArrayEquals(new int[] {199, 7, 5, 99, 42, 0, 1, 1, 0, 4}, Game.vars(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
    assertTrue(ScriptObject.registers[10] >= 0 && ScriptObject.registers[10] < 10);
    assertArrayEquals(new int[] {4660, -1, -57, 199, -1, 56, 56}, Game.vars(11, 12, 13, 14, 15, 16, 17));
  }
}
