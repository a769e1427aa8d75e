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
    final File file = new File("target/test-classes", name);
    file.getParentFile().mkdirs();
    final FileOutputStream out = new FileOutputStream(file);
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
   * Assembles a script written as space-separated tokens: a number is a byte, "#n" a 16-bit
   * little-endian word, "name:" marks a label, ">name" is the label's 16-bit address, and
   * "'text" is the text and its 0 terminator.
   */
  static int[] asm(final String source) {
    final String[] tokens = source.trim().split("\\s+");
    final java.util.Map<String, Integer> labels = new java.util.HashMap<String, Integer>();
    final java.util.List<Integer> out = new java.util.ArrayList<Integer>();
    for (int pass = 0; pass < 2; pass++) {
      out.clear();
      for (String t : tokens) {
        if (t.endsWith(":")) {
          labels.put(t.substring(0, t.length() - 1), out.size());
        } else if (t.startsWith("'")) {
          for (char c : t.substring(1).toCharArray()) {
            out.add((int) c);
          }
          out.add(0);
        } else if (t.startsWith("#") || t.startsWith(">")) {
          final Integer v = t.startsWith("#") ? Integer.valueOf(t.substring(1)) : labels.get(t.substring(1));
          out.add(v == null ? 0 : v & 0xFF);
          out.add(v == null ? 0 : v >> 8 & 0xFF);
        } else {
          out.add(Integer.parseInt(t));
        }
      }
    }
    final int[] code = new int[out.size()];
    for (int i = 0; i < code.length; i++) {
      code[i] = out.get(i);
    }
    return code;
  }

  /**
   * allscripts1.bin holding the given scripts as ids 0, 1, ...
   */
  static byte[] scripts(final int[]... scripts) throws Exception {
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
    return out.toByteArray();
  }

  static void start(final int[]... scripts) throws Exception {
    put("allscripts1.bin", scripts(scripts));
    run();
  }

  static void run() throws Exception {
    Headless.main(new String[] {"--appclassloader", "system", "CGame"});
    while (!GameState.initialized) {
      Thread.sleep(10);
    }
  }

  static String text(final int slot) {
    return new String(MapData.textData, MapData.textOffsets[slot], MapData.textLength(slot));
  }

  /**
   * One player of a two-player game: plays the allscripts1.bin found first on the class path
   * until the game quits, then prints its state.
   */
  public static void main(final String[] args) throws Exception {
    run();
    while (CGame.ready) {
      Thread.sleep(20);
    }
    final int[] v = vars(21, 22, 23);
    System.out.println("state " + javax.bluetooth.LocalDevice.getLocalDevice().getFriendlyName() + " " + text(0) + " "
        + v[0] + v[1] + v[2] + " " + BtConnection.connected);
    System.exit(0);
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
