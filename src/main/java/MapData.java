/**
 * The text table: entryCount slots of SLOT_SIZE bytes in textData, slot s spanning textOffsets[s]
 * to textOffsets[s + 1]. Each slot's pixel size in the font is kept in textWidths and
 * textHeights. SpriteSet.loadResource sets the font fields: character c in 32 to 32 + glyphCount
 * - 1 is frame firstGlyph + c - 32 of the font's sprite set, when fontIdCount is not 0.
 */
public class MapData {
  public static final int SLOT_SIZE = 100;
  public static int entryCount = 0;
  public static byte[] textData;
  public static int[] textOffsets;
  public static short[] textWidths;
  public static short[] textHeights;
  public static short mapStart;
  public static byte fontIdCount = 0;
  public static short firstGlyph;
  public static int glyphCount;
  public static int nextObject;
  private static SpriteSet font;

  public MapData() {
    entryCount = 128;
    textData = new byte[entryCount * SLOT_SIZE];
    textOffsets = new int[entryCount + 1];
    for (int i = 0; i <= entryCount; i++) {
      textOffsets[i] = i * SLOT_SIZE;
    }
    textWidths = new short[entryCount];
    textHeights = new short[entryCount];
  }

  /**
   * The font is now taken from set, and every text is measured again.
   */
  public void addSet(final SpriteSet set) {
    font = set;
    for (int i = 0; i < entryCount; i++) {
      refreshText(i);
    }
  }

  /**
   * The font frame of character c, or -1 when it has no glyph.
   */
  public static int glyph(final byte c) {
    final int code = c & 0xFF;
    if (font == null || fontIdCount == 0 || code < 32 || code >= 32 + glyphCount) {
      return -1;
    }
    return firstGlyph + code - 32;
  }

  /**
   * Returns the width of chars[from] to chars[to - 1] in the font shifted left by 16, or'ed with
   * the tallest glyph's height.
   */
  public static int measure(final byte[] chars, final int from, final int to) {
    int width = 0, height = 0;
    for (int i = from; i < to; i++) {
      final int frame = glyph(chars[i]);
      if (frame >= 0) {
        width += font.getFrameWidth(frame);
        height = Math.max(height, font.getFrameHeight(frame));
      }
    }
    return width << 16 | height;
  }

  public static int textLength(final int slot) {
    int end = textOffsets[slot];
    while (end < textOffsets[slot + 1] && textData[end] != 0) {
      end++;
    }
    return end - textOffsets[slot];
  }

  /**
   * Stores text cut to the slot, with a terminator when there is room.
   */
  public static void setText(final int slot, final String text) {
    int pos = textOffsets[slot];
    for (int i = 0; i < text.length() && pos < textOffsets[slot + 1]; i++) {
      textData[pos++] = (byte) text.charAt(i);
    }
    if (pos < textOffsets[slot + 1]) {
      textData[pos] = 0;
    }
    refreshText(slot);
  }

  public static void refreshText(final int slot) {
    final int size = measure(textData, textOffsets[slot], textOffsets[slot] + textLength(slot));
    textWidths[slot] = (short) (size >> 16);
    textHeights[slot] = (short) size;
  }
}
