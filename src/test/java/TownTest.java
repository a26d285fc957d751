import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TownTest {

   @Test
   public void goingOutHiresThePartnerOnceThenOffersTheTown() throws Exception {
      Game.toMenu();
      Game.toTown();
      assertEquals(1, Game.get("partnerIndex"));
      assertEquals(1, GameData.eventFlags[1]);

      // 武器屋 and 图书馆 each say their line and return to town.
      for (int place = 1; place <= 2; place++) {
         Game.choose("selection", place);
         Game.await(place * 10 + 81);
         Game.press(Game.FIRE);
         Game.await(10);
      }
      Game.press(Game.CANCEL);
      Game.await(4);

      // No second meeting; 工房 goes home.
      Game.press(Game.FIRE);
      Game.await(10);
      Game.choose("selection", 4);
      Game.await(4);
   }
}
