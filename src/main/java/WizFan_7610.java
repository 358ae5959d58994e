import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start makes the payment canvas, then the game screen (whose constructor
 * already uses the payment canvas), shows the screen and starts its thread.
 */
public class WizFan_7610 extends MIDlet {
   public static PaymentCanvas gameCanvas;
   public static GameScreen screen;
   public static int startState;
   private boolean started;

   protected void startApp() {
      // A resume after pauseApp keeps the screen that is already current.
      if (!this.started) {
         this.started = true;
         gameCanvas = new PaymentCanvas(this);
         screen = new GameScreen(this);
         Display.getDisplay(this).setCurrent(screen);
         (new Thread(screen)).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void exitApp() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
