/*
 * Launches the game and follows it from the disclaimer through -70, -60 and -49 to home (800),
 * checking the music and the frame rate of the story.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

   @Test
   public void launchShowsTheDisclaimerThenIntroTitleAndHome() throws Exception {
      Game.start();
      Game.await(902);
      assertEquals(-80, Game.get("nextState"));
      Game.press(Game.FIRE);
      Game.await(-70);
      Game.await(-60);
      Game.await(-49);
      assertEquals("open", Game.music());

      // The story's frames come from the game's loop, one every 15 ms at most.
      Thread.sleep(300);
      int first = Game.get("frame");
      long start = System.currentTimeMillis();
      Thread.sleep(1500);
      int frames = Game.get("frame") - first;
      // 1500 ms at one frame per 15 ms gives 100 frames, so 102 is the most allowed; more than 20
      // are needed.
      assertTrue(frames + " frames", frames > 20 && frames <= (System.currentTimeMillis() - start) / 15 + 2);

      Game.press(Game.CANCEL);
      Game.await(1);
      Game.press(Game.FIRE);
      Game.await(800);
      assertEquals("home", Game.music());
   }
}
