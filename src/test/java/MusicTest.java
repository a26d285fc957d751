/*
 * Checks MidiPlayer through the game's player field. The opening track restarts when its end
 * arrives, a switch to home closes it, and stop leaves the new player prefetched with playing
 * false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class MusicTest {

   @Test
   public void aLoopingTrackRestartsAtItsEndAndASwitchedOrStoppedTrackStops() throws Exception {
      Game.start();
      Game.await(902);
      Game.press(Game.FIRE);
      Game.await(-49);
      MidiPlayer open = (MidiPlayer) Game.obj(Game.canvas, "player");
      assertEquals("open", Game.music());
      Thread.sleep(1000);
      long played = open.player.getMediaTime();

      // MicroEmulator closes a track at its own end before it tells the listeners, so the
      // end is handed over while the track is still open.
      open.playerUpdate(open.player, PlayerListener.END_OF_MEDIA, null);
      // A smaller media time after the end shows that the track restarted.
      assertTrue(open.player.getMediaTime() < played);
      assertTrue(MidiPlayer.playing);
      assertEquals("open", Game.music());

      Game.press(Game.CANCEL);
      Game.await(1);
      Game.press(Game.FIRE);
      Game.await(800);
      assertEquals(Player.CLOSED, open.player.getState());
      MidiPlayer home = (MidiPlayer) Game.obj(Game.canvas, "player");
      assertEquals("home", Game.music());

      // Stopping keeps the player prefetched, where the switch closed the old one.
      home.stop();
      assertFalse(MidiPlayer.playing);
      assertEquals(Player.PREFETCHED, home.player.getState());
   }
}
