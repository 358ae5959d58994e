/*
 * Runs a paid coin-purchase dialog over the game screen and keeps the coin balance in a record
 * store. Showing this canvas through setScreen calls startGame, which starts the frame thread.
 * Each repaint calls paint, which runs an update step and a draw step chosen by phase (0 select, 1
 * wait, 2 end, 3 result), then clears lastKey. Picking action 0 moves to the wait phase and starts
 * a thread that sends an SMS. That thread sets smsCost and sending, and the wait step polls them
 * to choose the end or result phase. When running goes false, the loop returns the display to
 * WizFan_7610.screen.
 */
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PaymentCanvas extends GameCanvas {
   public boolean enabled;
   /**
    * Amount passed to sendSms and added to coins when sending succeeds. It starts at 0 and is set
    * to 1 only by setEnabled(false).
    */
   public int payFlag = 0;
   /**
    * After a send attempt, a value above 0 means the message went out; any exception during
    * sending resets it to 0.
    */
   public int smsCost = 0;
   /**
    * Set by the SMS thread when an attempt finishes and read by the frame thread in updateWait, so
    * it signals across threads.
    */
   public boolean sending = false;
   public int coins = 0;
   public int phase = 0;
   public int frameCounter = 0;
   private RecordStore store;
   private DialogBox dialog;
   public int leftChoice;
   public int rightChoice;
   public int[][] labelPositions;
   public static String[] choices;
   public static int[] actions;
   public String[] messages;
   /**
    * Entries 1 to 4 are the x, y, width and height of the dialog area used by the constructor and
    * every draw step; entry 0 is not read here.
    */
   private static final int[] layout;
   public int lastKey;

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (!this.enabled) {
         this.payFlag = 1;
      }

   }

   public PaymentCanvas(WizFan_7610 midlet) {
      super(midlet);
      this.dialog = DialogBox.create(null, 0, 20, 3, 3, layout[1], layout[2], layout[3], layout[4]);
      this.labelPositions = new int[2][2];
      // One message per phase 0 to 3; each update step's state 0 shows messages[phase].
      this.messages = new String[]{"年轻人，出来混，没有钱可不行啊！<br>500个金币只要1元，来点儿？", "正在兑换,<br>请耐心等待", "有钱的感觉真爽啊！", "创收行动失败了，要继续吗？"};
      this.lastKey = 0;
      this.labelPositions[0][0] = 2;
      // The soft-key labels share one row, a font height above the 204-pixel bottom; only the
      // right label's x is computed later, in setChoices.
      this.labelPositions[0][1] = GameCanvas.screenHeight - super.font.getHeight();
      this.labelPositions[1][1] = this.labelPositions[0][1];
   }

   public final void setScreen(Canvas canvas) {
      if (canvas.equals(this)) {
         Display.getDisplay(super.midlet).setCurrent(canvas);
         // Showing this canvas restarts the dialog at phase 0 with a fresh frame thread.
         this.startGame();
      } else {
         super.running = false;
         Display.getDisplay(super.midlet).setCurrent(canvas);
      }

   }

   public final void keyPressed(int keyCode) {
      // Stores the mapped code for the next paint, which acts on 1006 or 1007 and then clears it,
      // so each press acts once.
      this.lastKey = super.mapKey(keyCode);
   }

   public final void keyReleased(int keyCode) {
      // The mapped value is discarded, so releases have no effect here.
      super.mapKey(keyCode);
   }

   private void updateSelect() {
      // State 0 sets up text and labels once and moves to state 1. State 1 sends a left or right
      // soft-key press to the action bound to that side.
      switch(super.state) {
      case 0:
         this.dialog.setText(this.messages[this.phase]);
         this.setChoices(0, 1);
         this.setState(1);
         return;
      case 1:
         if (this.lastKey == 1006) {
            this.handleAction(actions[this.leftChoice]);
         } else if (this.lastKey == 1007) {
            this.handleAction(actions[this.rightChoice]);
         }

         this.dialog.update(0, 0);
      default:
      }
   }

   private void drawSelect(Graphics graphics) {
      graphics.drawImage(WizFan_7610.screen.backBuffer, 0, 0, 0);
      // Counts tiles by rounding up: with an image 50 px wide and a width of 232, (231 / 50) + 1 =
      // 5 tiles, and the last one starts at offset 200.
      int tileCount = (layout[3] - 1) / WizFan_7610.screen.images[1].getWidth() + 1;

      int offset;
      for(int tile = 0; tile < tileCount; ++tile) {
         // Whole tiles clip to the image width; the last partial tile clips to the remaining
         // width, 32 px in the example above.
         if ((offset = tile * WizFan_7610.screen.images[1].getWidth()) + WizFan_7610.screen.images[1].getWidth() <= layout[3]) {
            graphics.setClip(layout[1] + offset, layout[2], WizFan_7610.screen.images[1].getWidth(), layout[4]);
            System.out.println((new StringBuffer(String.valueOf(layout[1] + offset))).append(" ").append(layout[2]).append(" ").append(WizFan_7610.screen.images[1].getWidth()).append(" ").append(layout[4]).toString());
         } else {
            graphics.setClip(layout[1] + offset, layout[2], layout[3] - offset, layout[4]);
            System.out.println((new StringBuffer(String.valueOf(layout[1] + offset))).append(" ").append(layout[2]).append(" ").append(tileCount - offset).append(" ").append(layout[4]).toString());
         }

         graphics.drawImage(WizFan_7610.screen.images[1], layout[1] + offset, layout[2], 0);
      }

      // Resets the clip to the full screen so the dialog and labels are not cut to the last tile.
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.dialog.draw(graphics);
      this.drawText(graphics);
   }

   private void updateWait() {
      switch(super.state) {
      case 0:
         this.sending = false;
         this.dialog.setText(this.messages[this.phase]);
         this.setChoices(-2, -2);
         super.state = 1;
         return;
      case 1:
         // More than 50 ticks, about 4 seconds at 80 ms per frame, forces the decision even if the
         // SMS thread has not finished.
         if (super.ticks > 50) {
            this.sending = true;
         }

         if (this.sending) {
            // A forced decision made while smsCost is still 0 goes to phase 3, the same as a
            // failed send.
            if (this.smsCost > 0) {
               this.setPhase(2);
            } else {
               this.setPhase(3);
            }

            this.frameCounter = 0;
         }

         this.dialog.update(0, 0);
      default:
      }
   }

   private void drawWait(Graphics graphics) {
      graphics.drawImage(WizFan_7610.screen.backBuffer, 0, 0, 0);
      int tileCount = (layout[3] - 1) / WizFan_7610.screen.images[1].getWidth() + 1;

      int offset;
      for(int tile = 0; tile < tileCount; ++tile) {
         if ((offset = tile * WizFan_7610.screen.images[1].getWidth()) + WizFan_7610.screen.images[1].getWidth() <= layout[3]) {
            graphics.setClip(layout[1] + offset, layout[2], WizFan_7610.screen.images[1].getWidth(), layout[4]);
         } else {
            graphics.setClip(layout[1] + offset, layout[2], layout[3] - offset, layout[4]);
         }

         graphics.drawImage(WizFan_7610.screen.images[1], layout[1] + offset, layout[2], 0);
      }

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.dialog.draw(graphics);
      this.drawText(graphics);
   }

   private void updateEnd() {
      switch(super.state) {
      case 0:
         this.dialog.setText(this.messages[this.phase]);
         this.setChoices(-2, -2);
         super.state = 1;
         return;
      case 1:
         // After 15 ticks, about 1.2 seconds, stopping the loop makes run return the display to
         // the game screen.
         if (super.ticks >= 15) {
            super.running = false;
         }

         this.dialog.update(0, 0);
      default:
      }
   }

   private void drawEnd(Graphics graphics) {
      graphics.drawImage(WizFan_7610.screen.backBuffer, 0, 0, 0);
      int tileCount = (layout[3] - 1) / WizFan_7610.screen.images[1].getWidth() + 1;

      int offset;
      for(int tile = 0; tile < tileCount; ++tile) {
         if ((offset = tile * WizFan_7610.screen.images[1].getWidth()) + WizFan_7610.screen.images[1].getWidth() <= layout[3]) {
            graphics.setClip(layout[1] + offset, layout[2], WizFan_7610.screen.images[1].getWidth(), layout[4]);
         } else {
            graphics.setClip(layout[1] + offset, layout[2], layout[3] - offset, layout[4]);
         }

         graphics.drawImage(WizFan_7610.screen.images[1], layout[1] + offset, layout[2], 0);
      }

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.dialog.draw(graphics);
      this.drawText(graphics);
   }

   private void updateResult() {
      switch(super.state) {
      case 0:
         System.out.println("here");
         this.dialog.setText(this.messages[this.phase]);
         // Uses the same two choices as the select phase, so the left key retries payment and the
         // right key leaves.
         this.setChoices(0, 1);
         super.state = 1;
         return;
      case 1:
         if (this.lastKey == 1006) {
            this.handleAction(actions[this.leftChoice]);
         } else if (this.lastKey == 1007) {
            this.handleAction(actions[this.rightChoice]);
         }

         this.dialog.update(0, 0);
      default:
      }
   }

   private void drawResult(Graphics graphics) {
      graphics.drawImage(WizFan_7610.screen.backBuffer, 0, 0, 0);
      int tileCount = (layout[3] - 1) / WizFan_7610.screen.images[1].getWidth() + 1;

      int offset;
      for(int tile = 0; tile < tileCount; ++tile) {
         if ((offset = tile * WizFan_7610.screen.images[1].getWidth()) + WizFan_7610.screen.images[1].getWidth() <= layout[3]) {
            graphics.setClip(layout[1] + offset, layout[2], WizFan_7610.screen.images[1].getWidth(), layout[4]);
         } else {
            graphics.setClip(layout[1] + offset, layout[2], layout[3] - offset, layout[4]);
         }

         graphics.drawImage(WizFan_7610.screen.images[1], layout[1] + offset, layout[2], 0);
      }

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.dialog.draw(graphics);
      this.drawText(graphics);
   }

   /**
    * Setting timer and ticks to -1 makes them read 0 after the next increment in run. State 0
    * makes the new phase's update step run its setup first.
    */
   private void setPhase(int phase) {
      this.phase = phase;
      super.state = 0;
      super.timer = -1;
      super.ticks = -1;
   }

   private void setState(int state) {
      super.state = state;
      super.ticks = -1;
   }

   public final void paint(Graphics graphics) {
      graphics.setFont(super.font);
      switch(this.phase) {
      case 0:
         this.updateSelect();
         this.drawSelect(graphics);
         break;
      case 1:
         this.updateWait();
         this.drawWait(graphics);
         break;
      case 2:
         this.updateEnd();
         this.drawEnd(graphics);
         break;
      case 3:
         this.updateResult();
         this.drawResult(graphics);
      }

      // Clears the key after every frame so a press handled above is not handled again on the next
      // repaint.
      this.lastKey = 0;
   }

   /**
    * Same loop as the base class, except it counts frameCounter and keeps this class's setScreen
    * for the hand-back at the end.
    */
   public final void run() {
      while(super.running) {
         ++this.frameCounter;
         ++super.timer;
         ++super.ticks;

         try {
            this.repaint();
            Thread.sleep(80L);
         } catch (Exception e) {
         }
      }

      this.setScreen(WizFan_7610.screen);
   }

   private void handleAction(int action) {
      if (action == 0) {
         // Enters the wait phase before starting the thread, so updateWait resets sending before
         // it polls the flag.
         this.setPhase(1);
         (new Thread() {
            public final PaymentCanvas outer;

            {
               this.outer = PaymentCanvas.this;
            }

            public final void run() {
               this.outer.startPayment();
            }
         }).start();
         this.frameCounter = 0;
      } else if (action == 1) {
         // Leaving stops the loop and zeroes smsCost, so the purchase counts as not made.
         super.running = false;
         this.smsCost = 0;
      }

   }

   private void drawText(Graphics graphics) {
      graphics.setColor(0);
      System.out.println((new StringBuffer("     0 ")).append(this.labelPositions[0][1]).append(" ").append(GameCanvas.screenWidth).append(" ").append(GameCanvas.screenHeight).toString());
      // Fills a black band from 3 px above the label row down to the screen bottom, then draws the
      // labels in red (0xFF0000) on it.
      graphics.setClip(0, this.labelPositions[0][1] - 3, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.fillRect(0, this.labelPositions[0][1] - 3, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(16711680);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (super.leftLabel != null) {
         graphics.drawString(super.leftLabel, this.labelPositions[0][0], this.labelPositions[0][1], 0);
      }

      if (super.rightLabel != null) {
         graphics.drawString(super.rightLabel, this.labelPositions[1][0], this.labelPositions[1][1], 0);
      }

   }

   // -2 shows an empty label
   private void setChoices(int left, int right) {
      if (left >= 0) {
         this.leftChoice = left;
         super.leftLabel = choices[this.leftChoice];
      } else if (left == -2) {
         this.leftChoice = left;
         super.leftLabel = "  ";
      }

      if (right >= 0) {
         this.rightChoice = right;
         super.rightLabel = choices[this.rightChoice];
      } else if (right == -2) {
         this.leftChoice = right;
         super.rightLabel = "  ";
      }

      if (super.rightLabel != null) {
         // Right-aligns the right label 2 px from the edge: a screen 176 wide and a label 40 wide
         // put it at x = 134.
         this.labelPositions[1][0] = GameCanvas.screenWidth - super.font.stringWidth(super.rightLabel) - 2;
      }

   }

   public final void saveRecord(int value) {
      if (this.enabled) {
         this.store = null;

         try {
            try {
               // Opening without create throws if the store does not exist, which leaves store
               // null.
               this.store = RecordStore.openRecordStore("lifedata9", false);
            } catch (Exception e) {
            }

            // Writes only when the store is new; an existing store is just closed and its stored
            // coins are kept.
            if (this.store == null) {
               this.store = RecordStore.openRecordStore("lifedata9", true);
               byte[] data = intToBytes(value);
               this.store.addRecord(data, 0, data.length);
               this.coins = value;
            }

            this.store.closeRecordStore();
            this.store = null;
         } catch (Exception e) {
         }
      }
   }

   public final void resetStore() {
      if (this.enabled) {
         this.store = null;

         try {
            // If the store does not exist, deleteRecordStore throws and nothing is written.
            RecordStore.deleteRecordStore("lifedata9");
            this.store = RecordStore.openRecordStore("lifedata9", true);
            byte[] data = intToBytes(this.coins);
            this.store.addRecord(data, 0, data.length);
            this.store.closeRecordStore();
            this.store = null;
         } catch (Exception e) {
         }

      }
   }

   public final int loadRecord() {
      if (!this.enabled) {
         // When disabled, reports a fixed 100 coins and never touches the store.
         return 100;
      } else {
         Object unused = null;

         try {
            this.store = RecordStore.openRecordStore("lifedata9", true);
            RecordEnumeration records;
            // Reads only the first enumerated record. An empty store or any error leaves coins as
            // it was, and that value is returned.
            if ((records = this.store.enumerateRecords(null, null, false)).hasNextElement()) {
               int recordId = records.nextRecordId();
               byte[] data = new byte[this.store.getRecordSize(recordId)];
               this.store.getRecord(recordId, data, 0);
               this.coins = bytesToInt(data);
            }

            this.store.closeRecordStore();
            this.store = null;
         } catch (Exception e) {
         }

         return this.coins;
      }
   }

   private void startGame() {
      // Set to -1 so the first loop iteration makes it 0.
      this.frameCounter = -1;
      this.lastKey = 0;
      super.running = true;
      this.setPhase(0);

      try {
         (new Thread(this)).start();
      } catch (Exception e) {
      }

   }

   public final void startPayment() {
      this.sendSms(this.payFlag);
   }

   private void sendSms(int amount) {
      this.smsCost = amount;
      // Cleared before sending so updateWait does not act on a stale true from an earlier attempt.
      this.sending = false;

      MessageConnection connection = null;
      Object unused = null;

      try {
         TextMessage message;
         (message = (TextMessage)(connection = (MessageConnection)Connector.open("sms://10000000000")).newMessage("text")).setPayloadText("SERVICE_CODE");
         connection.send(message);
      } catch (Exception e) {
         this.smsCost = 0;
      }

      // Closing is a separate step so that it also runs after a failed send; if the open failed,
      // connection is null, the close throws, and the error is ignored.
      try {
         ((Connection)connection).close();
      } catch (Exception e) {
      }

      // Adds the cost to coins and persists it only on success. Then sending is set true so the
      // wait step can choose phase 2 or 3.
      this.coins += this.smsCost;
      if (this.smsCost > 0) {
         this.resetStore();
      }

      this.sending = true;
   }

   // little-endian
   private static int bytesToInt(byte[] data) {
      int value = 0;

      for(int i = 0; i < 4; ++i) {
         int part;
         // Java bytes are signed, so adding 256 turns -12 (0xF4) back into 244.
         if ((part = data[i]) < 0) {
            part += 256;
         }

         // Bytes {0xF4, 0x01, 0, 0} give 244 | (1 << 8) = 500.
         value |= part << i * 8;
      }

      return value;
   }

   // little-endian
   private static byte[] intToBytes(int value) {
      byte[] data = new byte[4];

      for(int i = 0; i < 4; ++i) {
         // 500 becomes 0xF4, 0x01, 0, 0. Only four bytes are taken, so the sign bits brought in by
         // >>= never reach the array.
         data[i] = (byte)(value & 255);
         value >>= 8;
      }

      return data;
   }

   static {
      // Index 0 of choices goes with action 0 (start payment) and index 1 with action 1 (leave),
      // matching handleAction.
      choices = new String[]{"弄点钱", "谁在乎"};
      actions = new int[]{0, 1};
      layout = new int[]{140, 4, 66, 232, 124};
   }
}
