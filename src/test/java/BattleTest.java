/*
 * Plays one game's forest battles through the host, with JUnit running the tests in name order.
 * Each later test starts where the previous one stopped, and nextBattle gathers again until a
 * battle starts. round keeps its own copy of the four HPs and applies each plain hit to it, so any
 * other change to HP fails the check. win repeats attack rounds for as long as a round returns
 * 155.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.PlayerListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game, played in order: battles met while gathering in the forest. Units: 0 Mary, 1 the
 * partner, 2 and 3 the slimes; combatStats column 1 is HP.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

   static int hp(int unit) throws Exception {
      return Game.table("combatStats")[unit][1];
   }

   /** Commands for Mary then the partner: a cell of the 2×2 grid, then FIRE again for a target. */
   static void command(int... keys) throws Exception {
      // Awaiting 155 before each unit's keys makes the second set go to the partner.
      for (int unit = 0; unit < 2; unit++) {
         Game.await(155);
         Game.press(keys);
      }
   }

   /** Plays a round with the keys, then checks each plain hit until the next command input or the end. */
   static int round(int... keys) throws Exception {
      Game.await(155);
      // Taken before the commands, so the first hit is checked against the HPs at command input.
      int[] hp = { hp(0), hp(1), hp(2), hp(3) };
      command(keys);
      while (true) {
         Game.await(200, 155, 203, 204, 205);
         if (Game.state() != 200) {
            return Game.state();
         }
         int attacker = Game.get("turnIndex");
         int target = Game.ints("targetIndex")[attacker];
         int damage = Game.get("damage");
         // With 12 in the attacker's column 3 and 5 in the target's column 4, the damage must lie
         // from 7 to 11.
         int base = Game.table("combatStats")[attacker][3] - Game.table("combatStats")[target][4];
         assertTrue(damage >= base && damage <= base + 4);
         // A defending target takes 7 tenths of the hit.
         hp[target] -= Game.ints("actionTypes")[target] == 3 ? damage * 7 / 10 : damage;
         assertEquals(hp[target], hp(target));
         Game.await(201);
      }
   }

   static void win() throws Exception {
      while (round(Game.FIRE, Game.FIRE) == 155) {
      }
      // Only 203 or 205 count as a win; 204 is the end that f reaches with Mary down.
      Game.await(203, 205);
   }

   static void nextBattle() throws Exception {
      // fireTo clears the screens after a battle back to the field menu.
      Game.fireTo(142);
      Game.toBattle(0);
   }

   @Test
   public void a_battleAgainstTwoSlimesWonGivesExperience() throws Exception {
      Game.toMenu();
      Game.toTown();
      Game.trip(0);
      Game.toBattle(0);
      assertEquals("battle", Game.music());
      // Each unit's combat row is the first five values of its unitStats row, or of the first
      // enemyStats row for a slime.
      for (int unit = 0; unit < 4; unit++) {
         int[] source = unit < 2 ? GameData.unitStats[unit] : GameData.enemyStats[0];
         assertArrayEquals(java.util.Arrays.copyOf(source, 5), Game.table("combatStats")[unit]);
         assertEquals(10, Game.ints("actionPoints")[unit]);
      }
      win();
      assertTrue(hp(2) <= 0 && hp(3) <= 0);
      assertEquals(10, GameData.alchemistStats[2]);
      assertEquals("Victory", Game.music());
      MidiPlayer victory = (MidiPlayer) Game.obj(Game.canvas, "player");
      // The end of the victory track is handed in directly; it does not restart, so playing goes
      // false.
      victory.playerUpdate(victory.player, PlayerListener.END_OF_MEDIA, null);
      assertFalse(MidiPlayer.playing);
      Game.fireTo(142);
      assertEquals("loca0", Game.music());
   }

   @Test
   public void b_defendingLowersTheHitsTaken() throws Exception {
      nextBattle();
      assertEquals(155, round(Game.DOWN, Game.FIRE));
      win();
   }

   @Test
   public void c_specialsNeedTheirApThenHitBothOrOne() throws Exception {
      nextBattle();
      // Mary's special, with 10 AP against its cost of 15, is refused through 158 and a message
      // whose nextState is command input (154).
      Game.press(Game.RIGHT, Game.FIRE);
      Game.await(158);
      Game.press(Game.FIRE);
      Game.await(902);
      assertEquals(154, Game.get("nextState"));
      Game.press(Game.FIRE);
      assertEquals(155, round(Game.DOWN, Game.FIRE));

      int[] ap = Game.ints("actionPoints").clone();
      int[] enemy = { hp(2), hp(3) };
      command(Game.RIGHT, Game.FIRE, Game.FIRE);
      // Mary's 星月光辉 strikes both slimes for 50 − 10, for 15 AP.
      Game.await(221);
      assertEquals(enemy[0] - 40, hp(2));
      assertEquals(enemy[1] - 40, hp(3));
      assertEquals(ap[0] - 15, Game.ints("actionPoints")[0]);
      // The partner's 剑士的尊严 strikes the one chosen for 80 − 10, for 20 AP.
      Game.await(201);
      assertEquals(70, Game.get("damage"));
      assertEquals(enemy[0] - 40 - 70, hp(2));
      assertEquals(enemy[1] - 40, hp(3));
      assertEquals(ap[1] - 20, Game.ints("actionPoints")[1]);
      win();
   }

   @Test
   public void d_escapeSucceedsOrIsLostForTheBattle() throws Exception {
      boolean escaped = false;
      boolean failed = false;
      // Escape succeeds or fails by chance, so battles repeat until both outcomes have been seen.
      while (!escaped || !failed) {
         nextBattle();
         Game.press(Game.RIGHT, Game.DOWN, Game.FIRE);
         Game.await(159);
         Game.press(Game.FIRE);
         Game.await(165, 166);
         if (Game.state() == 165) {
            escaped = true;
            Game.fireTo(142);
            assertEquals("loca0", Game.music());
         } else {
            failed = true;
            Game.press(Game.FIRE);
            Game.await(155);
            // After a failure the escape cell stays at 155; UP and LEFT bring the cursor back to
            // the first cell.
            Game.press(Game.RIGHT, Game.DOWN, Game.FIRE);
            Thread.sleep(100);
            assertEquals(155, Game.state());
            Game.press(Game.UP, Game.LEFT);
            win();
         }
      }
   }

   @Test
   public void e_experienceReachingLevelTimesHundredRaisesTheLevel() throws Exception {
      // Each win gives 10 experience, so the next win is the one that crosses 100: from 90, 90 +
      // 10 − 100 leaves 0.
      while (GameData.alchemistStats[2] + 10 < 100) {
         nextBattle();
         win();
      }
      int experience = GameData.alchemistStats[2];
      nextBattle();
      win();
      Game.await(205);
      assertEquals(2, GameData.unitStats[0][0]);
      assertEquals(experience + 10 - 100, GameData.alchemistStats[2]);
   }

   @Test
   public void f_maryDownGoesHome() throws Exception {
      nextBattle();
      assertEquals(204, Game.fight(true));
      Game.fireTo(4);
      assertEquals("home", Game.music());
   }

   @Test
   public void g_maryStillChoosesOnceThePartnerIsDown() throws Exception {
      Game.toTown();
      Game.trip(0);
      // Set before the battle, whose rows are copied from unitStats, so the partner enters with 1
      // HP.
      GameData.unitStats[1][1] = 1;
      Game.toBattle(0);
      while (hp(1) > 0) {
         round(Game.DOWN, Game.FIRE);
      }
      Thread.sleep(100);
      assertEquals(155, Game.state());
      assertEquals(0, Game.ints("actionPoints")[4]);
      // 攻击 on the first slime, after a round of 防御; no key is asked for the partner.
      Game.press(Game.FIRE, Game.FIRE);
      Game.await(200);
      assertEquals(0, Game.get("turnIndex"));
      assertEquals(1, Game.ints("actionTypes")[0]);
   }
}
