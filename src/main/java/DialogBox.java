import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text box of the payment dialog. setText breaks the text at each <br> and wraps it per
 * character to the box width, draw shows the lines that fit from the first shown one, and
 * update scrolls.
 */
public final class DialogBox {
   private Font font;
   private int color;
   private int anchor;
   private int margin;
   private int spacing;
   private int x;
   private int y;
   private int width;
   private int height;
   private String[] lines = new String[0];
   private int top;

   // A null font means the default font. anchor is a Graphics anchor: 20 is TOP | LEFT. margin
   // is the inset from the box edges and spacing the gap between lines, both in pixels.
   public static DialogBox create(Font font, int color, int anchor, int margin, int spacing, int x, int y, int width, int height) {
      DialogBox box = new DialogBox();
      box.font = font != null ? font : Font.getDefaultFont();
      box.color = color;
      box.anchor = anchor;
      box.margin = margin;
      box.spacing = spacing;
      box.x = x;
      box.y = y;
      box.width = width;
      box.height = height;
      return box;
   }

   public void setText(String text) {
      Vector wrapped = new Vector();
      StringBuffer line = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         if (text.startsWith("<br>", i)) {
            wrapped.addElement(line.toString());
            line.setLength(0);
            i += 3;
         } else {
            // A character that would pass the right margin starts a new line.
            if (line.length() > 0 && this.font.stringWidth(line.toString()) + this.font.charWidth(text.charAt(i)) > this.width - 2 * this.margin) {
               wrapped.addElement(line.toString());
               line.setLength(0);
            }

            line.append(text.charAt(i));
         }
      }

      wrapped.addElement(line.toString());
      this.lines = new String[wrapped.size()];
      wrapped.copyInto(this.lines);
      this.top = 0;
   }

   private int rows() {
      return (this.height - 2 * this.margin + this.spacing) / (this.font.getHeight() + this.spacing);
   }

   // Scrolls by the given lines and pages, kept between the first line and the last full page.
   public void update(int lines, int pages) {
      this.top = Math.max(0, Math.min(this.top + lines + pages * this.rows(), this.lines.length - this.rows()));
   }

   public void draw(Graphics graphics) {
      Font previous = graphics.getFont();
      graphics.setFont(this.font);
      graphics.setColor(this.color);
      graphics.setClip(this.x, this.y, this.width, this.height);

      for(int i = this.top; i < this.lines.length && i < this.top + this.rows(); ++i) {
         graphics.drawString(this.lines[i], this.x + this.margin, this.y + this.margin + (i - this.top) * (this.font.getHeight() + this.spacing), this.anchor);
      }

      graphics.setFont(previous);
   }
}
