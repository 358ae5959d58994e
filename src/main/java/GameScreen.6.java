/*
 * Draws parts of a turn-based board game on a MIDP canvas and runs the bytecode interpreter behind
 * its script. loadResources fills the register array state, the constant pool, the entry table
 * heap, the strings and the code bytes. runScript then chains opcode handlers that all read and
 * move the program counter kept in state[0]. The same state array feeds the status and map screens
 * and is written to or read from the record store from slot 15 onward. Board helpers keep an 11 by
 * 11 window of cell bytes, placed relative to the cursor, with a dirty flag per cell.
 * loadResources must run before runScript, because the handlers index code, heap and constants
 * directly.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {

    public Graphics backBuffer2 = backBuffer.getGraphics();

    /**
     * Static, so every instance shares it; it starts at 200 and its bar in drawInfoPanel is scaled
     * against 999.
     */
    public static int gold = 200;
    public int selectedIndex = -1;

    public boolean busy = false;

    public int counter = 0;
    private int[] screenSize;
    public static int[] spriteIds;
    public static int[][][] levelData2;
    public static int[][] moveDeltas;

    public static int[][] animTable;
    public static int[][] animTable2;

    private Font font;

    public boolean actionPending;

    public int cellWidth;
    public int lineHeight;
    public int animTick;
    public int dialogCount;

    public int gridStep;

    public Effect[] effects;

    public int currentPage;

    public int[] cellValues;

    public int mapWidth;
    public int mapHeight;
    public int cursorCol;
    public int cursorRow;

    /**
     * Runs parallel to boardCells, one flag per window cell; the board helpers set a flag only
     * where they write a cell.
     */
    public boolean[] cellDirty;

    /**
     * The 121 cells of the 11 by 11 window, indexed row * 11 + column; clearBoard uses 8 as the
     * cleared value.
     */
    public byte[] boardCells;

    public int elapsed;
    public int[] drawOrder;
    public int unitCount;

    public int eventIndex;
    public Unit[] units;
    public int battleState;

    public int cursorY2;

    public int activeUnit;

    public int autoMode;
    public int mode;
    public int lastAdvantage;
    public boolean musicPlaying;
    public boolean active;
    public int fadeTimer;
    public int resultX;

    public int pauseTimer;
    public boolean choosing;
    public boolean autoPlay;
    public boolean menuOpen;

    public int stage;

    /**
     * Interpreter registers: [0] program counter, [1] current entry index into heap, [2] flag
     * tested by opcode 2, [3] selects reloading the counter in runScript, [4] return ring index,
     * [5..14] ten return addresses; slots from 15 on are the ones saved and loaded.
     */
    public int[] state;
    public int stateSize;
    /**
     * Code offsets of script entry points; opReturn assumes they ascend to find the entry that
     * holds an address.
     */
    public int[] heap;
    public int heapSize;
    /**
     * After loadResources this holds only the code section, so all program counters are offsets
     * into that section.
     */
    public byte[] code;
    public String[] strings;
    /**
     * Indexed by operand minus 10000, as resolveOperand does.
     */
    public int[] constants;

    public int callDepth;
    /**
     * Entry indexes queued by opCall; runScript takes them from the front, so they run first in,
     * first out.
     */
    public int[] callStack;

    public boolean repaintPending = false;

    public Image[] images;

    /**
     * Draws only while choosing is set: the bar at the top, the panel background, a portrait with
     * an optional overlay picked by state[33], three bars labelled from state[21], state[22] and
     * gold, then two groups of four unit bars.
     */
    private void drawInfoPanel(Graphics g) {
        if (this.choosing) {
            int statusHeight = 24; // 状态栏高度
            
            drawHud(g);

            g.setColor(0x442222);
            g.fillRect(0, statusHeight, this.screenSize[1], this.screenSize[2] - statusHeight);

            g.setColor(0x8251FF);
            g.fillRect(4, 28, 55, 58);
            drawClipped(g, this.images[14], 4, 28, 55 - 0, 58 - 0, 0, 0);

            if (this.state[33] == 1) {
                drawClipped(g, this.images[0], 4, 28, 18, 18, 36, 272);
            } else if (this.state[33] == 2) {
                drawClipped(g, this.images[0], 4, 28, 18, 18, 36, 290);
            }

            // 绘制级别
            int startY = 30;
            g.setColor(0xFFFFFF);
            g.drawString("级别", 92, startY, Graphics.RIGHT | Graphics.TOP);
            // Bar width is value * 2 * 3 / 4 in integer steps, so 20 gives 40, 120, then 30
            // pixels.
            int j = this.state[21] * 2 * 3 / 4;
            g.setColor(0x8251FF);
            g.fillRect(96, 34, j, 8);
            // The frame strip is drawn after the fill so it covers the bar's edges.
            drawClipped(g, this.images[0], 94, 32, 78, 12, 0, 326);

            drawNumber(g, this.state[21], 83, 17, 0, Graphics.RIGHT | Graphics.TOP);
            // 绘制经验值
            j = (this.state[22] * 50) / getLevelCost();
            g.setColor(0xFFFFFF);
            g.drawString("经验", 92, 51, Graphics.RIGHT | Graphics.TOP);
            g.setColor(0x8251FF);
            // The fraction of getLevelCost() is first scaled to 50, then by 3/2, so a full cost
            // gives a 75 pixel bar.
            g.fillRect(96, 55, j * 2 * 3 / 4, 8);
            drawClipped(g, this.images[0], 94, 53, 78, 12, 0, 326);

            drawNumber(g, this.state[22], 83, 27, 0, Graphics.RIGHT | Graphics.TOP);

            // 绘制金钱
            j = (gold * 50) / 999;
            g.setColor(0xFFFFFF);
            g.drawString("金钱", 92, 72, Graphics.RIGHT | Graphics.TOP);
            g.setColor(0x8251FF);
            // Gold of 200 gives 200 * 50 / 999 = 10, drawn 15 pixels wide.
            g.fillRect(96, 76, j * 2 * 3 / 4, 8);
            drawClipped(g, this.images[0], 94, 74, 78, 12, 0, 326);

            drawNumber(g, gold, 83, 38, 0, Graphics.RIGHT | Graphics.TOP);

            // 绘制角色信息面板
            drawClipped(g, this.images[0], 12, 98, 45, 45, 63, 200);
            // The first group shows state[23..26] and the second state[27..30], each scaled by 3/4
            // before drawUnitButton doubles it.
            for (int i = 0; i < 4; i++) {
                int y = 78 + i * 12 + 20;
                drawUnitButton(g, 70, y, this.state[23 + i] * 3 / 4, i, 0);
            }
            drawClipped(g, this.images[0], 12, 151, 45, 45, 63, 245);
            for (int i = 0; i < 4; i++) {
                int y = 131 + i * 12 + 20;
                drawUnitButton(g, 70, y, this.state[27 + i] * 3 / 4, i, 1);
            }
        }
    }

    /**
     * Draws a 9 by 9 icon, a coloured bar j * 2 wide, and a 93 by 9 frame; i picks the icon row
     * and colour and must be 0 to 3, and type picks the frame row (0 gives source y 308, 1 gives
     * 317).
     */
    private void drawUnitButton(Graphics g, int x, int y, int j, int i, int type) {
        // 绘制角色按钮
        final int nodeW = 9;
        drawClipped(g, this.images[0], x, y, nodeW, nodeW, 54, 36 + i * nodeW + 200);
        x += nodeW;
        g.setColor(new int[]{0xFF0000, 0x4593D1, 0xFFFF00, 0x00A651}[i]);
        g.fillRect(x + 2, y + 2, j * 2, 6);

        drawClipped(g, this.images[0], x, y, 93, nodeW, 0, 108 + type * nodeW + 200);
    }

    /**
     * Draws only in auto play, showing the gold amount followed by G, e.g. "200G", inside a frame
     * two cells plus six pixels wide, set above the vertical middle of the screen.
     */
    private void drawGoldBadge(Graphics g) {
        if (autoPlay) {
            int w = this.cellWidth * 2 + 3 * 2;
            int j = this.lineHeight + 3 * 2; // 6
            this.drawFrame(g, 0, this.screenSize[2] / 2 - j, w, j);
            String text = "";
            text = new StringBuffer(String.valueOf(text)).append(gold).toString();
            text = new StringBuffer(String.valueOf(text)).append("G").toString();

            g.setColor(0xFFFFFF);
            if (text != null) {
                g.drawString(text, (w - 4) * 2 + 0,
                        8 + this.screenSize[2] + this.lineHeight - j * 2 - (this.font.getHeight() >> 1),
                        Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    /**
     * Reads a window cell for board coordinates (step, onGrid); the window's top left is
     * (cursorCol * 9 - 1, cursorRow * 9 - 1).
     */
    private int boardValueAt(int step, int onGrid) {
        int x = this.cursorCol * 9 - 1;
        int y = this.cursorRow * 9 - 1;
        // With cursorCol 1 and cursorRow 0 the origin is (8, -1), so point (10, 2) gives local
        // column 2, row 3 and index 35; Java's % keeps the dividend's sign, so points left of or
        // above the origin must not be passed.
        int local = (step - x) % 11;
        int baseY = (onGrid - y) % 11;
        int i = baseY * 11 + local;
        return this.boardCells[i];
    }

    /**
     * Only cells that are not already 8 are rewritten and flagged, so a redraw touches just the
     * cells that changed.
     */
    private void clearBoard() {
        for (int i = 0; i < 121; i++) {
            if (this.boardCells[i] != 8) {
                this.boardCells[i] = 8;
                this.cellDirty[i] = true;
            }
        }
    }

    /**
     * Rebuilds the whole window for one unit: cells covered by its shape take its cellType and
     * every other cell reverts to 8.
     */
    private void markUnitReach(int idx) {
        for (int i = 0; i < 121; i++) {
            int x0 = this.cursorCol * 9 - 1;
            int y0 = this.cursorRow * 9 - 1;
            int x = x0 + (i % 11);
            int y = y0 + (i / 11);
            // Covered cells are flagged even when their value is unchanged, while other cells are
            // flagged only when they change.
            if (unitOccupies(idx, x, y)) {
                this.boardCells[i] = (byte) this.units[idx].cellType;
                this.cellDirty[i] = true;
            } else {
                if (this.boardCells[i] != 8) {
                    this.boardCells[i] = 8;
                    this.cellDirty[i] = true;
                }
            }
        }
    }

    /**
     * Tests whether world point (x, y) is one of the cells covered by the unit's shape offsets
     * from levelData2, rotated by its facing.
     */
    private boolean unitOccupies(int idx, int x, int y) {
        int moveType = this.units[idx].shape;
        for (int i = 0; i < levelData2[moveType].length; i++) {
            // 获取棋子的形状偏移
            int x1 = levelData2[moveType][i][0];
            int y1 = levelData2[moveType][i][1];
            // 根据朝向进行修正
            if (this.units[idx].facing == 3) {
                x1 = -x1;
                y1 = -y1;
            } else if (this.units[idx].facing == 0) {
            } else if (this.units[idx].facing == 1) {
                int t = x1;
                x1 = -y1;
                y1 = t;
            } else if (this.units[idx].facing == 2) {
                int t = x1;
                x1 = y1;
                y1 = -t;
            }
            if (x == this.units[idx].col + x1 && y == this.units[idx].row + y1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only tile kinds 18 to 27 take part; the map is scanned row by row and the first other cell
     * of the same kind is used.
     */
    private boolean tryMerge(int col, int row) {
        int cell = getTileKind(col, row);
        if (!(18 <= cell && cell <= 27)) {
            return false;
        }
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                if (x == col && y == row) {
                    // self
                } else if (cell == getTileKind(x, y)) {
                    // Stops at the first match, so at most one placement and one viewport update
                    // happen per call.
                    placeUnit(0, x, y);
                    updateViewport();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A summon is refused after three successes counted by eventIndex, and on any cell isBlocked2
     * reports; the count rises only when spawnUnit is reached.
     */
    private boolean trySummon(int type, int col, int row) {
        if (this.eventIndex >= 3) {
            return false;
        }

        if (isBlocked2(col, row)) {
            return false;
        }

        spawnUnit(type, col, row, false);
        this.eventIndex++;
        return true;
    }

    private void moveMapCursor() {
        // The order in which the selection cycles through the six values of state[42].
        int[] vs = new int[]{0, 1, 5, 4, 2, 3};
        int idx = 0;
        // If state[42] is not in the list, idx ends at 6, so a step forward gives 1 and a step
        // back gives 3.
        for (idx = 0; idx < vs.length && vs[idx] != this.state[42]; idx++) {
        }
        // Every key test starts from the same idx, so pressing two forward keys at once still
        // moves one step.
        if (isCancelPressed()) {
            this.state[42] = vs[(idx + 1) % vs.length];
        }
        if (isNextPressed()) {
            this.state[42] = vs[(idx + 1) % vs.length];
        }
        if (isLeftPressed()) {
            this.state[42] = vs[(idx + vs.length - 1) % vs.length];
        }
        if (isPrevPressed()) {
            this.state[42] = vs[(idx + vs.length - 1) % vs.length];
        }
    }

    /**
     * Draws the map background below the 24 pixel bar, a 24 by 24 marker placed from animTable for
     * state[42], and the label for that value; values outside 0 to 5 get no label.
     */
    private void drawMapName(Graphics g) {
        int y = 24;
        drawClipped(g, this.images[8], 0, y, this.screenSize[1], this.screenSize[2] - y, 0, 0);
        drawClipped(g, this.images[24], animTable[this.state[42]][0] - 16,
                animTable[this.state[42]][1] + 6, 24, 24, 0, 0);
        g.setColor(0x000000);
        if (this.state[42] == 0) {
            drawCenteredText(g, "梅蒂斯", 44, 96);
        } else if (this.state[42] == 1) {
            drawCenteredText(g, "森林", 44, 96);
        } else if (this.state[42] == 2) {
            drawCenteredText(g, "遗迹", 44, 96);
        } else if (this.state[42] == 3) {
            drawCenteredText(g, "洞窟", 44, 96);
        } else if (this.state[42] == 4) {
            drawCenteredText(g, "塔顶", 44, 96);
        } else if (this.state[42] == 5) {
            drawCenteredText(g, "煤窖", 44, 96);
        }
    }

    private void advancePc(int n) {
        this.state[0] += n;
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    private int readInt32(int offset) {
        int value = 0;
        value += (this.code[offset + 0] & 0xFF) << 24;
        value += (this.code[offset + 1] & 0xFF) << 16;
        value += (this.code[offset + 2] & 0xFF) << 8;
        value += (this.code[offset + 3] & 0xFF) << 0;
        return value;
    }

    /**
     * Unsigned, so FF FF gives 65535 and operands are never negative.
     */
    private int readInt16(int offset) {
        int value = 0;
        value += (this.code[offset + 0] & 0xFF) << 8;
        value += (this.code[offset + 1] & 0xFF) << 0;
        return value;
    }

    /**
     * Each byte pair becomes one UTF-16 unit with the low byte first, e.g. 41 00 gives 'A'; only
     * the first length / 2 chars are filled.
     */
    private static char[] decodeChars(byte[] bytes, int length) {
        char[] out = new char[length];
        int effect = 0;
        for (int i = 0; i < length; i += 2) {
            out[effect] = (char) (bytes[i + 1] << 8);
            out[effect] |= bytes[i] & 0xFF;
            effect++;
        }
        return out;
    }

    /**
     * Runs once: it returns at once while code is set, and any exception is dropped, leaving the
     * fields set so far.
     */
    private void loadResources() {
        if (this.code != null) {
            return;
        }
        try {
            System.gc();
            InputStream is;
            // The whole script resource is read into one buffer and parsed by offset below.
            if ((is = getClass().getResourceAsStream("script.wfb" + "")) != null) {
                this.code = new byte[29285];
                is.read(this.code, 0, this.code.length);
                is.close();
                System.gc();
            }

            int pos = 0;
            // The register count is read from offset 4; the string count from offset 40.
            this.stateSize = readInt32(4);
            this.state = new int[this.stateSize];
            for (int i = 0; i < this.stateSize; i++) {
                this.state[i] = 0;
            }

            pos = 40;

            int len = readInt32(pos);
            this.strings = new String[len];
            pos += 4;

            // 跳过脚本中以 0 结尾的字符串表
            byte[] byteBuf = new byte[1024];
            // Moves pos past one zero-terminated byte string per entry; the texts stored in
            // strings come from string.wfb instead.
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < byteBuf.length; j++) {
                    byteBuf[j] = this.code[pos++];
                    if (this.code[pos - 1] == 0) {
                        byte[] newByteBuf = new byte[j];
                        System.arraycopy(byteBuf, 0, newByteBuf, 0, newByteBuf.length);
                        break;
                    }
                }

            }

            char[] codec = null;
            System.gc();
            if ((is = getClass().getResourceAsStream("string.wfb" + "")) != null) {

                byte[] charBuf = null;
                charBuf = new byte[17702];
                // The first two bytes of the string file are skipped before decoding.
                is.skip(2);
                is.read(charBuf, 0, charBuf.length);
                codec = decodeChars(charBuf, charBuf.length);

                is.close();
                System.gc();
            }

            int charPos = 0;
            char[] chars = new char[1024];
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = codec[charPos++];
                    // A carriage return ends each string, and the char after it is skipped as
                    // well.
                    if (codec[charPos - 1] != '\r') {
                        continue;
                    }
                    chars[j] = 0;
                    charPos++;

                    char[] newcharBuf = new char[j];
                    System.arraycopy(chars, 0, newcharBuf, 0, newcharBuf.length);
                    this.strings[i] = new String(newcharBuf);
                    break;
                }
            }
            System.gc();

            // Constants, the entry table and the code each follow as a 32-bit count and then their
            // items, in that order.
            len = readInt32(pos);
            pos += 4;
            this.constants = new int[len];
            for (int i = 0; i < len; i++) {
                this.constants[i] = readInt32(pos);
                pos += 4;
            }

            this.heapSize = readInt32(pos);
            this.heap = new int[this.heapSize];
            pos += 4;
            for (int i = 0; i < this.heapSize; i++) {
                this.heap[i] = readInt32(pos);
                pos += 4;
            }

            len = readInt32(pos);
            byte[] newCode = new byte[len];
            pos += 4;
            for (int i = 0; i < newCode.length; i++) {
                newCode[i] = this.code[pos + i];
            }
            // Replacing the buffer makes offset 0 the first code byte, which the handlers and heap
            // offsets rely on.
            this.code = newCode;
        }
        catch (Throwable e) {
        }
    }

    /**
     * Runs the script until a handler returns true or state[3] is 1, then either starts the next
     * queued call or returns.
     */
    private void runScript() {
        refreshScriptTarget();
        outer:
        while (true) {
            // When state[3] is 0 each pass of the outer loop restarts at the entry point of entry
            // index state[1].
            if (this.state[3] == 0) {
                this.state[0] = this.heap[this.state[1]];
            }
            int last_pc;
            do {
                last_pc = this.state[0];
                // The || chain stops only on true; handlers that return false after running let
                // the later handlers test the opcode at the new counter, so one pass can run
                // several instructions.
                if (opJumpIfSame() || opJump() || opYield() || opReturn() || opCall() || opSet() || opAdd()
                        || opSub() || opMul() || opDiv() || opMod() || opJumpIfNotEqual() || opJumpIfEqual()
                        || opJumpIfLess() || opJumpIfGreater() || opJumpIfLessEqual() || opJumpIfGreaterEqual()
                        || runScriptOp() || this.state[3] == 1) {
                    // A queued call sets the flag in state[2], takes the oldest entry index,
                    // shifts the queue down and restarts the outer loop.
                    if (this.callDepth > 0) {
                        this.state[2] = 1;
                        this.state[1] = this.callStack[0];
                        for (int i = 0; i < this.callDepth - 1; i++) {
                            this.callStack[i] = this.callStack[i + 1];
                        }
                        this.callDepth--;
                        continue outer;
                    }
                    return;
                }
            } while (last_pc != this.state[0]);
            // 指令未推进时停在此处
            while (true) {
            }
        }
    }

    /**
     * Copies the first unit's column, row and facing into state[37..39] so the script can read
     * them, or zeros when there are no units.
     */
    private void refreshScriptTarget() {
        if (this.unitCount > 0) {
            this.state[37] = this.units[0].col;
            this.state[38] = this.units[0].row;
            this.state[39] = this.units[0].facing;
        } else {
            this.state[37] = 0;
            this.state[38] = 0;
            this.state[39] = 0;
        }
    }

    /**
     * Operands of 10000 or more read constants, e.g. 10003 reads constants[3]; smaller ones read a
     * register, e.g. 42 reads state[42].
     */
    private int resolveOperand(int operand) {
        int value = 0;
        if (isConstantRef(operand)) {
            value = constantAt(operand);
        } else {
            value = this.state[abs(operand)];
        }
        return value;
    }

    private int constantAt(int operand) {
        return this.constants[operand - 10000];
    }

    private static int abs(int operand) {
        return operand < 0 ? -operand : operand;
    }

    private static boolean isConstantRef(int operand) {
        return operand <= -10000 || 10000 <= operand;
    }

    /**
     * Stores registers from 15 on as four big-endian bytes each in record 5 of the store named
     * "5"; errors are dropped and the result is false on every path.
     */
    private static boolean saveRecords(int[] state) {
        final int RECORD_ID = 5;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(String.valueOf(RECORD_ID), true);

            // Empty records are added until record 5 exists, so setRecord has a target.
            while (RECORD_ID > store.getNumRecords()) {
                store.addRecord(null, 0, 0);
            }

            byte[] record = new byte[(state.length - 15) * 4];
            for (int i = 0; i < state.length - 15; i++) {
                record[i * 4 + 0] = (byte) (state[15 + i] >> 24 & 0xFF);
                record[i * 4 + 1] = (byte) (state[15 + i] >> 16 & 0xFF);
                record[i * 4 + 2] = (byte) (state[15 + i] >> 8 & 0xFF);
                record[i * 4 + 3] = (byte) (state[15 + i] >> 0 & 0xFF);
            }

            store.setRecord(RECORD_ID, record, 0, record.length);
        } catch (Throwable e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * Reads record 5 back into registers from 15 on, in the byte order saveRecords writes; fewer
     * than five records raises an exception that is dropped, leaving state unchanged.
     */
    private static boolean loadRecords(int[] state) {
        final int RECORD_ID = 5;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(String.valueOf(RECORD_ID), true);

            if (RECORD_ID >= store.getNumRecords() + 1) {
                throw new Exception("read err");
            }

            byte[] record = null;
            // An empty record leaves state unchanged.
            if ((record = store.getRecord(RECORD_ID)) != null && record.length > 0) {
                for (int i = 0; i < state.length - 15; i++) {
                    state[15 + i]
                            = ((record[i * 4 + 0] & 0xFF) << 24)
                            + ((record[i * 4 + 1] & 0xFF) << 16)
                            + ((record[i * 4 + 2] & 0xFF) << 8)
                            + ((record[i * 4 + 3] & 0xFF) << 0);
                }
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * Opcode 2, five bytes: when state[2] equals the first operand it jumps to the second and
     * clears the flag.
     */
    private boolean opJumpIfSame() {
        if ((this.code[this.state[0]] & 0xFF) == 2) {
            if (this.state[2] == readInt16(this.state[0] + 1 + 0)) {
                this.state[0] = readInt16(this.state[0] + 1 + 2);
                this.state[2] = 0;
            } else {
                advancePc(5);
            }
        }
        return false;
    }

    /**
     * Opcode 3, three bytes: an absolute jump to the operand within the code section.
     */
    private boolean opJump() {
        if ((this.code[this.state[0]] & 0xFF) == 3) {
            this.state[0] = readInt16(this.state[0] + 1 + 0);
        }
        return false;
    }

    /**
     * Opcode 4, one byte: steps past itself and returns true so runScript stops.
     */
    private boolean opYield() {
        if ((this.code[this.state[0]] & 0xFF) == 4) {
            advancePc(1);
            return true;
        }
        return false;
    }

    /**
     * Opcode 5: pops the return ring and sets state[1] to the entry whose range holds the new
     * counter.
     */
    private boolean opReturn() {
        if ((this.code[this.state[0]] & 0xFF) == 5) {
            // The ring holds ten addresses; from index 0 the pop goes to slot 9.
            this.state[4] = (this.state[4] - 1 + 10) % 10;
            this.state[0] = this.state[5 + this.state[4]];
            // Entry i covers heap[i] up to heap[i + 1]; an address at or past the last entry
            // leaves state[1] as it was.
            for (int i = 0; i < this.heapSize - 1; i++) {
                if (this.heap[i] <= this.state[0] && this.state[0] < this.heap[i + 1]) {
                    this.state[1] = i;
                }
            }
        }
        return false;
    }

    /**
     * Opcode 6, three bytes: queues a non-zero entry index, pushes the address after the call on
     * the return ring and stops the pass; an operand of 0 does nothing.
     */
    private boolean opCall() {
        if ((this.code[this.state[0]] & 0xFF) == 6) {
            if (readInt16(this.state[0] + 1 + 0) != 0) {
                this.callStack[this.callDepth++] = readInt16(this.state[0] + 1 + 0);
                advancePc(3);
                // Pushing wraps after ten addresses, so an eleventh one overwrites the oldest.
                this.state[5 + this.state[4]] = this.state[0];
                this.state[4] = (this.state[4] + 1) % 10;
                return true;
            }
        }
        return false;
    }

    /**
     * Opcode 7, five bytes: assigns the resolved second operand to the register named by the
     * first; a target of 31 is skipped but the instruction is still consumed.
     */
    private boolean opSet() {
        if ((this.code[this.state[0]] & 0xFF) == 7) {
            if (readInt16(this.state[0] + 1 + 0) != 31) {
                this.state[readInt16(this.state[0] + 1 + 0)] =
                        resolveOperand(readInt16(this.state[0] + 1 + 2));
            }
            advancePc(5);
        }
        return false;
    }

    /**
     * Opcodes 8 to 12 share this layout: register index, then a resolved operand, five bytes in
     * all.
     */
    private boolean opAdd() {
        if ((this.code[this.state[0]] & 0xFF) == 8) {
            this.state[readInt16(this.state[0] + 1 + 0)] += resolveOperand(readInt16(this.state[0] + 1 + 2));
            advancePc(5);
        }
        return false;
    }

    private boolean opSub() {
        if ((this.code[this.state[0]] & 0xFF) == 9) {
            this.state[readInt16(this.state[0] + 1 + 0)] -= resolveOperand(readInt16(this.state[0] + 1 + 2));
            advancePc(5);
        }
        return false;
    }

    private boolean opMul() {
        if ((this.code[this.state[0]] & 0xFF) == 10) {
            this.state[readInt16(this.state[0] + 1 + 0)] *= resolveOperand(readInt16(this.state[0] + 1 + 2));
            advancePc(5);
        }
        return false;
    }

    /**
     * A zero divisor here or in opMod throws ArithmeticException out of runScript.
     */
    private boolean opDiv() {
        if ((this.code[this.state[0]] & 0xFF) == 11) {
            this.state[readInt16(this.state[0] + 1 + 0)] /= resolveOperand(readInt16(this.state[0] + 1 + 2));
            advancePc(5);
        }
        return false;
    }

    private boolean opMod() {
        if ((this.code[this.state[0]] & 0xFF) == 12) {
            this.state[readInt16(this.state[0] + 1 + 0)] %= resolveOperand(readInt16(this.state[0] + 1 + 2));
            advancePc(5);
        }
        return false;
    }

    /**
     * Opcodes 13 to 18 compare two resolved operands and jump to the third; otherwise they step
     * seven bytes.
     */
    private boolean opJumpIfNotEqual() {
        if ((this.code[this.state[0]] & 0xFF) == 13) {
            if (resolveOperand(readInt16(this.state[0] + 1 + 0)) != resolveOperand(readInt16(this.state[0] + 1 + 2))) {
                this.state[0] = readInt16(this.state[0] + 1 + 4);
            } else {
                advancePc(7);
            }
        }
        return false;
    }

    private boolean opJumpIfEqual() {
        if ((this.code[this.state[0]] & 0xFF) == 14) {
            if (resolveOperand(readInt16(this.state[0] + 1 + 0)) == resolveOperand(readInt16(this.state[0] + 1 + 2))) {
                this.state[0] = readInt16(this.state[0] + 1 + 4);
            } else {
                advancePc(7);
            }
        }
        return false;
    }

    private boolean opJumpIfLess() {
        if ((this.code[this.state[0]] & 0xFF) == 15) {
            if (resolveOperand(readInt16(this.state[0] + 1 + 0)) < resolveOperand(readInt16(this.state[0] + 1 + 2))) {
                this.state[0] = readInt16(this.state[0] + 1 + 4);
            } else {
                advancePc(7);
            }
        }
        return false;
    }

    private boolean opJumpIfGreater() {
        if ((this.code[this.state[0]] & 0xFF) == 16) {
            if (resolveOperand(readInt16(this.state[0] + 1 + 0)) > resolveOperand(readInt16(this.state[0] + 1 + 2))) {
                this.state[0] = readInt16(this.state[0] + 1 + 4);
            } else {
                advancePc(7);
            }
        }
        return false;
    }

    private boolean opJumpIfLessEqual() {
        if ((this.code[this.state[0]] & 0xFF) == 17) {
            if (resolveOperand(readInt16(this.state[0] + 1 + 0)) <= resolveOperand(readInt16(this.state[0] + 1 + 2))) {
                this.state[0] = readInt16(this.state[0] + 1 + 4);
            } else {
                advancePc(7);
            }
        }
        return false;
    }

    private boolean opJumpIfGreaterEqual() {
        if ((this.code[this.state[0]] & 0xFF) == 18) {
            if (resolveOperand(readInt16(this.state[0] + 1 + 0)) >= resolveOperand(readInt16(this.state[0] + 1 + 2))) {
                this.state[0] = readInt16(this.state[0] + 1 + 4);
            } else {
                advancePc(7);
            }
        }
        return false;
    }


    /**
     * state[40] alternates between 1 and 10; from 11 it goes back to 1.
     */
    private void toggleSpeed() {
        if (this.state[40] == 1) {
            this.state[40] = 10;
        } else {
            this.state[40] = 1;
        }
        this.repaintPending = true;
        this.repaint();
    }

    /**
     * state[40] alternates between 1 and 11; from 10 it goes back to 1.
     */
    private void toggleAltSpeed() {
        if (this.state[40] == 1) {
            this.state[40] = 11;
        } else {
            this.state[40] = 1;
        }
        this.repaintPending = true;
        this.repaint();
    }

    private void restart() {
        toggleMusic();
    }

}
