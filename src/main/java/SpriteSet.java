/*
 * Loads a sprite set from a binary index, named by base, that lists frame records and the PNG
 * images they are cut from. Each frame is drawn by clipping to its rectangle and offsetting the
 * whole image. loadResource parses three header layouts and also sets MapData font fields; the
 * constructor then loads the images. A frame record holds source x and y, a 7-bit width and
 * height, and two 7-bit signed offsets whose top bits, with an optional seventh byte, select the
 * image.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet {
  private String[] resourceNames;
  private Image[] frameImages;
  private byte frameData[];
  private int frameCount;
  private int frameStride;

  /**
   * Reads the frame table and the image names; the images themselves are loaded by loadImages.
   */
  private void loadResource(String base) {
    try {
      InputStream in = null;

      if ((in = this.getClass().getResourceAsStream("/" + base + ".bin")) == null) {
        return;
      }

      byte b;
      // A nonzero first byte is the low byte of the frame count in the oldest layout; zero means a
      // version byte follows. For example, bytes 0x2C 0x01 give 300 frames.
      frameCount = in.read() & 0xff;
      if (frameCount != 0) {
        frameCount |= (in.read() << 8);
        resourceNames = new String[(byte) in.read()];
        for (int i = 0; i < resourceNames.length; i++) {
          resourceNames[i] = "objset" + i + ".png";
        }
      } else {
        ScriptObject.version = (short) (in.read() & 0xff);

        if ((ScriptObject.version == 0) || (ScriptObject.version == 1)) {
          frameCount = in.read() & 0xff;
          frameCount |= (in.read() << 8);
          resourceNames = new String[(byte) in.read()];
          for (int i = 0; i < resourceNames.length; i++) {
            resourceNames[i] = "objset" + i + ".png";
          }

          b = (byte) in.read();
          MapData.fontIdCount = b;
          MapData.glyphCount = 192;

          if (b != 0) {
            MapData.firstGlyph = -1;
            MapData.nextObject = 0;
            for (int i = 0; i < b; i++) {
              // Font ids are little-endian. Only the first is kept; the rest are read just to
              // move the stream past them.
              final short s = (short) (in.read() & 0xff | in.read() << 8);
              if (MapData.firstGlyph == -1) {
                MapData.firstGlyph = s;
              }
            }
          }
        } else if ((ScriptObject.version == 2) || (ScriptObject.version == 3)) {
          frameCount = in.read() & 0xff;
          frameCount |= (in.read() << 8);
          // Versions 2 and 3 store each name as a length byte followed by that many one-byte
          // characters, kept with a leading slash; version 3 adds two bytes per name, which are
          // skipped.
          resourceNames = new String[in.read()];
          for (int i = 0; i < resourceNames.length; i++) {
            int n = in.read(), j = 0;
            final StringBuffer name = new StringBuffer(n);

            for (; j < n; j++) {
              name.append((char) in.read());
            }

            resourceNames[i] = "/" + name.toString();
            if (ScriptObject.version == 3) {
              in.read();
              in.read();
            }
          }

          b = (byte) in.read();
          // The top bit of the count selects glyphCount 224 instead of 192 and is then stripped.
          // For example, 0x85 gives 5 ids with 224 glyphs.
          if ((b & 0x80) != 0) {
            MapData.glyphCount = 224;
            b &= 127;
          } else {
            MapData.glyphCount = 192;
          }

          MapData.fontIdCount = b;
          if (b != 0) {
            MapData.firstGlyph = -1;
            MapData.nextObject = 0;
            for (int i = 0; i < b; i++) {
              final short s = (short) (in.read() & 0xff | in.read() << 8);
              if (MapData.firstGlyph == -1) {
                MapData.firstGlyph = s;
              }
            }
          }
        }
      }

      // Up to four images need only the top bits of the two offset bytes; more images need a
      // seventh byte for the higher image-index bits.
      if (resourceNames.length <= 4) {
        this.frameStride = 6;
      } else {
        frameStride = 7;
      }

      frameData = new byte[frameCount * frameStride];
      Stage.readFully(in, frameData);
      in.close();
    } catch (Exception e) {
    }
  }

  public SpriteSet(String base) {
    loadResource(base);
    frameImages = new Image[resourceNames.length];
    loadImages();
  }

  /**
   * Only empty slots are loaded, so a later call retries images that failed; a failure leaves its
   * slot null.
   */
  public void loadImages() {
    for (int i = 0; i < resourceNames.length; i++) {
      String resourceName = resourceNames[i].charAt(0) == '/'
          ? resourceNames[i]
          : ("/" + resourceNames[i]);
      try {
        if (frameImages[i] == null) {
          frameImages[i] = Image.createImage(resourceName);
        }
      } catch (Exception e) {
      }

    }
  }

  /**
   * Returns the negated 7-bit offset: low bits 0x7F mean -1, so this returns 1.
   */
  public byte getFrameX(int index) {
    return (byte) -((byte) (frameData[index * frameStride + 4] << 1) >> 1);
  }

  public byte getFrameY(int index) {
    return (byte) -((byte) (frameData[index * frameStride + 5] << 1) >> 1);
  }

  public byte getFrameWidth(int index) {
    return (byte) (frameData[index * frameStride + 2] & 127);
  }

  public byte getFrameHeight(int index) {
    return (byte) (frameData[index * frameStride + 3] & 127);
  }

  public void drawFrame(Graphics g, int frameIndex, int x, int y) {
    int startIndex = frameIndex * frameStride;

    int data1 = frameData[startIndex + 2];
    int data2 = frameData[startIndex + 3];

    int w = data1 & 127;
    int h = data2 & 127;

    if (w <= 0) return;

    data1 = frameData[startIndex + 4];
    data2 = frameData[startIndex + 5];

    // Bit 7 of byte 4 gives image bit 0 and bit 7 of byte 5 gives bit 1, and the seventh byte
    // supplies the bits above; bytes 0x85, 0x10 and 1 select image 5.
    int imgIndex = (data1 >>> 7) & 1 | (data2 >>> 6) & 2;
    if (frameStride == 7) {
      imgIndex |= frameData[startIndex + 6] << 2;
    }

    // low 7 bits hold a signed offset
    int drawX = x - ((byte) (data1 << 1) >> 1);
    int drawY = y - ((byte) (data2 << 1) >> 1);

    int clipX = drawX;
    int clipY = drawY;

    // A frame at drawX -3 with width 10 is clipped to x 0 and width 7; the right and bottom edges
    // stop at Stage.viewX and Stage.viewY.
    if (clipX < 0) {
      w += clipX;
      clipX = 0;
    }
    if (clipY < 0) {
      h += clipY;
      clipY = 0;
    }

    if (clipY + h > Stage.viewY) h = Stage.viewY - clipY;
    if (clipX + w > Stage.viewX) w = Stage.viewX - clipX;

    g.setClip(clipX, clipY, w, h);

    int frameX = frameData[startIndex] & 255;
    int frameY = frameData[startIndex + 1] & 255;

    // Shifting the image back by the source position puts the frame's rectangle at drawX, drawY;
    // the clip set above stays on g after the call.
    g.drawImage(frameImages[imgIndex], drawX - frameX, drawY - frameY, 0);
  }
}
