/*
 * Starts and stops a tiny MIDI file through the engine's player as keys turn sound off and on and
 * then quit. While playing, the player is STARTED and bit 0 of GameEngine.flags is set. Turning
 * sound off stops the same player without replacing it. Asking for an absent file leaves no
 * player. Quitting closes the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
  // FIRE plays 7.mid; UP turns sound off and asks for 7.mid again; DOWN turns sound on and plays
  // the missing 9.mid; LEFT quits.
  static final String SCRIPT = "13 16 8 >play 16 1 >off 16 6 >missing 16 2 >quit 2 14"
      + " play: 31 0 7 21 off: 31 45 0 31 0 7 21 missing: 31 45 1 31 0 9 21 quit: 31 5";

  @Test(timeout = 30000)
  public void soundPlaysStopsAndIsReleased() throws Exception {
    // A minimal standard MIDI file, so that asking for 7.mid can create and start a player.
    Game.put("7.mid", Game.bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
        0, 0x90, 60, 64, 96, 0x80, 60, 64, 0, 0xFF, 0x2F, 0));
    Game.start(Game.asm(SCRIPT));
    Game.press(-5);
    Game.frames(2);
    final Player player = CGame.engine.player;
    assertEquals(Player.STARTED, player.getState());
    assertEquals(1, GameEngine.flags & 1);
    Game.press(-1);
    Game.frames(2);
    assertSame(player, CGame.engine.player);
    // UP turned sound off and asked for 7.mid again, yet the engine kept this player and only
    // stopped it.
    assertTrue(player.getState() != Player.STARTED);
    Game.press(-2);
    Game.frames(2);
    assertNull(CGame.engine.player);
    assertEquals(0, GameEngine.flags & 1);
    assertTrue(CGame.ready);
    Game.press(-5);
    Game.frames(2);
    final Player again = CGame.engine.player;
    assertEquals(Player.STARTED, again.getState());
    Game.press(-3);
    // LEFT quits, and ending the game closes the second player and leaves bit 0 clear.
    Game.ended();
    assertEquals(0, GameEngine.flags & 1);
    assertEquals(Player.CLOSED, again.getState());
  }
}
