import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: writes a game's data files where the MIDlet loads them from, starts CGame in
 * MicroEmulator's headless host in this JVM, and drives it as the phone would.
 */
public class Game {
  static void put(final String name, final byte[] data) throws Exception {
    final FileOutputStream out = new FileOutputStream(new File("target/test-classes", name));
    out.write(data);
    out.close();
  }

  static byte[] bytes(final int... values) {
    final byte[] data = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      data[i] = (byte) values[i];
    }
    return data;
  }

  /**
   * Writes allscripts1.bin holding the given scripts as ids 0, 1, ...
   */
  static void scripts(final int[]... scripts) throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(1);
    out.write(0);
    int offset = scripts.length * 3;
    for (int[] script : scripts) {
      out.write(bytes(offset, offset >> 8, offset >> 16));
      offset += script.length + 3;
    }
    for (int[] script : scripts) {
      out.write(bytes(script.length, script.length >> 8, 0));
      out.write(bytes(script));
    }
    put("allscripts1.bin", out.toByteArray());
  }

  static void start(final int[]... scripts) throws Exception {
    scripts(scripts);
    Headless.main(new String[] {"--appclassloader", "system", "CGame"});
    while (!GameState.initialized) {
      Thread.sleep(10);
    }
  }

  /**
   * Waits until n more frames have run, or the game has ended.
   */
  static void frames(final int n) throws Exception {
    final int end = GameState.frameTick + n;
    while (GameState.frameTick < end && CGame.ready) {
      Thread.sleep(5);
    }
  }

  static void press(final int keyCode) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
  }

  static void release(final int keyCode) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
  }

  static int[] vars(final int... registers) {
    final int[] values = new int[registers.length];
    for (int i = 0; i < registers.length; i++) {
      values[i] = ScriptObject.registers[registers[i]];
    }
    return values;
  }

  /**
   * The colour the game last painted at x, y of the phone's screen.
   */
  static int pixel(final int x, final int y) throws Exception {
    final Field field = Common.class.getDeclaredField("emulatorContext");
    field.setAccessible(true);
    final EmulatorContext context = (EmulatorContext) field.get(MIDletBridge.getMicroEmulator());
    final J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
    return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
  }
}
