/*
 * Plays one game in name order: a sees the tutorial once and sets eventFlags[0] from 0 to 1. Tests
 * b and c start at the main menu, where each entry shows a message (902) whose nextState leads
 * back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game, played in order: the tutorial on the first arrival home, then the menu's entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeMenuTest {

   @Test
   public void a_tutorialPlaysOnceThenTheMainMenu() throws Exception {
      Game.toHome();
      assertEquals(0, GameData.eventFlags[0]);
      Game.fireTo(801);
      Game.fireTo(4);
      assertEquals(1, GameData.eventFlags[0]);
   }

   @Test
   public void b_equipmentHasNoneAndGoesHomeWithoutTheTutorial() throws Exception {
      Game.choose("selection", 1);
      Game.await(902);
      assertEquals(3, Game.get("nextState"));
      Game.press(Game.FIRE);
      Game.await(4);
      // The pause shows the menu staying at 4, with no tutorial replayed.
      Thread.sleep(200);
      assertEquals(4, Game.state());
   }

   @Test
   public void c_systemMenuIsClosedInTheDemo() throws Exception {
      Game.choose("selection", 4);
      Game.await(902);
      assertEquals(4, Game.get("nextState"));
      Game.press(Game.FIRE);
      Game.await(4);
   }
}
