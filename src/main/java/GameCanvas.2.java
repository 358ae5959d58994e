/*
 * Runs a screen that stacks scrolling text panels for menus, shop and inventory lists, keeps a
 * tile map with per-tile flags, and loads levels from packed map resources. Panels live in
 * effects, with the top one at dialogCount - 1; input, drawing and the list builders all act on
 * that top panel. Shop and inventory text comes from the six saveData slots starting at 47 and
 * from the price and name tables. loadLevel rebuilds levelData and units from a "<id>.map"
 * resource, reading the tile grid through BitReader and showing a progress screen between steps.
 * Many panel helpers return a default when no panel is open.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public Graphics offscreenGraphics = offscreenImage.getGraphics();
   public Graphics screenGraphics;
   public static int tickDelay = 200;
   public int dialogStep = 0;
   public boolean paused = false;
   public boolean repaintNeeded = false;
   public int selectedIndex = -1;
   public boolean busy = false;
   public int counter = 0;
   /**
    * Indexed by tile kind; a value of 1 makes setTileFlag mark a tile seen when it is given that
    * kind.
    */
   public static int[] tileFlags;
   public static int[][][] dataIDs;
   public boolean actionPending;
   public boolean busy2;
   public int charWidth;
   public int lineHeight;
   public int animTick;
   public int cursorY;
   public int endDelay;
   public int flashTimer;
   public int flashColorIndex;
   public int gridStep;
   public int cursorX;
   public int dialogCount;
   public int frameCount;
   /**
    * Panel stack: entries 0 to dialogCount - 1 are live, and the last one gets input and is always
    * redrawn.
    */
   public Effect[] effects;
   /**
    * Set to dialogCount after each drawPanels pass, so later passes skip panels below it unless
    * busy2 is set.
    */
   public int currentPage;
   /**
    * Up to ten item ids offered for sale; a value of 0 or less marks an empty slot.
    */
   public int[] shopItems;
   /**
    * Width and height in tiles, always a multiple of 9 because maps are stored as 9x9 pages.
    */
   public int mapWidth;
   public int mapHeight;
   /**
    * Page coordinates of the view; setMarker and getMarker put their window origin at cursorCol *
    * 9 - 1 and cursorRow * 9 - 1.
    */
   public int cursorCol;
   public int cursorRow;
   /**
    * Taken from header byte 4 of the map; loadLevel then asks for sprite 15 + lastDay.
    */
   public int lastDay;
   // per tile: low byte = type, bits 8..14 = kind, bit 15 = seen
   public short[] levelData;
   /**
    * 121 flags for an 11x11 window around the current page.
    */
   public boolean[] cellDirty;
   public int elapsed;
   public int unitCount;
   public int eventIndex;
   public Unit[] units;
   /**
    * Index 31 holds hp and 35 holds mp, both restored into units[0]. Index 41 holds the loaded map
    * id, or -1 after releaseImages. Indices 47 to 52 are six inventory slots where 0 means empty.
    */
   public int[] saveData;
   public String[] strings;
   public int[] indexMap;
   public int[] itemIds;
   /**
    * Item price table; sell prices shown are one fifth of it, using integer division.
    */
   public int[] flagTable;
   /**
    * lookupKeys and lookupValues are parallel arrays with lookupCount live entries, searched
    * linearly by findValue.
    */
   public int lookupCount;
   public int[] lookupKeys;
   public int[] lookupValues;
   public int animStep;
   /**
    * Element 0 is a display mode that loadLevel sets to 4 while drawing progress and then
    * restores; elements 1 and 2 are halved to place confirm dialogs.
    */
   private int[] screenSize;
   /**
    * Slot 0 holds the scroll-arrow sheet; slots 15 to 20 and 24 to 54 are dropped on each level
    * load.
    */
   public Image[] images;
   private Font font;

   /**
    * Handles one tick of input for the top panel. In item mode (selection != -1) the left key
    * moves to the next item and cancel moves to the previous one, both wrapping; otherwise confirm
    * or left pages down and cancel pages up. It always finishes by copying the selection to
    * selectedIndex and lineCount to counter.
    */
   private void advanceSelection() {
      int top;
      if ((top = this.dialogCount - 1) < 0) {
         return;
      } else if (this.effects[top].lineCount == 0) {
         return;
      } else {
         if (this.effects[top].selection != -1) {
            // lineStarts holds the 1-based item number for each line, so the last line's number is
            // the item count.
            int itemCount = this.effects[top].lineStarts[this.effects[top].lineCount - 1];
            // pull the selection back into range
            while (this.effects[top].selection >= itemCount) {
               this.effects[top].selection--;

               // Keeps the first line of the selected item visible by scrolling up while the line
               // above the window belongs to it.
               while (this.effects[top].scrollTop - 1 >= 0 && this.effects[top].lineStarts[this.effects[top].scrollTop - 1] == this.effects[top].selection + 1) {
                  this.effects[top].scrollTop--;
               }
            }

            if (this.isLeftPressed()) {
               if (this.effects[top].selection + 1 < itemCount) {
                  this.effects[top].selection++;

                  // Scrolls down while the line just below the window starts the new item. With
                  // lineCount 5, visibleLines 3, scrollTop 0 and lineStarts[3] == 4, moving to
                  // selection 3 raises scrollTop to 1.
                  while (this.effects[top].scrollTop + this.effects[top].visibleLines < this.effects[top].lineCount && this.effects[top].lineStarts[this.effects[top].scrollTop + this.effects[top].visibleLines] == this.effects[top].selection + 1) {
                     this.effects[top].scrollTop++;
                  }
               } else {
                  this.effects[top].selection = 0;
                  this.effects[top].scrollTop = 0;
               }
            } else if (this.isCancelPressed()) {
               if (this.effects[top].selection - 1 >= 0) {
                  this.effects[top].selection--;

                  while (this.effects[top].scrollTop - 1 >= 0 && this.effects[top].lineStarts[this.effects[top].scrollTop - 1] == this.effects[top].selection + 1) {
                     this.effects[top].scrollTop--;
                  }
               } else {
                  this.effects[top].selection = itemCount - 1;
                  // Shows the last page: with lineCount 7 and visibleLines 3, scrollTop becomes 4;
                  // the clamp keeps short lists at 0.
                  this.effects[top].scrollTop = (byte)clamp(this.effects[top].lineCount - this.effects[top].visibleLines, 0, 9999);
               }
            }
         } else if (!this.isLeftPressed() && !this.isConfirmPressed()) {
            if (this.isCancelPressed() && this.effects[top].scrollTop - this.effects[top].visibleLines >= 0) {
               this.effects[top].scrollTop -= this.effects[top].visibleLines;
            }
         } else if (this.effects[top].scrollTop + this.effects[top].visibleLines < this.effects[top].lineCount) {
            this.effects[top].scrollTop += this.effects[top].visibleLines;
            this.resetKeys();
         }

         this.selectedIndex = this.effects[top].selection;
         this.counter = this.effects[top].lineCount;
      }
   }

   /**
    * True when no panel is open or the last line of the top panel is already visible.
    */
   private boolean isAtEnd() {
      int top;
      if ((top = this.dialogCount - 1) < 0) {
         return true;
      } else {
         return this.effects[top].scrollTop + this.effects[top].visibleLines < this.effects[top].lineCount ? false : true;
      }
   }

   /**
    * Each arrow test uses the scroll position of the given panel; the down test is false once the
    * window reaches lineCount.
    */
   private boolean hasScrollUp(int panel) {
      return this.effects[panel].scrollTop == 0 ? false : true;
   }

   private boolean hasScrollDown(int panel) {
      return this.effects[panel].scrollTop + this.effects[panel].visibleLines >= this.effects[panel].lineCount ? false : true;
   }

   /**
    * Returns 0 when no panel is open, so callers that compare kinds see no match.
    */
   private int topPanelKind() {
      int top;
      if ((top = this.dialogCount - 1) < 0) {
         return 0;
      } else {
         return this.effects[top].kind;
      }
   }

   /**
    * Returns -1 when no panel is open, the same value as a panel without item selection.
    */
   private int topSelection() {
      int top;
      if ((top = this.dialogCount - 1) < 0) {
         return -1;
      } else {
         return this.effects[top].selection;
      }
   }

   /**
    * Returns 0 on an empty stack, so callers replace slot 0 instead of indexing -1.
    */
   private int topPanelIndex() {
      return this.dialogCount == 0 ? 0 : this.dialogCount - 1;
   }

   /**
    * Anchor x for a panel: a narrow (under 80) panel in item mode anchors at its right edge minus
    * 2, any other panel at its left edge; a negative index gives 0.
    */
   private int panelLeft(int panel) {
      if (panel < 0) {
         return 0;
      } else if (this.effects[panel].selection != -1 && this.effects[panel].width < 80) {
         return this.effects[panel].x + this.effects[panel].width - 2;
      } else {
         return this.effects[panel].x;
      }
   }

   /**
    * Anchor y, paired with panelLeft: a narrow item-mode panel uses the selected row (y +
    * lineHeight * selection + 2), any other panel its bottom edge minus 2.
    */
   private int panelTop(int panel) {
      if (panel < 0) {
         return 0;
      } else if (this.effects[panel].selection != -1 && this.effects[panel].width < 80) {
         return this.effects[panel].y + this.lineHeight * this.effects[panel].selection + 2;
      } else {
         return this.effects[panel].y + this.effects[panel].height - 2;
      }
   }

   /**
    * Compares only line count and line text; positions, kind and the contents of lineStarts are
    * ignored, and an out-of-range index gives false.
    */
   private boolean panelsEqual(int first, int second) {
      if (first < 0 || this.dialogCount <= first || second < 0 || this.dialogCount <= second) {
         return false;
      } else if (this.effects[first].lineCount != this.effects[second].lineCount) {
         return false;
      } else if (this.effects[first].lines == null) {
         return false;
      } else if (this.effects[first].lineStarts == null) {
         return false;
      } else if (this.effects[second].lines == null) {
         return false;
      } else if (this.effects[second].lineStarts == null) {
         return false;
      } else {
         for (int line = 0; line < this.effects[first].lineCount; line++) {
            if (!this.effects[first].lines[line].equals(this.effects[second].lines[line])) {
               return false;
            }
         }

         return true;
      }
   }

   private void drawPanels(Graphics graphics) {
      for (int panel = 0; panel < this.dialogCount; panel++) {
         // Panels already drawn on an earlier pass are skipped unless busy2 forces a full redraw;
         // the top panel is always drawn.
         if (this.busy2 || panel >= this.currentPage || panel == this.dialogCount - 1) {
            this.drawPanel(graphics, panel);
         }
      }

      this.currentPage = this.dialogCount;
   }

   private void drawPanel(Graphics graphics, int panel) {
      if (this.effects[panel].lines == null) {
         return;
      } else if (this.effects[panel].lineStarts == null) {
         return;
      } else {
         // Panel geometry is in half-scale units; the image and text calls below double every
         // coordinate.
         this.drawFrame(graphics, this.effects[panel].x + 0, this.effects[panel].y + 0, this.effects[panel].width + 0, this.effects[panel].height + 0);
         // blinking scroll arrows
         if (this.animTick / 5 % 3 != 0) {
            if (this.hasScrollUp(panel)) {
               // A 16x8 arrow at the right edge minus 8 units; the up arrow comes from source
               // point (124, 144) and the down arrow from (124, 152).
               this.drawClipped(graphics, this.images[0], (this.effects[panel].x + 0 + this.effects[panel].width + 0 - 8) * 2, (this.effects[panel].y + 0) * 2, 16, 8, 124, 144);
            }

            if (this.hasScrollDown(panel)) {
               this.drawClipped(graphics, this.images[0], (this.effects[panel].x + 0 + this.effects[panel].width + 0 - 8) * 2, (this.effects[panel].y + 0 + this.effects[panel].height + 0 - 4) * 2, 16, 8, 124, 152);
            }
         }

         // Centers text horizontally using charCount * charWidth / 2 as the block width, and
         // vertically using visibleLines rows of lineHeight.
         int textX = this.effects[panel].x + (this.effects[panel].width - this.effects[panel].charCount * this.charWidth / 2) / 2;
         int textY = this.effects[panel].y + (this.effects[panel].height - this.effects[panel].visibleLines * this.lineHeight) / 2;

         for (int row = 0; row < this.effects[panel].visibleLines; row++) {
            int line;
            if ((line = this.effects[panel].scrollTop + row) < this.effects[panel].lineCount) {
               // Every line whose item number equals selection + 1 is drawn red (0xFF0000), so a
               // wrapped item is highlighted on all of its lines; other lines are white.
               if (this.effects[panel].selection != -1 && this.effects[panel].selection + 1 == this.effects[panel].lineStarts[line]) {
                  graphics.setColor(16711680);
               } else {
                  graphics.setColor(16777215);
               }

               if (this.effects[panel].lines[line] != null) {
                  // The y value is the row center doubled, less half the font height; anchor 20 is
                  // Graphics.TOP | Graphics.LEFT.
                  graphics.drawString(this.effects[panel].lines[line], textX * 2, (textY + row * this.lineHeight + this.lineHeight / 2) * 2 - (this.font.getHeight() >> 1), 20);
               }
            }
         }

      }
   }

   /**
    * Opens the panel for a shop step: 9 is the buy list, 11 the sell list, 10 and 12 are buy and
    * sell confirms with a yes/no panel, 13 lists inventory names and 14 lists only items 1 to 4.
    * Types 9, 11, 13 and 14 replace the top panel instead of pushing a new one.
    */
   private void showConfirm(int type) {
      if (type == 9 && this.topPanelKind() != 9) {
         this.setDialog(this.topPanelIndex(), 9, this.inventoryPrices(), 0, 0, 12, 88, 51, false, false);
      }

      if (type == 11) {
         if (this.topPanelKind() != 11) {
         }

         this.setDialog(this.topPanelIndex(), 11, this.sellPrices(), 0, 0, 12, 88, 51, false, false);
      }

      if (type == 10) {
         // The top selection indexes shopItems, so this expects the buy list to be the top panel;
         // the two-character backslash-n sequence is the line separator used by every list
         // builder.
         String name = "" + this.strings[this.itemIds[this.shopItems[this.topSelection()]]];
         String text = name + "\\n";
         this.showDialog(10, text + "\u786e\u8ba4\u8d2d\u4e70?", -1, 0, 12, this.screenSize[1] / 2, this.screenSize[2] / 2, true, true);
         this.showCenteredDialog(10, "\u662f\\n\u4e0d", 0);
      }

      if (type == 12) {
         // Sell price is the price of the selected inventory item divided by 5: a price of 23
         // gives 4.
         String price = "" + this.flagTable[this.saveData[47 + this.topSelection()]] / 5;
         this.showDialog(12, price + "G\u786e\u8ba4\u51fa\u552e?", -1, 0, 12, this.screenSize[1] / 2, this.screenSize[2] / 2, true, true);
         this.showCenteredDialog(12, "\u662f\\n\u4e0d", 0);
      }

      if (type == 13) {
         this.showDialogAt(this.topPanelIndex(), 13, this.equippedNames(), 0);
      }

      if (type == 14) {
         this.showDialogAt(this.topPanelIndex(), 14, this.potionNames(), 0);
      }

   }

   /**
    * Counts the filled slots among the six at saveData 47 to 52.
    */
   private int countEquipped() {
      int count = 0;

      for (int slot = 0; slot < 6; slot++) {
         if (this.saveData[47 + slot] > 0) {
            count++;
         }
      }

      return count;
   }

   private void sortEquipped() {
      this.sortSlots(47, 6);
   }

   // insertion sort that also moves empty (zero) slots to the end
   private void sortSlots(int start, int length) {
      for (int pass = 1; pass < length; pass++) {
         // Shifts an entry left while the slot before it is empty, or is larger while the entry
         // itself is non-empty. Example: [0, 5, 3] becomes [5, 0, 3], then [5, 3, 0], then [3, 5,
         // 0].
         for (int pos = pass; pos > 0 && (this.saveData[start + pos - 1] == 0 || this.saveData[start + pos - 1] > this.saveData[start + pos] && this.saveData[start + pos] != 0); pos--) {
            int swap = this.saveData[start + pos - 1];
            this.saveData[start + pos - 1] = this.saveData[start + pos];
            this.saveData[start + pos] = swap;
         }
      }

   }

   /**
    * Joins the names of filled slots with the separator and gives an empty string when all slots
    * are empty; names come through indexMap.
    */
   private String equippedNames() {
      String text = "";

      int item;
      for (int slot = 0; slot < 6; slot++) {
         if ((item = this.saveData[47 + slot]) > 0) {
            if (!text.equals("")) {
               text = text + "\\n";
            }

            text = text + this.strings[this.indexMap[item]];
         }
      }

      return text;
   }

   /**
    * Lists up to ten shop items as name followed by the full price and "G" in parentheses.
    */
   private String inventoryPrices() {
      String text = "";

      int item;
      for (int slot = 0; slot < 10; slot++) {
         if ((item = this.shopItems[slot]) > 0) {
            if (!text.equals("")) {
               text = text + "\\n";
            }

            text = text + this.strings[this.indexMap[item]];
            text = text + "(";
            text = text + this.flagTable[item];
            text = text + "G)";
         }
      }

      return text;
   }

   /**
    * Same layout as the buy list, but over the six inventory slots at one fifth of the price, so a
    * price of 50 shows as (10G).
    */
   private String sellPrices() {
      String text = "";

      int item;
      for (int slot = 0; slot < 6; slot++) {
         if ((item = this.saveData[47 + slot]) > 0) {
            if (!text.equals("")) {
               text = text + "\\n";
            }

            text = text + this.strings[this.indexMap[item]];
            text = text + "(";
            text = text + this.flagTable[item] / 5;
            text = text + "G)";
         }
      }

      return text;
   }

   private String potionNames() {
      String text = "";

      int item;
      for (int slot = 0; slot < 6; slot++) {
         // Only item ids 1 to 4 are listed; other inventory items are left out.
         if ((item = this.saveData[47 + slot]) == 1 || item == 2 || item == 3 || item == 4) {
            if (!text.equals("")) {
               text = text + "\\n";
            }

            text = text + this.strings[this.indexMap[item]];
         }
      }

      return text;
   }

   private void setTileType(int type, int col, int row) {
      if (this.isOutOfBounds(col, row)) {
         return;
      }

      if (this.levelData != null) {
         // The grid has a one-tile border, so cell (col, row) is stored at (row + 1) * (mapWidth +
         // 2) + col + 1; with mapWidth 18, (0, 0) is index 21. Only the low byte is replaced.
         this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] = (short)(this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] & 0xff00 | type & 0xff);
      }
   }

   private int getTileType(int col, int row) {
      if (this.isOutOfBounds(col, row)) {
         return 0;
      }
      // Out-of-range cells and a missing levelData both read as type 0.
      return this.levelData != null ? this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] & 0xff : 0;
   }

   private void setTileFlag(int kind, int col, int row) {
      if (this.isOutOfBounds(col, row)) {
         return;
      }

      if (this.levelData != null) {
         // Replaces bits 8 to 15, so the seen bit is cleared for any kind below 128 and is set
         // again only when tileFlags marks the new kind.
         this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] = (short)(this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] & 0xff | kind << 8 & 0xff00);
         if (tileFlags[this.getTileKind(col, row)] == 1) {
            this.markTileSeen(col, row);
         }
      }

   }

   private int getTileKind(int col, int row) {
      if (this.isOutOfBounds(col, row)) {
         return 0;
      }
      // Returns 0 outside the map and 39 when levelData is null; the 0x7f mask drops the seen bit
      // after the sign-extending shift.
      return this.levelData != null ? this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] >> 8 & 0x7f : 39;
   }

   /**
    * Unseen tiles and unknown kinds show glyph 39; seen kinds 18 to 27 share glyph 9, and kinds 0
    * to 15 show as themselves.
    */
   private int getTileGlyph(int col, int row) {
      int kind = this.getTileKind(col, row);
      if (this.isTileSeen(col, row)) {
         if (18 <= kind && kind <= 27) {
            return 9;
         }

         if (kind >= 0 && kind <= 15) {
            return kind;
         }
      }

      return 39;
   }

   /**
    * These two do no bounds check, so callers must pass cells inside the map.
    */
   private void markTileSeen(int col, int row) {
      this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] |= 0x8000;
   }

   private boolean isTileSeen(int col, int row) {
      return (this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] & 0x8000) == 0 ? false : true;
   }

   /**
    * Cells outside the map and cells whose type has bit 0 clear are blocked; a null levelData
    * blocks nothing.
    */
   private boolean isBlocked(int col, int row) {
      if (this.isOutOfBounds(col, row)) {
         return true;
      }

      if (this.levelData != null) {
         if ((this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] & 1) == 0) {
            return true;
         }
         return false;
      }

      return false;
   }

   /**
    * Walkable needs type exactly 1 and a kind other than 14 or 15.
    */
   private boolean isWalkable(int col, int row) {
      if (this.getTileType(col, row) != 1) {
         return false;
      } else {
         int kind;
         return (kind = this.getTileKind(col, row)) == 14 ? false : kind == 15 ? false : true;
      }
   }

   private boolean isOutOfBounds(int col, int row) {
      return col < 0 ? true : (col >= this.mapWidth ? true : (row < 0 ? true : (row >= this.mapHeight ? true : false)));
   }

   /**
    * Scans the whole map and is true unless the kind occurs exactly twice; loadLevel uses it to
    * find unpaired tiles of kinds 18 to 27.
    */
   private boolean isNotPairedType(int kind) {
      int count = 0;

      for (int row = 0; row < this.mapHeight; row++) {
         for (int col = 0; col < this.mapWidth; col++) {
            if (this.getTileKind(col, row) == kind) {
               count++;
            }
         }
      }

      return count != 2 ? true : false;
   }

   // markers cover an 11x11 window around the current 9x9 page
   private void setMarker(int col, int row, boolean value) {
      // With cursorCol 1 the origin column is 8, so map columns 8 to 18 map to window columns 0 to
      // 10; cells outside the window are ignored.
      int originCol = this.cursorCol * 9 - 1;
      int originRow = this.cursorRow * 9 - 1;
      int localCol = col - originCol;
      int localRow = row - originRow;
      if (localCol >= 0 && localCol < 11 && localRow >= 0 && localRow < 11) {
         this.cellDirty[localRow * 11 + localCol] = value;
      }

   }

   private boolean getMarker(int col, int row) {
      int originCol = this.cursorCol * 9 - 1;
      int originRow = this.cursorRow * 9 - 1;
      int localCol = (col - originCol) % 11;
      int localRow;
      int index;
      // Any cell whose computed index falls outside 0 to 120 reads as false.
      if ((index = (localRow = (row - originRow) % 11) * 11 + localCol) >= 0 && index < 121) {
         return this.cellDirty[localRow * 11 + localCol];
      }
      return false;
   }

   private void clearMarkers() {
      for (int index = 0; index < 121; index++) {
         this.cellDirty[index] = false;
      }

   }

   /**
    * Returns the value for the first matching key, or -1 when the key is absent.
    */
   private int findValue(int key) {
      for (int index = 0; index < this.lookupCount; index++) {
         if (this.lookupKeys[index] == key) {
            return this.lookupValues[index];
         }
      }

      return -1;
   }

   /**
    * Loading runs in order: a progress screen, stopping sound and dropping level images, reading
    * the resource, decoding the tile grid, rebuilding units from the object list, turning unpaired
    * tiles to kind 38, and loading the tileset sprite. Any failure, including a missing resource,
    * is swallowed by the catch, which leaves whatever was already changed in place; the music
    * check runs either way.
    */
   private void loadLevel(int mapId, boolean placePlayer) {
      try {
         // Each such block switches the screen to mode 4 and draws progress step animStep (0, 10,
         // 30, 60, 70), then restores the saved mode.
         int savedMode = this.screenSize[0];
         this.screenSize[0] = 4;
         this.animStep = 0;
         this.flushScreen();
         this.screenSize[0] = savedMode;
         this.stopAllPlayers();
         this.releaseImages();
         byte[] data = null;
         InputStream stream;
         if ((stream = this.getClass().getResourceAsStream(mapId + ".map")) != null) {
            data = new byte[10000];
            stream.read(data, 0, data.length);
            stream.close();
            System.gc();
         }

         if (data == null) {
            throw new Exception("read err");
         } else {
            int headerSize = data[0] & 255;

            for (int index = 0; index < 0 - headerSize; index++) {
               data[index] = data[headerSize + index];
            }

            // Header bytes 4 to 7 give the tileset, the bits per tile, and the map width and
            // height in 9x9 pages.
            int tileset = data[4] & 255;
            int bitsPerTile = data[5] & 255;
            int pagesWide = data[6] & 255;
            int pagesHigh = data[7] & 255;
            this.mapWidth = pagesWide * 9;
            this.mapHeight = pagesHigh * 9;
            this.cursorCol = 0;
            this.cursorRow = 0;
            this.lastDay = tileset;
            this.saveData[41] = mapId;
            int tileCount = pagesWide * 9 * pagesHigh * 9;
            int tileBytes;
            // Rounds up to whole bytes: a 2x2-page map has 324 tiles, and at 3 bits that is 972
            // bits, so 122 bytes.
            if (tileCount * bitsPerTile % 8 == 0) {
               tileBytes = tileCount * bitsPerTile / 8;
            } else {
               tileBytes = tileCount * bitsPerTile / 8 + 1;
            }

            BitReader reader = new BitReader();
            reader.setData(data);
            // skip the 8-byte header
            reader.readBits(64);

            for (int row = 0; row < this.mapHeight; row++) {
               for (int col = 0; col < this.mapWidth; col++) {
                  this.setTileType(reader.readBits(bitsPerTile), col, row);
                  // Every tile starts as kind 39; the object pass below may overwrite it.
                  this.setTileFlag(39, col, row);
               }
            }

            // The player's old position is saved before units is replaced, so a load without a
            // start marker keeps it.
            int playerCol = 0;
            int playerRow = 0;
            if (this.unitCount > 0) {
               playerCol = this.units[0].col;
               playerRow = this.units[0].row;
            }

            // The object count is a big-endian 16-bit value right after the tile bytes, followed
            // by 3-byte records of type minus 1, column and row.
            int objectCount = ((data[8 + tileBytes + 0] & 255) << 8) + (data[8 + tileBytes + 1] & 255);
            this.unitCount = 0;
            this.eventIndex = 0;
            int monsterCount = 0;

            for (int obj = 0; obj < objectCount; obj++) {
               int objType = (data[10 + tileBytes + obj * 3 + 0] & 255) + 1;
               if (1 <= objType && objType <= 30) {
                  monsterCount++;
               }
            }

            // Slot 0 is the player, followed by one slot per monster and three more, all created
            // here so later spawns find an object.
            this.units = new Unit[monsterCount + 1 + 3];

            for (int slot = 0; slot < monsterCount + 1 + 3; slot++) {
               this.units[slot] = new Unit();
            }

            savedMode = this.screenSize[0];
            this.screenSize[0] = 4;
            this.animStep = 10;
            this.flushScreen();
            this.screenSize[0] = savedMode;
            this.spawnUnit(0, playerCol, playerRow, true);
            this.units[0].hp = this.saveData[31];
            this.units[0].mp = this.saveData[35];

            for (int obj = 0; obj < objectCount; obj++) {
               int objType = (data[10 + tileBytes + obj * 3 + 0] & 255) + 1;
               int objCol = data[10 + tileBytes + obj * 3 + 1] & 255;
               int objRow = data[10 + tileBytes + obj * 3 + 2] & 255;
               if (1 <= objType && objType <= 30) {
                  this.spawnUnit(objType, objCol, objRow, true);
               } else if (objType != 47) {
                  if (objType == 48) {
                     if (placePlayer) {
                        this.placeUnit(0, objCol, objRow);
                        this.updateViewport();
                     }
                  } else {
                     this.setTileFlag(objType - 31, objCol, objRow);
                  }
               }

               // Draws the 30 step once, when the index reaches one twentieth of the object count.
               if (obj == objectCount / 20) {
                  savedMode = this.screenSize[0];
                  this.screenSize[0] = 4;
                  this.animStep = 30;
                  this.flushScreen();
                  this.screenSize[0] = savedMode;
               }
            }

            savedMode = this.screenSize[0];
            this.screenSize[0] = 4;
            this.animStep = 60;
            this.flushScreen();
            this.screenSize[0] = savedMode;

            for (int row = 0; row < this.mapHeight; row++) {
               for (int col = 0; col < this.mapWidth; col++) {
                  int kind = this.getTileKind(col, row);
                  // Kinds 18 to 27 that do not occur exactly twice become kind 38.
                  if (18 <= kind && kind <= 27 && this.isNotPairedType(kind)) {
                     this.setTileFlag(38, col, row);
                  }
               }
            }

            this.ensureSprite(15 + this.lastDay);
            this.busy2 = true;
            this.clearMarkers();
            this.clearBoard();
            savedMode = this.screenSize[0];
            this.screenSize[0] = 4;
            this.animStep = 70;
            this.flushScreen();
            this.screenSize[0] = savedMode;
         }
      } catch (Throwable ignored) {
      }

      if (this.currentPlayerTrack() == 3) {
         this.handleSound(3, 2);
      }

   }

   private void releaseImages() {
      // Clears image slots 15 to 20 and 24 to 54 before the collector runs, and marks saveData[41]
      // as having no map loaded.
      for (int index = 15; index <= 20; index++) {
         if (this.images[index] != null) {
            this.images[index] = null;
         }
      }

      for (int index = 24; index <= 54; index++) {
         if (this.images[index] != null) {
            this.images[index] = null;
         }
      }

      System.gc();
      this.saveData[41] = -1;
   }

   // reads big-endian bit fields from a byte array
   private static final class BitReader {
      /**
       * bitsLeft counts the bits of current already consumed, so 8 means none remain and the next
       * read fetches a byte.
       */
      private byte[] data;
      private int pos;
      private byte bitsLeft;
      private byte current;

      {
         this.setData((byte[])null);
      }

      public final void setData(byte[] bytes) {
         this.pos = 0;
         this.bitsLeft = 8;
         this.current = 0;
         this.data = bytes;
      }

      public final int readBits(int count) {
         int result = 0;

         // Takes the rest of the current byte into the high end of the result and loads the next
         // byte until fewer bits are needed than remain. Reading 3 bits from a fresh 0xB4
         // (10110100) loads it and then returns 101, which is 5.
         while (count >= 8 - this.bitsLeft) {
            count -= 8 - this.bitsLeft;
            result |= this.currentBits() << count;
            this.current = this.data[this.pos++];
            this.bitsLeft = 0;
         }

         this.bitsLeft += count;
         // The shift works on the sign-extended byte, and the mask keeps only the requested low
         // bits.
         return result | maskBits(count, this.current >> 8 - this.bitsLeft);
      }

      private static int maskBits(int count, int value) {
         return value & (1 << count) - 1;
      }

      private int currentBits() {
         // Gives the bits of current not yet consumed.
         return this.current & (1 << 8 - this.bitsLeft) - 1;
      }
   }

   /**
    * col and row hold a tile position; slot 0 of units is the player, whose hp and mp come from
    * saveData at load.
    */
   private class Unit {
      public int unitType;
      public int hp;
      public int col;
      public int row;
      public int moveCol;
      public int moveRow;
      public int animFrame;
      public int animTimer;
      public int attack;
      public int defense;
      public int mp;
      public int speed;
      public int range;
      public int kind;
      public int target;
      public int action;
      public boolean visible;
      public boolean active;
      public int dirX;
      public int dirY;
      public int counter;
   }
}
