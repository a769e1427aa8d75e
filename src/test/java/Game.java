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

  static void run(final String... options) throws Exception {
    final String[] args = new String[options.length + 3];
    System.arraycopy(options, 0, args, 0, options.length);
    args[options.length] = "--appclassloader";
    args[options.length + 1] = "system";
    args[options.length + 2] = "CGame";
    Headless.main(args);
    while (!GameState.initialized) {
      Thread.sleep(10);
    }
  }

  static String text(final int slot) {
    return new String(MapData.textData, MapData.textOffsets[slot], MapData.textLength(slot));
  }

  /**
   * Starts a player in its own JVM: main below, with the folder name holding its scripts first
   * on the class path.
   */
  static Process player(final String name, final String script, final String... options) throws Exception {
    put(name + "/allscripts1.bin", scripts(asm(script)));
    final java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList("java",
        "-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Duser.home=target/home", "-cp",
        new File("target/test-classes/" + name).getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
        "Game"));
    command.addAll(java.util.Arrays.asList(options));
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  /**
   * The state line a player printed, split into its words.
   */
  static String[] state(final Process player) throws Exception {
    final java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(player.getInputStream()));
    for (String line = out.readLine(); line != null; line = out.readLine()) {
      if (line.startsWith("state ")) {
        return line.split(" ");
      }
    }
    return new String[0];
  }

  /**
   * One player: plays its scripts until the game quits, then prints its state: its Bluetooth
   * name, text slot 0, registers 21 to 23 and whether a link is up.
   */
  public static void main(final String[] args) throws Exception {
    run(args);
    while (CGame.ready) {
      Thread.sleep(20);
    }
    System.out.println("state " + (BtConnection.localDevice == null ? "-" : BtConnection.localDevice.getFriendlyName()) + " "
        + text(0) + " " + ScriptObject.registers[21] + ScriptObject.registers[22] + ScriptObject.registers[23] + " "
        + BtConnection.connected);
    System.exit(0);
  }

  static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0x808080, 0xFFFF00, 0x00FFFF, 0xFF00FF};

  static byte[] png(final java.awt.image.BufferedImage image) throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /**
   * Writes the sprite set "set" and its image objset0.png, a row of 8 x 8 blocks in COLORS.
   * Frames 0 to 2 are the red, green and blue blocks. Its font starts at frame 3 for character
   * 32: digits 1-9 are white, 0 grey and '-' yellow, 4 pixels wide; 'A' is cyan and 6 wide, 'B'
   * magenta and 4 wide; the other characters have no width.
   */
  static void spriteSet() throws Exception {
    final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 8; y++) {
        image.setRGB(x, y, COLORS[x / 8]);
      }
    }
    put("objset0.png", png(image));
    final int frames = 3 + 192;
    final int[] set = new int[8 + frames * 6];
    System.arraycopy(new int[] {0, 0, frames, 0, 1, 1, 3, 0}, 0, set, 0, 8);
    for (int c = 0; c < 128; c++) {
      final int block = c < 3 ? c : c == '0' ? 4 : c > '0' && c <= '9' ? 3 : c == '-' ? 5 : c == 'A' ? 6 : c == 'B' ? 7 : -1;
      if (block >= 0) {
        final int frame = c < 3 ? c : 3 + c - 32;
        set[8 + frame * 6] = block * 8;
        set[10 + frame * 6] = block < 3 ? 8 : block == 6 ? 6 : 4;
        set[11 + frame * 6] = 8;
      }
    }
    put("set.bin", bytes(set));
  }

  /**
   * Writes name.png, a 256-colour paletted sheet of 16 x 16 tiles, across tiles a row; tile i is
   * filled with palette entry tiles[i], and the palette starts with the given colours.
   */
  static void sheet(final String name, final int across, final int[] palette, final int... tiles) throws Exception {
    final byte[][] rgb = new byte[3][256];
    for (int k = 0; k < palette.length; k++) {
      for (int c = 0; c < 3; c++) {
        rgb[c][k] = (byte) (palette[k] >> 16 - 8 * c);
      }
    }
    final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(across * 16, tiles.length / across * 16,
        java.awt.image.BufferedImage.TYPE_BYTE_INDEXED, new java.awt.image.IndexColorModel(8, 256, rgb[0], rgb[1], rgb[2]));
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        image.getRaster().setSample(x, y, 0, tiles[y / 16 * across + x / 16]);
      }
    }
    put(name + ".png", png(image));
  }

  /**
   * Writes the scene the map tests load. map.bin: 20 x 20 cells of 16 pixels, cell (c, r) holding
   * tile (c + r) % 3 (0 red and 1 green from scene.png, 2 the first tile of music.png, blue in the
   * scene's palette) and attribute c. layer2.bin: the second layer, tile 1 of dialog.png (white)
   * at cell (2, 2).
   */
  static void scene() throws Exception {
    spriteSet();
    sheet("scene", 2, COLORS, 0, 1);
    sheet("music", 1, new int[] {0x808080, 0x808080, 0x808080}, 2);
    sheet("dialog", 2, COLORS, 4, 3);
    final int[] map = new int[5 + 400 + 1 + 400];
    final int[] layer = new int[5 + 400 + 1];
    System.arraycopy(new int[] {20, 20, 16, 16, 1}, 0, map, 0, 5);
    System.arraycopy(map, 0, layer, 0, 5);
    map[405] = 1;
    for (int i = 0; i < 400; i++) {
      map[5 + i] = (i % 20 + i / 20) % 3;
      map[406 + i] = i % 20;
    }
    layer[5 + 42] = 1;
    put("map.bin", bytes(map));
    put("layer2.bin", bytes(layer));
  }

  static final String SCENE = "31 8 'set 31 4 'scene 31 3 'music 31 78 'map 31 63 '* 31 64 'dialog 31 90 'layer2 31 2 1";

  /**
   * Waits until n more frames have run to their end, or the game has ended.
   */
  static void frames(final int n) throws Exception {
    final int end = GameState.frameTick + n;
    while (GameState.frameTick <= end && CGame.ready) {
      Thread.sleep(5);
    }
  }

  /**
   * Waits until the host has destroyed the MIDlet.
   */
  static void ended() throws Exception {
    while (MIDletBridge.getCurrentMIDlet() instanceof CGame) {
      Thread.sleep(10);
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
