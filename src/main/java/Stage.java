/*
 * Keeps the scene in static fields: tile layers read from a map binary, tile sheets decoded from
 * PNG bytes, and a camera that eases toward a target. PNG bytes pass through rawPng: loadPng fills
 * it, extractPalette and restorePalette copy a block after the palette tag out and back, and
 * createImages decodes it and frees it. The palette calls therefore only work before createImages.
 * computeBounds needs the header from loadBinary and the view size; updateCamera and renderView
 * run once per frame.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Stage {
  public static boolean useLayer2Palette = false;
  private static int pngLength = 0;
  public static boolean needsRedraw;
  public static int cameraLocked = 0;
  public static byte[] layer2Bytes;
  public static short[] layer2Ids;
  public static boolean byteLayer2;
  public static byte[] layerBytes;

  public static short[] tileIds;
  public static short[] tileFlags;
  public static boolean byteLayer;
  public static byte[] extraLayer;
  public static boolean cameraActive = false;
  public static boolean visible = false;
  public static boolean loaded = false;
  public static int viewX;
  public static int viewY;
  public static boolean skipCamera = false;

  public static int mapCols;
  public static int mapRows;
  public static int mapSize;

  public static int worldWidth;
  public static int worldHeight;

  public static int tileWidth;
  public static int tileHeight;

  public static int startCol;
  public static int endRow;

  public static int minX;
  public static int maxX;
  public static int minY;
  public static int maxY;

  public static int viewCols;
  public static int viewRows;
  public static int bufferCols;
  public static int bufferRows;
  public static int bufferWidth;
  public static int bufferHeight;
  public static int cellCount;
  public static int extraSheetCols;
  public static int extraSheetTiles;
  public static int screenX;
  public static int screenY;
  public static int inputX;
  public static int dragStartX;
  /**
   * camX, camY and their targets are in 1/128 pixel units; updateCamera shifts them right by 7 to
   * get screenX and screenY.
   */
  public static int camX;
  public static int camY;
  public static int targetX;
  public static int targetY;
  public static int deltaX;
  public static int deltaY;
  public static int easeDivisor = 8;
  public static int pressX;
  public static int pressY;
  public static int originX;
  public static int originY;
  public static int layer2SheetCols;
  public static boolean needsReload;
  public static Image extraSheet;
  public static Image sceneSheet;
  public static Image layer2Sheet;
  public static byte[] rawPng;
  public static byte[] savedPalette;
  // Half the view in pixels, set by changeScene.
  public static int midX;
  public static int midY;
  // Tiles per row of sceneSheet.
  public static int sceneSheetCols;
  // Draws into MapView.cameraImage.
  public static Graphics mapBuffer;
  // How far in pixels extended opcode 82 may move the camera without a redraw.
  public static int scrollMarginX;
  public static int scrollMarginY;

  /**
   * Reads until end of stream or a zero-length read and returns the number of bytes copied; an
   * IOException stops it early with the count so far. output must be able to hold the rest of the
   * stream, because the copies are not bounded by its length.
   */
  public static int readFully(InputStream input, byte[] output) {
    byte buffer[] = new byte[1024];
    int totalRead = 0, bytesRead = 0;

    try {
      while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1 && bytesRead != 0) {
        System.arraycopy(buffer, 0, output, totalRead, bytesRead);
        totalRead += bytesRead;
      }
    } catch (IOException ex) {
    }
    buffer = null;
    return totalRead;
  }

  public static void loadPng(String base) {
    // The PNG must fit in this fixed-size buffer; pngLength records how much of it createImages
    // decodes.
    rawPng = new byte[50106];
    InputStream input = null;

    if ((input = ScriptObject.objects[0].getClass().getResourceAsStream("/" + base + ".png")) == null) {
      CGame.shutdown();
    }

    try {
      pngLength = readFully(input, rawPng);
      input.close();
    } catch (Exception ex) {
    }
  }

  public static void extractPalette() {
    // Copies the 772 bytes after the palette tag; restorePalette writes them back at the same
    // offset and needs this to have run first.
    savedPalette = new byte[772];
    int s = 0;
    int offset = findPaletteEnd();

    for (int i = 0; i < 772; i++) {
      savedPalette[s] = rawPng[offset];
      offset++;
      s++;
    }
  }

  public static void restorePalette() {
    int s = 0;
    int offset = findPaletteEnd();
    for (int i = 0; i < 772; i++) {
      rawPng[offset] = savedPalette[s];
      offset++;
      s++;
    }
    savedPalette = null;
    if (!GameCanvas.skipGc) {
      System.gc();
      System.gc();
    }
  }

  // Returns the offset just past the "PLTE" chunk tag in the loaded PNG.
  private static int findPaletteEnd() {
    int j = 0;
    boolean found = false;
    int i = 0;
    byte[] paletteTag = new byte[]{80, 76, 84, 69};
    // A mismatch resets j to 0. Once all four tag bytes match, i sits on the last one, so a tag at
    // offsets 37 to 40 returns 41.
    while (true) {
      if (paletteTag[j] == rawPng[i]) {
        j++;
        if (j == 4) {
          found = true;
          break;
        }
        i++;
      } else {
        j = 0;
        i++;
      }
    }
    j = 0;
    return i + 1;
  }

  public static void createImages(int layer, int width, int height) {
    // Any layer other than 0, 1 or 2 decodes nothing, yet rawPng is still dropped, so loadPng must
    // run again before the next call.
    switch (layer) {
      case 0:
        extraSheet = Image.createImage(rawPng, 0, pngLength);
        break;
      case 1:
        sceneSheet = Image.createImage(rawPng, 0, pngLength);
        break;
      case 2:
        layer2Sheet = Image.createImage(rawPng, 0, pngLength);
        break;
    }
    pngLength = 0;
    rawPng = null;
    if (!GameCanvas.skipGc) {
      System.gc();
      System.gc();
    }
  }

  public static boolean loadBinary(String base, int layer, int objIndex) {
    InputStream input = null;
    if ((input = ScriptObject.objects[objIndex].getClass().getResourceAsStream("/" + base + ".bin")) == null)
      CGame.shutdown();
    try {
      // The header is four unsigned bytes: columns, rows, tile width and tile height. A following
      // byte of 1 means one byte per cell, and any other value means two bytes per cell.
      mapCols = input.read();
      mapRows = input.read();
      tileWidth = input.read();
      tileHeight = input.read();
      mapSize = mapCols * mapRows;
      if ((byte) input.read() == 1) {
        // Layer 0 fills layerBytes or tileIds. Other layers fill layer2Bytes or layer2Ids, and
        // byteLayer2 records which one.
        if (layer == 0) {
          layerBytes = new byte[mapSize];
          tileIds = null;
          byteLayer = true;
        } else {
          layer2Bytes = new byte[mapSize];
          layer2Ids = null;
          byteLayer2 = true;
        }
        for (int i = 0; i < mapSize; i++) {
          if (layer == 0) layerBytes[i] = (byte) input.read();
          else layer2Bytes[i] = (byte) input.read();
        }
      } else {
        if (layer == 0) {
          tileIds = new short[mapSize];
          layerBytes = null;
          byteLayer = false;
        } else {
          layer2Ids = new short[mapSize];
          layer2Bytes = null;
          byteLayer2 = false;
        }
        for (int i = 0; i < mapSize; i++) {
          if (layer == 0) {
            // Two-byte cells are little-endian: bytes 0x34 0x12 give tile 0x1234.
            tileIds[i] = (short)((byte) input.read() & 255);
            tileIds[i] |= (byte) input.read() << 8;
          } else {
            layer2Ids[i] = (short)((byte) input.read() & 255);
            layer2Ids[i] |= (byte) input.read() << 8;
          }
        }
      }
      if (layer == 0) {
        // Layer 0 also gets one extra byte per cell, read only when the next byte is 1; otherwise
        // every byte stays zero.
        extraLayer = new byte[mapSize];
        if ((byte) input.read() == 1) {
          for (int i = 0; i < mapSize; i++) extraLayer[i] = (byte) input.read();
        }
      }
      input.close();
    } catch (Exception ex) {
      CGame.shutdown();
    }
    input = null;
    // Always returns true; failures end in CGame.shutdown instead.
    return true;
  }

  public static void computeBounds() {
    worldWidth = mapCols * tileWidth;
    worldHeight = mapRows * tileHeight;

    // viewCols ends up as viewX divided by tileWidth, rounded up. For example, viewX 180 with
    // 16-pixel tiles gives 12.
    if (viewX % tileWidth == 0) startCol = viewX;
    else startCol = viewX + tileWidth;

    if (viewY % tileHeight == 0) endRow = viewY;
    else endRow = viewY + tileHeight;

    // Limits are in 1/128 pixel units and keep half a view between the camera and each world edge.
    // For example, viewX 180 gives minX 11520, and a 320-pixel world gives maxX 40960 - 11520 =
    // 29440.
    minX = viewX << 6;
    maxX = (worldWidth << 7) - minX;
    minY = viewY << 6;
    maxY = (worldHeight << 7) - minY;

    viewCols = startCol / tileWidth;
    viewRows = endRow / tileHeight;
    // One extra column and row let the buffer cover a view that starts partway into a tile.
    bufferCols = viewCols + 1;
    bufferRows = viewRows + 1;
    bufferWidth = bufferCols * tileWidth;
    bufferHeight = bufferRows * tileHeight;
  }

  public static void clampCamera() {
    // Only the target is clamped; camX follows it through updateCamera's easing.
    if (targetX < minX) targetX = minX;
    else if (targetX > maxX) targetX = maxX;
    if (targetY < minY) targetY = minY;
    else if (targetY > maxY) targetY = maxY;
  }

  public static void updateCamera() {
    if (cameraActive) {
      if (cameraLocked == 0) {
        deltaX = targetX - camX;
        deltaY = targetY - camY;
        // With easeDivisor 8, each call moves an eighth of the remaining gap, so a gap of 800
        // moves 100. Because of integer division, a gap below 8 no longer moves.
        camX += deltaX / easeDivisor;
        camY += deltaY / easeDivisor;
      }

      screenX = camX - originX >> 7;
      screenY = camY - originY >> 7;
      if (!skipCamera) Camera.update();
    }
    // Objects update on every call, even while cameraActive is false.
    ScriptObject.updateObjects();
  }

  public static void renderView(Graphics g) {
    // The camera layer is drawn first so objects appear on top, and objects are painted only while
    // visible.
    if (!skipCamera) Camera.draw(g);
    if (visible) {
      ScriptObject.paint(g);
    }
  }

}
