import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds /<id>.mid. Bit 0 of flags is set while a player is held.
 */
public class GameEngine {
  public static int flags = 0;
  Player player;

  /**
   * Closes the previous player and plays the sound once. A missing resource or a media error
   * plays nothing.
   */
  public void playSound(final int id) {
    release();
    try {
      final InputStream sound = getClass().getResourceAsStream("/" + id + ".mid");
      if (sound != null) {
        player = Manager.createPlayer(sound, "audio/midi");
        flags |= 1;
        player.start();
      }
    } catch (Exception ex) {
      release();
    }
  }

  public void stopSound() {
    try {
      if (player != null) {
        player.stop();
      }
    } catch (Exception ex) {
    }
  }

  public void release() {
    if (player != null) {
      player.close();
      player = null;
    }
    flags &= ~1;
  }
}
