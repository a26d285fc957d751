import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts Gmain in MicroEmulator's headless host, as a player's handset would, and plays it: keys go
 * through the host's own key events, the game's loop paints the frames, and the game's fields are
 * only read. One game per JVM.
 */
final class Game {
   static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CANCEL = -7;
   static Object canvas;
   static final String WAITING = ",57,58,83,84,85,91,101,116,144,147,150,151,159,165,166,203,204,205,902,";

   static void start() throws Exception {
      Headless.main(new String[] { "--appclassloader", "system", "Gmain" });
      for (int i = 0; canvas == null && i < 400; i++) {
         Thread.sleep(25);
         if (MIDletBridge.getCurrentMIDlet() != null) {
            canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
         }
      }
      assertEquals("GameCanvas", canvas.getClass().getName());
   }

   static Object obj(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   static int get(String name) throws Exception {
      return ((Integer) obj(canvas, name)).intValue();
   }

   static int[] ints(String name) throws Exception {
      return (int[]) obj(canvas, name);
   }

   static int[][] table(String name) throws Exception {
      return (int[][]) obj(canvas, name);
   }

   static int state() throws Exception {
      return get("state");
   }

   static int days() throws Exception {
      return (get("year") * 12 + get("month")) * 30 + get("day");
   }

   /** Presses and releases each key through the host, and returns once the game has handled them. */
   static void press(int... codes) throws Exception {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      for (int code : codes) {
         display.keyPressed(code);
         display.keyReleased(code);
         CountDownLatch handled = new CountDownLatch(1);
         display.getDisplay().callSerially(handled::countDown);
         handled.await(5, TimeUnit.SECONDS);
         Thread.sleep(40);
      }
   }

   static void await(int... states) throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while (System.currentTimeMillis() < end) {
         int now = state();
         for (int wanted : states) {
            if (now == wanted) {
               return;
            }
         }
         Thread.sleep(3);
      }
      fail("state " + state() + ", waited for " + java.util.Arrays.toString(states));
   }

   /** Presses FIRE on screens that wait for it, and lets the rest run, until the wanted state shows. */
   static void fireTo(int wanted) throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while (state() != wanted && System.currentTimeMillis() < end) {
         int now = state();
         if (now >= 800 && now <= 820 || WAITING.indexOf("," + now + ",") >= 0) {
            press(FIRE);
         } else {
            Thread.sleep(3);
         }
      }
      await(wanted);
   }

   /** From the start to the first arrival home, where the tutorial (800) begins. */
   static void toHome() throws Exception {
      start();
      await(902);
      press(FIRE);
      await(-49);
      press(CANCEL);
      await(1);
      press(FIRE);
      await(800);
   }

   static void toMenu() throws Exception {
      toHome();
      fireTo(4);
   }

   /** Moves the cursor held in the named field to the row and confirms. */
   static void choose(String cursor, int row) throws Exception {
      for (int i = 0; i < 9 && get(cursor) != row; i++) {
         press(get(cursor) < row ? DOWN : UP);
      }
      press(FIRE);
   }

   /** From the main menu: crafts count pieces of the recipe on the row, and is back at the menu. */
   static void craft(int row, int count) throws Exception {
      await(4);
      choose("selection", 0);
      await(5);
      choose("rowIndex", row);
      await(51);
      press(FIRE);
      await(52);
      for (int i = 1; i < count; i++) {
         press(RIGHT);
      }
      press(FIRE);
      await(53);
      choose("choice", 0);
      await(57, 58);
      press(FIRE);
      await(4);
   }

   /** From the main menu: goes out, hires the partner the first time, and stands in town. */
   static void toTown() throws Exception {
      await(4);
      choose("selection", 3);
      fireTo(10);
   }

   /** From the main menu: cleans the workshop once, a day spent, and is back at the menu. */
   static void clean() throws Exception {
      await(4);
      choose("selection", 2);
      await(7);
      choose("itemIndex", 4);
      await(75);
      choose("choice", 0);
      await(4);
   }

   /** From town: sets out for the location and stands at the field menu. */
   static void trip(int location) throws Exception {
      choose("selection", 3);
      await(112);
      choose("selection", location);
      await(114);
      press(UP, FIRE);
      await(116);
      press(FIRE);
      await(142);
   }

   /** On the field menu: gathers once; the result is 150 or 902 (a haul), 147 (a full bag) or 151 (battle). */
   static int gather() throws Exception {
      await(142);
      choose("rowIndex", 0);
      await(150, 902, 147, 151);
      return state();
   }

   /** From the field menu: gathers until a battle starts, going home and back when the bag is full. */
   static void toBattle(int location) throws Exception {
      while (true) {
         int result = gather();
         if (result == 151) {
            press(FIRE);
            await(155);
            return;
         }
         toField(result, location);
      }
   }

   /** After a gather: back at the field menu, by way of home and town when the bag was full. */
   static void toField(int result, int location) throws Exception {
      fireTo(142);
      if (result == 147) {
         choose("rowIndex", 1);
         fireTo(4);
         toTown();
         trip(location);
      }
   }

   /** Plays commands until the battle ends: Mary and the partner attack, or both defend. */
   static int fight(boolean defend) throws Exception {
      while (true) {
         await(155, 203, 204);
         if (state() != 155) {
            return state();
         }
         press(defend ? DOWN : UP, FIRE);
         if (!defend) {
            press(FIRE);
         }
      }
   }

   /** The track name of the music the game holds, when its player is started; null otherwise. */
   static String music() throws Exception {
      Player player = ((MidiPlayer) obj(canvas, "player")).player;
      if (player.getState() != Player.STARTED) {
         return null;
      }
      Track track = ((Sequence) obj(player, "sequence")).getTracks()[0];
      for (int i = 0; i < track.size(); i++) {
         if (track.get(i).getMessage() instanceof MetaMessage) {
            MetaMessage meta = (MetaMessage) track.get(i).getMessage();
            if (meta.getType() == 3) {
               return new String(meta.getData(), "UTF-8");
            }
         }
      }
      return "";
   }

   /** Whether the canvas, as the host's screen shows it, holds pure red (16711680) in the rectangle. */
   static boolean red(int x, int y, int width, int height) throws Exception {
      J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      BufferedImage screen = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
      // The host places the game's 176 × 208 canvas inside its screen at displayPaintable.
      org.microemu.device.impl.Rectangle canvasArea = (org.microemu.device.impl.Rectangle) obj(display, "displayPaintable");
      for (int i = x + canvasArea.x; i < x + canvasArea.x + width; i++) {
         for (int j = y + canvasArea.y; j < y + canvasArea.y + height; j++) {
            if ((screen.getRGB(i, j) & 0xffffff) == 0xff0000) {
               return true;
            }
         }
      }
      return false;
   }
}
