import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InfoTest {

   @Test
   public void informationPagesAndCleaning() throws Exception {
      Game.toMenu();
      Game.craft(1, 1);
      Game.choose("selection", 2);
      Game.await(7);
      Game.press(Game.FIRE);
      Game.await(71);
      for (int page = 72; page <= 74; page++) {
         Game.press(Game.DOWN);
         Game.await(page);
      }
      Game.press(Game.CANCEL);
      Game.await(7);
      Game.choose("itemIndex", 4);
      Game.await(75);

      // Cancel on the question cleans nothing; 放弃 returns to the tabs.
      int days = Game.days();
      Game.press(Game.CANCEL, Game.DOWN, Game.FIRE);
      Game.await(7);
      assertEquals(days, Game.days());
      assertEquals(2, GameData.alchemistStats[4]);

      // Cleaning costs a day and lowers fatigue by 30, not below 0.
      Game.press(Game.FIRE);
      Game.await(75);
      Game.choose("choice", 0);
      Game.await(4);
      assertEquals(days + 1, Game.days());
      assertEquals(0, GameData.alchemistStats[4]);
   }
}
