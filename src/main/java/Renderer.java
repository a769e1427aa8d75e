import javax.microedition.lcdui.Graphics;

/**
 * One frame's draw list, drawn in the order it was filled. Each entry takes ENTRY shorts: kind,
 * x, y, anchorX, anchorY, index, depth and widthRaw.
 */
public class Renderer {
  private static final int ENTRY = 8;
  private static final short FRAME = 0;
  private static final short SPRITE = 1;
  private short[] entries = new short[ENTRY * 32];
  private int count = 0;

  public void clear() {
    count = 0;
  }

  private void add(final short kind, final short x, final short y, final short anchorX, final short anchorY, final short index, final short depth, final short widthRaw) {
    if (count + ENTRY > entries.length) {
      final short[] grown = new short[entries.length * 2];
      System.arraycopy(entries, 0, grown, 0, count);
      entries = grown;
    }
    entries[count++] = kind;
    entries[count++] = x;
    entries[count++] = y;
    entries[count++] = anchorX;
    entries[count++] = anchorY;
    entries[count++] = index;
    entries[count++] = depth;
    entries[count++] = widthRaw;
  }

  public void addFrame(final short frame, final short x, final short y) {
    add(FRAME, x, y, (short) 0, (short) 0, frame, (short) 0, (short) 0);
  }

  /**
   * widthRaw -9999 is text slot index, drawn whole for a negative depth and else only its first
   * depth characters. Any other widthRaw is the number (depth << 16) | index, zero-padded to
   * (widthRaw & 15) digits. anchorX 0, 1, 2 puts the left edge, centre or right edge at x; anchorY
   * likewise the top, centre or bottom at y.
   */
  public void addSprite(final short x, final short y, final short anchorX, final short anchorY, final short index, final short depth, final short widthRaw) {
    add(SPRITE, x, y, anchorX, anchorY, index, depth, widthRaw);
  }

  public void render(final Graphics g, final SpriteSet set) {
    for (int i = 0; i < count; i += ENTRY) {
      int x = entries[i + 1];
      int y = entries[i + 2];
      final short index = entries[i + 5];
      final short depth = entries[i + 6];
      if (entries[i] == FRAME) {
        set.drawFrame(g, index, x, y);
        continue;
      }
      final byte[] chars;
      int from = 0, to, width, height;
      if (entries[i + 7] == -9999) {
        chars = MapData.textData;
        from = MapData.textOffsets[index];
        to = from + MapData.textLength(index);
        if (depth >= 0 && from + depth < to) {
          to = from + depth;
        }
        width = MapData.textWidths[index];
        height = MapData.textHeights[index];
      } else {
        final int value = depth << 16 | index & 0xFFFF;
        final StringBuffer digits = new StringBuffer(String.valueOf(Math.abs((long) value)));
        while (digits.length() < (entries[i + 7] & 15)) {
          digits.insert(0, '0');
        }
        if (value < 0) {
          digits.insert(0, '-');
        }
        chars = digits.toString().getBytes();
        to = chars.length;
        final int size = MapData.measure(chars, 0, to);
        width = size >> 16;
        height = size & 0xFFFF;
      }
      x -= entries[i + 3] * width >> 1;
      y -= entries[i + 4] * height >> 1;
      for (int c = from; c < to; c++) {
        final int frame = MapData.glyph(chars[c]);
        if (frame >= 0) {
          set.drawFrame(g, frame, x, y);
          x += set.getFrameWidth(frame);
        }
      }
    }
  }
}
