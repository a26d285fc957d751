/*
 * Plays one game in name order around the pub's commission: a accepts it, b lets its days run out,
 * and c gathers, crafts and delivers ten 红药. daysRed reads the days line as drawn, and gatherUntil
 * fights through battles and full bags. Each test starts at the main menu, where the last one
 * ended.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game, played in order. alchemistStats[7..10]: the commission's item, pieces, days left, reward. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PubTest {

   static int[] commission() {
      return Arrays.copyOfRange(GameData.alchemistStats, 7, 11);
   }

   static void toPub() throws Exception {
      Game.toTown();
      Game.choose("selection", 0);
      Game.await(86);
   }

   static void ask() throws Exception {
      Game.await(86);
      Game.choose("rowIndex", 0);
   }

   /**
    * Opens info page 74 and looks for red in a strip one line high and five lines below y 20; with
    * a lineHeight of 16 it is 120 × 16 at y 100. The tests expect no red at 3 days left and red at
    * 2.
    */
   static boolean daysRed() throws Exception {
      Game.choose("selection", 2);
      Game.await(7);
      Game.choose("itemIndex", 3);
      Game.await(74);
      Thread.sleep(100);
      int line = Game.get("lineHeight");
      boolean red = Game.red(40, 20 + line * 5, 120, line);
      Game.press(Game.CANCEL, Game.CANCEL);
      Game.await(4);
      return red;
   }

   /** Gathers at the location, fighting what comes, until the item's stock reaches the amount. */
   static void gatherUntil(int location, int item, int amount) throws Exception {
      Game.toTown();
      Game.trip(location);
      while (GameData.itemStats[item][2] < amount) {
         int result = Game.gather();
         if (result == 151) {
            Game.press(Game.FIRE);
            Game.fight(false);
         }
         // toField goes home and back when the bag is full, so gathering can go on.
         Game.toField(result, location);
      }
      Game.choose("rowIndex", 1);
      Game.fireTo(4);
   }

   @Test
   public void a_commissionIsOfferedAcceptedAndNotYetMet() throws Exception {
      Game.toMenu();
      toPub();
      ask();
      Game.await(82);
      assertArrayEquals(new int[4], commission());
      Game.press(Game.FIRE);
      Game.await(83);
      // The accepted commission asks for 10 of item 1 within 15 days and pays 1000.
      assertArrayEquals(new int[] { 1, 10, 15, 1000 }, commission());
      Game.press(Game.FIRE);
      ask();
      // 货还没做齐呢: one 红药 of ten, nothing taken.
      Game.await(84);
      Thread.sleep(100);
      assertEquals(84, Game.state());
      assertEquals(1, GameData.itemStats[1][2]);
      assertEquals(3000, GameData.money);
      assertArrayEquals(new int[] { 1, 10, 15, 1000 }, commission());
      Game.press(Game.FIRE);

      // 闲聊 opens the lake.
      Game.choose("rowIndex", 1);
      Game.await(85);
      assertEquals(3, GameData.travelDays[1]);
      Game.press(Game.FIRE, Game.CANCEL);
      Game.await(10);
      Game.press(Game.CANCEL);
   }

   @Test
   public void b_commissionLosesADayADayAndExpires() throws Exception {
      while (GameData.alchemistStats[9] > 3) {
         Game.clean();
      }
      assertFalse(daysRed());
      Game.clean();
      assertEquals(2, GameData.alchemistStats[9]);
      assertTrue(daysRed());
      Game.clean();
      // Two more cleanings run the days out, and the next ask clears the commission at 84.
      Game.clean();
      toPub();
      ask();
      Game.await(84);
      assertArrayEquals(new int[4], commission());
      Game.press(Game.FIRE);
      ask();
      Game.await(82);
      Game.press(Game.CANCEL, Game.CANCEL, Game.CANCEL);
      Game.await(4);
   }

   @Test
   public void c_metCommissionPaysAndEndsTheDemo() throws Exception {
      // Nine 红药 need 9 火砂 and 18 水, one and two per piece, which with the 1 held makes 10.
      gatherUntil(0, 2, 9);
      gatherUntil(1, 3, 18);
      Game.craft(1, 9);
      assertEquals(10, GameData.itemStats[1][2]);
      toPub();
      ask();
      Game.await(82);
      Game.press(Game.FIRE, Game.FIRE);
      ask();
      Game.await(820);
      assertEquals(0, GameData.itemStats[1][2]);
      // Delivery takes all ten and adds the reward: 3000 + 1000.
      assertEquals(4000, GameData.money);
      Game.fireTo(-70);
   }
}
