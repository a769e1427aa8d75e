import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Test;

public class SaveTest {
  @Test(timeout = 60000)
  public void aSecondRunLoadsWhatTheFirstSaved() throws Exception {
    new File("target/home").mkdirs();
    // "AB" in text slot 0 and 1234 in save slot 7, saved with text slot 0; then loaded
    final String save = "31 57 65 2 0 31 57 66 2 1 30 21 #1234 31 41 21 7 31 54 2 1 31 38 31 5";
    final String load = "31 54 2 1 31 39 31 40 21 7 31 5";
    Game.state(Game.player("save", save, "--rms", "file"));
    assertArrayEquals(new String[] {"state", "-", "AB", "123400", "false"}, Game.state(Game.player("load", load, "--rms", "file")));
  }
}
