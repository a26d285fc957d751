/*
 * MIDlet entry point whose constructor builds the game canvas and puts it on screen, so startApp,
 * pauseApp and destroyApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Gmain extends MIDlet {
   private GameCanvas canvas;

   public Gmain() {
	  this.canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
   }

   public void startApp() throws MIDletStateChangeException {
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
   }

}
