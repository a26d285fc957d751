/*
 * Checks that each cleaning spends one day in 30-day months: 29 cleanings take 1/9/1 to 1/9/30,
 * one more reaches 1/10/1, and 90 more pass month 12 into 2/1/1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalendarTest {

   static String date() throws Exception {
      return Game.get("year") + "/" + Game.get("month") + "/" + Game.get("day");
   }

   @Test
   public void eachDaySpentAdvancesTheDateAndRollsMonthAndYear() throws Exception {
      Game.toMenu();
      assertEquals("1/9/1", date());
      for (int day = 2; day <= 30; day++) {
         Game.clean();
      }
      assertEquals("1/9/30", date());
      Game.clean();
      assertEquals("1/10/1", date());
      for (int day = 1; day <= 90; day++) {
         Game.clean();
      }
      assertEquals("2/1/1", date());
   }
}
