/*
 * Provides a full-screen MIDP canvas base with a frame loop, soft-key mapping and two text
 * helpers. A caller sets the static running flag and starts a thread on run. That loop bumps three
 * counters and repaints every 80 ms until running is cleared, then hands the display to
 * WizFan_7610.screen through setScreen. Subclasses supply paint and read keys through mapKey.
 * extractTag cuts text out from between XML-like tags, and readResource turns a bundled resource
 * into a string of 16-bit characters.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
   public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int screenWidth;
   public static int screenHeight;
   public WizFan_7610 midlet;
   /**
    * Static, so one flag is shared by every canvas; clearing it ends each run loop and releases
    * any thread waiting in pause.
    */
   public static boolean running;
   public int delay = 1000;
   public int state;
   public int frames;
   public int timer;
   public int ticks;
   public String leftLabel = null;
   public String rightLabel = null;
   /**
    * Only row 2 is read here. Its first entry is remapped to 1006 (left soft key) and its second
    * to 1007 (right soft key).
    */
   public int[][] keyCodes = new int[][]{{-6, -7}, {-6, -7, -11}, {-21, -22}};

   public GameCanvas(WizFan_7610 midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      // The height is fixed at 204 rather than taken from getHeight, and every subclass layout
      // relies on this value.
      screenHeight = 204;
   }

   /**
    * Sleeps in 50 ms steps while running is true. Because it is a do-while, it always sleeps at
    * least once, even when running is already false.
    */
   public static void pause() {
      do {
         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }
      } while (running);

   }

   public void paint(Graphics graphics) {
   }

   public void run() {
      while (running) {
         ++this.frames;
         ++this.timer;
         ++this.ticks;

         try {
            this.repaint();
            Thread.sleep(80L);
         } catch (Exception e) {
         }
      }

      // Reached only after running goes false, so the game screen gets the display back once the
      // loop stops.
      this.setScreen(WizFan_7610.screen);
   }

   public void setScreen(Canvas canvas) {
      if (canvas.equals(this)) {
         Display.getDisplay(this.midlet).setCurrent(canvas);
      } else {
         // Giving the display to another canvas clears the shared flag, so this canvas's loop
         // stops instead of repainting off screen.
         running = false;
         Display.getDisplay(this.midlet).setCurrent(canvas);
      }
   }

   // Soft keys are reported as 1006 (left) and 1007 (right)
   public final int mapKey(int keyCode) {
      int gameAction = 0;
      int index = 0;

      // Leaves index at keyCode's position in row 2, or at the row length when it is absent; for
      // example -22 gives 1 and -5 gives 2.
      for(int i = 0; i < this.keyCodes[2].length && keyCode != this.keyCodes[2][i]; ++i) {
         index = i + 1;
      }

      // Only unlisted keys become MIDP game actions. The digit keys 2, 4, 5, 6 and 8 keep their
      // raw value.
      if (index >= this.keyCodes[2].length && ((gameAction = this.getGameAction(keyCode)) == FIRE || gameAction == LEFT || gameAction == RIGHT || gameAction == UP || gameAction == DOWN) && keyCode != KEY_NUM2 && keyCode != KEY_NUM4 && keyCode != KEY_NUM5 && keyCode != KEY_NUM6 && keyCode != KEY_NUM8) {
         keyCode = gameAction;
      }

      if (this.keyCodes[2][0] == keyCode) {
         keyCode = 1006;
      }

      if (this.keyCodes[2][1] == keyCode) {
         keyCode = 1007;
      }

      return keyCode;
   }

   public static String extractTag(String source, int from, String tag) {
      String openTag = (new StringBuffer("<")).append(tag).append(">").toString();
      String closeTag = (new StringBuffer("</")).append(tag).append(">").toString();
      int start = source.indexOf(openTag, from) + openTag.length();
      int end = source.indexOf(closeTag, start);
      return start != openTag.length() - 1 && end != -1 ? source.substring(start, end) : null;
   }

   public final String readResource(String path) {
      System.gc();

      try {
         InputStream stream = this.getClass().getResourceAsStream(path);
         char current = 0;
         int byteIndex = 0;
         StringBuffer buffer = new StringBuffer();
         // skip the two-byte header, then read little-endian 16-bit characters
         stream.skip(2L);

         int read;
         while((read = stream.read()) != -1) {
            // byteIndex alternates 0 and 1, so each pair is low byte then high byte: 0x41, 0x00
            // builds 'A'. A trailing odd byte is dropped.
            if (byteIndex == 0) {
               current = (char)read;
            } else {
               current = (char)(current + ((char)(read << 8)));
               buffer.append(current);
               byteIndex = -1;
            }

            ++byteIndex;
         }

         stream.close();
         return new String(buffer);
      } catch (Exception e) {
         return null;
      }
   }
}
