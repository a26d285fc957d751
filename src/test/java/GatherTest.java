/*
 * Plays one game's gathering trips, with JUnit running the tests in name order. Test a goes to the
 * forest, gathers until the bag is full and goes home, and b starts at that main menu. Test b
 * hears the pub's gossip, then gathers water at the lake. gatherOnce takes the four stocks and the
 * bag around each Game.gather and checks what changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game, played in order. Items: 0 星之片, 1 红药, 2 火砂, 3 水. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatherTest {

   /**
    * Copies column 2 of each item row, so it can be compared with later reads of the live table.
    */
   static int[] stock() {
      int[] stock = new int[4];
      for (int i = 0; i < 4; i++) {
         stock[i] = GameData.itemStats[i][2];
      }
      return stock;
   }

   /** Gathers once at 142 and checks the haul: a day spent, only the location's items, within the bag. */
   static int gatherOnce(int... items) throws Exception {
      int days = Game.days();
      int bag = Game.get("bagSpace");
      int[] before = stock();
      int result = Game.gather();
      int[] after = stock();
      // A full bag at 147 means no space was left and no day passed.
      if (result == 147) {
         assertEquals(0, bag);
         assertEquals(days, Game.days());
      } else {
         assertEquals(days + 1, Game.days());
      }
      int gathered = 0;
      for (int item : items) {
         int amount = after[item] - before[item];
         // 1 + a roll under 10 − item LV + a roll of 0–2, cut to what the bag still holds.
         assertTrue(amount <= 12 - GameData.itemStats[item][0]);
         // An item of LV 1 gives at most 11 pieces, and a haul (150 or 902) gives each listed item
         // at least one unless the bag ran out.
         assertTrue(amount >= 1 || result != 150 && result != 902 || Game.get("bagSpace") == 0);
         gathered += amount;
         // Setting the listed items equal leaves any change to another item to show in the array
         // comparison.
         before[item] = after[item];
      }
      assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(after));
      // After a battle (151) the bag is not checked.
      if (result != 151) {
         assertEquals(bag - gathered, Game.get("bagSpace"));
      }
      return result;
   }

   @Test
   public void a_forestTripGathersUntilTheBagIsFullThenGoesHome() throws Exception {
      Game.toMenu();
      Game.toTown();
      Game.choose("selection", 3);
      Game.await(112);
      // The lake is closed until the pub's gossip.
      Game.press(Game.DOWN);
      assertEquals(0, Game.get("selection"));
      Game.press(Game.FIRE);
      Game.await(114);
      Game.press(Game.DOWN, Game.FIRE);
      Game.await(115);
      Game.press(Game.FIRE);
      Game.await(112);
      Game.press(Game.FIRE, Game.CANCEL);
      Game.await(115);
      Game.press(Game.FIRE);
      Game.await(112);
      Game.press(Game.FIRE, Game.UP, Game.FIRE);
      Game.await(116);
      // The forest trip starts with 60 of bag space.
      assertEquals(60, Game.get("bagSpace"));
      Game.press(Game.FIRE);
      Game.await(142);
      assertEquals("loca0", Game.music());

      int result;
      while ((result = gatherOnce(0, 2)) != 147) {
         if (result == 151) {
            Game.press(Game.FIRE);
            Game.fight(false);
         }
         Game.fireTo(142);
      }
      // FIRE on the full-bag notice returns to the field menu.
      Game.press(Game.FIRE);
      Game.await(142);

      Game.choose("rowIndex", 3);
      Game.await(146);
      Game.press(Game.DOWN, Game.CANCEL);
      Game.await(142);
      // The cursor stops at 状态, the last of the four.
      Game.press(Game.DOWN);
      assertEquals(3, Game.get("rowIndex"));
      // Row 1 leads to 144, and FIRE goes home to the main menu.
      Game.choose("rowIndex", 1);
      Game.await(144);
      Game.press(Game.FIRE);
      Game.await(4);
      assertEquals("home", Game.music());
   }

   @Test
   public void b_lakeOpensAfterThePubsGossipAndYieldsWater() throws Exception {
      Game.toTown();
      Game.choose("selection", 0);
      Game.await(86);
      Game.choose("rowIndex", 1);
      Game.await(85);
      Game.press(Game.FIRE, Game.CANCEL);
      Game.await(10);
      Game.trip(1);
      assertEquals("loca1", Game.music());
      // Each battle is fought out, and the loop ends at the first gather that is not a battle.
      while (gatherOnce(3) == 151) {
         Game.press(Game.FIRE);
         Game.fight(false);
         Game.fireTo(142);
      }
   }
}
