import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {
  // The camera starts on the map's corner. FIRE names the same scene again and reloads script 1;
  // UP goes to script 2 without a scene image or sheets, which goes on to script 4, also without
  // them, whose offset lies past script 3's 33000 bytes.
  static final String SCRIPT = "31 65 0 0 13 16 8 >same 16 1 >bare 2 14 same: 31 4 'scene 31 2 1 bare: 31 3 '* 31 64 '* 31 2 2";

  @Test(timeout = 60000)
  public void scenesLoadWhatChangedAndRunWithoutAMapWhenTheyHaveNoImage() throws Exception {
    Game.scene();
    // map.bin in 16-bit cells, tile (c + r) % 3 as before, while the second layer stays in bytes.
    final int[] map = new int[5 + 800 + 1];
    System.arraycopy(new int[] {20, 20, 16, 16, 0}, 0, map, 0, 5);
    for (int i = 0; i < 400; i++) {
      map[5 + 2 * i] = (i % 20 + i / 20) % 3;
    }
    Game.put("map.bin", Game.bytes(map));
    Game.start(Game.asm(Game.SCENE), Game.asm(SCRIPT), Game.asm("31 2 4"), new int[33000], Game.asm("13 2 14"));
    Game.frames(2);
    assertEquals(20, Stage.mapCols);
    assertEquals(2, Stage.sceneSheetCols);
    assertEquals(2, Stage.layer2SheetCols);
    final Object sheet = Stage.sceneSheet;
    final Object sprites = ScriptObject.spriteSet;
    final byte[] script = ScriptObject.scriptData;
    Game.press(-5);
    Game.frames(3);
    assertSame(sheet, Stage.sceneSheet);
    assertSame(sprites, ScriptObject.spriteSet);
    assertSame(script, ScriptObject.scriptData);
    assertTrue(CGame.ready);
    assertEquals(0x00FF00, Game.pixel(24, 8));
    Game.press(-1);
    Game.frames(3);
    assertTrue(CGame.ready);
    assertTrue(Stage.skipCamera);
    assertEquals(100, Stage.mapCols);
    assertNull(Stage.sceneSheet);
    assertNull(MapView.cameraImage);
    assertEquals(3, ScriptObject.scriptData.length);
  }
}
