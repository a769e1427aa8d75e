import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {
  // FIRE names the same scene again and reloads script 1; UP goes to script 2 without a scene
  // image or second sheet.
  static final String SCRIPT = "13 16 8 >same 16 1 >bare 2 14 same: 31 4 'scene 31 2 1 bare: 31 3 '* 31 2 2";

  @Test
  public void scenesLoadWhatChangedAndRunWithoutAMapWhenTheyHaveNoImage() throws Exception {
    Game.scene();
    Game.start(Game.asm(Game.SCENE), Game.asm(SCRIPT), Game.asm("13 2 14"));
    Game.frames(2);
    assertEquals(20, Stage.mapCols);
    assertEquals(2, Stage.cameraCols);
    assertEquals(2, Stage.frameCounter);
    final Object sheet = Stage.imageB;
    final Object sprites = ScriptObject.spriteSet;
    final byte[] script = ScriptObject.scriptData;
    Game.press(-5);
    Game.frames(3);
    assertSame(sheet, Stage.imageB);
    assertSame(sprites, ScriptObject.spriteSet);
    assertSame(script, ScriptObject.scriptData);
    Game.press(-1);
    Game.frames(3);
    assertTrue(CGame.ready);
    assertTrue(Stage.skipCamera);
    assertEquals(100, Stage.mapCols);
    assertNull(Stage.imageB);
    assertNull(MapView.cameraImage);
    assertNotSame(script, ScriptObject.scriptData);
  }
}
