import javax.microedition.lcdui.Graphics;

/**
 * Keeps MapView's buffer in step with the camera and puts it on screen.
 */
public class Camera extends Stage {
  public static void update() {
    if (MapView.cameraMap == null || MapView.cameraMap[0] != screenX / tileWidth || MapView.cameraMap[1] != screenY / tileHeight) {
      MapView.redraw();
    }
  }

  public static void draw(final Graphics g) {
    if (MapView.cameraMap != null) {
      g.drawImage(MapView.cameraImage, -(screenX % tileWidth), -(screenY % tileHeight), Graphics.TOP | Graphics.LEFT);
    }
  }
}
