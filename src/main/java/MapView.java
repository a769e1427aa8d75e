import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the scene's tile map into cameraImage, a buffer one column and one row of tiles larger
 * than the view, starting from the cell under the view's top-left corner.
 */
public class MapView extends Stage {
  public static Image cameraImage;
  // The top-left cell (column, row) last drawn into cameraImage; null until it is drawn.
  public static int[] cameraMap;
  // Cleared with the buffer at each scene change.
  public static Object tiles;

  /**
   * Creates the buffer for a scene that has a map.
   */
  public static void follow() {
    cameraImage = Image.createImage(bufferWidth, bufferHeight);
    mapBuffer = cameraImage.getGraphics();
    cameraMap = null;
    scrollMarginX = tileWidth;
    scrollMarginY = tileHeight;
  }

  public static void redraw() {
    final int col = screenX / tileWidth;
    final int row = screenY / tileHeight;
    mapBuffer.setClip(0, 0, bufferWidth, bufferHeight);
    mapBuffer.setColor(0);
    mapBuffer.fillRect(0, 0, bufferWidth, bufferHeight);
    final int countB = sceneSheet == null ? 0 : sceneSheetCols * (sceneSheet.getHeight() / tileHeight);
    for (int r = 0; r < bufferRows; r++) {
      for (int c = 0; c < bufferCols; c++) {
        if (col + c < 0 || col + c >= mapCols || row + r < 0 || row + r >= mapRows) {
          continue;
        }
        final int cell = col + c + (row + r) * mapCols;
        final int id = byteLayer ? layerBytes[cell] & 0xFF : tileIds[cell];
        // Ids past sceneSheet's tiles continue into extraSheet.
        if (id >= 0 && id < countB) {
          drawTile(sceneSheet, id, sceneSheetCols, c, r);
        } else if (id >= countB && id < countB + extraSheetTiles) {
          drawTile(extraSheet, id - countB, extraSheetCols, c, r);
        }
        if (layer2Sheet != null) {
          final int alt = byteLayer2 ? layer2Bytes[cell] & 0xFF : layer2Ids[cell];
          if (alt > 0 && alt < layer2SheetCols * (layer2Sheet.getHeight() / tileHeight)) {
            drawTile(layer2Sheet, alt, layer2SheetCols, c, r);
          }
        }
      }
    }
    cameraMap = new int[] {col, row};
    needsRedraw = false;
  }

  private static void drawTile(final Image sheet, final int id, final int perRow, final int c, final int r) {
    final int x = c * tileWidth;
    final int y = r * tileHeight;
    mapBuffer.setClip(x, y, tileWidth, tileHeight);
    mapBuffer.drawImage(sheet, x - id % perRow * tileWidth, y - id / perRow * tileHeight, Graphics.TOP | Graphics.LEFT);
  }
}
