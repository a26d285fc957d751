/*
 * Plays one game's crafting through the host, with JUnit running the tests in name order, so b
 * starts at the main menu (4) where a leaves it. Test a crafts two 红药 and checks the stock, the
 * day and alchemistStats. Test b checks the recipes that refuse to open and the bounds of the
 * count, and relies on a's stock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game, played in order. Rows of the recipe list: 0 星之片, 1 红药, 2 火砂, 3 水. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlchemyTest {

   /**
    * Looks for pure red in the recipe area of the canvas; the tests expect none at a count of 2
    * and some at 99.
    */
   static boolean redRecipe() throws Exception {
      return Game.red(13, 43, 145, 100);
   }

   @Test
   public void a_craftingRedPotionTakesMaterialsAndDaysAndGivesPiecesAndKnowledge() throws Exception {
      Game.toMenu();
      int days = Game.days();
      Game.choose("selection", 0);
      Game.await(5);
      Game.choose("rowIndex", 1);
      Game.await(51);
      Game.press(Game.FIRE, Game.RIGHT);
      Game.await(52);
      assertFalse(redRecipe());
      Game.press(Game.FIRE);
      Game.await(53);
      // (LV 1 + 1) × 100 − item LV 1 × 100 − fatigue 0.
      assertEquals(100, Game.get("successRate"));

      // Cancel returns to the recipe; the confirm key crafts.
      Game.press(Game.CANCEL);
      Game.await(51);
      Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
      Game.await(53);
      Game.press(Game.UP, -22);
      Game.await(56);
      // Two pieces take 1 火砂 and 2 水 each, so 4 − 2 and 4 − 4 are left, while the new pieces are
      // not yet added at 56.
      assertEquals(4 - 2, GameData.itemStats[2][2]);
      assertEquals(4 - 4, GameData.itemStats[3][2]);
      assertEquals(1, GameData.itemStats[1][2]);

      Game.await(57);
      assertEquals(1 + 2, GameData.itemStats[1][2]);
      // The craft spends one day, as counted by Game.days.
      assertEquals(days + 1, Game.days());
      // Knowledge 100 + 2 reaches LV 1 × 100: one level up, the 2 kept.
      assertEquals(2, GameData.alchemistStats[0]);
      assertEquals(2, GameData.alchemistStats[1]);
      assertEquals(2, GameData.alchemistStats[4]);
      Game.press(Game.FIRE);
      Game.await(4);
   }

   @Test
   public void b_lockedGatheredAndShortRecipesCannotBeMade() throws Exception {
      Game.press(Game.FIRE);
      Game.await(5);
      // Rows 0 and 2 stay at 51 on FIRE; the 100 ms pause lets the game handle the key before the
      // state is read.
      for (int row : new int[] { 0, 2 }) {
         Game.choose("rowIndex", row);
         Game.await(51);
         Game.press(Game.FIRE);
         Thread.sleep(100);
         assertEquals(51, Game.state());
         Game.press(Game.CANCEL);
         Game.await(5);
      }

      Game.choose("rowIndex", 1);
      Game.press(Game.FIRE);
      Game.await(52);
      // LEFT at a count of 1 keeps 1, and 100 RIGHTs stop at 99.
      Game.press(Game.LEFT);
      assertEquals(1, Game.get("craftCount"));
      for (int i = 0; i < 100; i++) {
         Game.press(Game.RIGHT);
      }
      assertEquals(99, Game.get("craftCount"));
      assertTrue(redRecipe());
      // With 99 chosen, FIRE leads to 54 instead of 53, and CANCEL back to 52 leaves the stock as
      // test a left it.
      Game.press(Game.FIRE);
      Game.await(54);
      Game.press(Game.CANCEL);
      Game.await(52);
      assertEquals(2, GameData.itemStats[2][2]);
      assertEquals(0, GameData.itemStats[3][2]);
      assertEquals(3, GameData.itemStats[1][2]);
   }
}
