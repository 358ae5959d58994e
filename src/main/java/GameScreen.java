/*
 * Holds the field state of a game canvas: an off-screen image and its drawing context, gold,
 * dialog, pause and menu flags, cursor and grid positions, unit and effect arrays, and fixed
 * tables of music paths and text pages. Instance fields with initializers are set in the order
 * written when the screen is constructed. The static tables and the static gold value are shared
 * across all instances rather than per screen. Most arrays are only declared here and stay null
 * until assigned elsewhere.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Extends the MIDP Canvas and also implements Runnable and the MMAPI PlayerListener, so one object
 * can be drawn, run on a thread, and receive player events.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {

    /**
     * MIDP's createImage(int, int) returns a mutable image, and only mutable images allow
     * getGraphics, which the next field needs.
     */
    public Image backBuffer = Image.createImage(176, 204);
    /**
     * Field initializers run top to bottom, so this must stay after backBuffer; moved above it,
     * backBuffer would still be null and construction would throw a NullPointerException.
     */
    public Graphics backBuffer2 = this.backBuffer.getGraphics();
    public Graphics graphics;
    /**
     * Static, so the value belongs to the class and not to one screen; it starts at 200 when the
     * class loads and is not reset by constructing another GameScreen.
     */
    public static int gold = 200;
    public boolean dialogOpen = false;
    public int dialogStep = 0;
    public boolean paused = false;
    public boolean repaintNeeded = false;
    /**
     * Starts at -1, which lies outside every valid array index.
     */
    public int selectedIndex = -1;
    public boolean busy = false;
    public int counter = 0;
    private int menuCursor;
    private boolean inBattle;
    private int[] battleStats;
    private boolean musicOn;
    private Sprite[] actors;
    /**
     * Twenty-four class-path resource paths whose two-digit names match their positions, so entry
     * 7 is "/07.mid" and entry 23 is "/23.mid"; an index of 24 or more would throw
     * ArrayIndexOutOfBoundsException.
     */
    public String musicFiles[] = {
        "/00.mid", "/01.mid", "/02.mid", "/03.mid", "/04.mid", "/05.mid",
        "/06.mid", "/07.mid", "/08.mid", "/09.mid", "/10.mid", "/11.mid",
        "/12.mid", "/13.mid", "/14.mid", "/15.mid", "/16.mid", "/17.mid",
        "/18.mid", "/19.mid", "/20.mid", "/21.mid", "/22.mid", "/23.mid"
    };
    /**
     * This static table and the five after it have no initializer, so they stay null until
     * assigned and are then shared by every instance.
     */
    public static int spriteIds[];
    public static int levelData2[][][];
    public static int moveDeltas[][];
    public static int animTable[][];
    public static int bounceOffsets[];
    public static int animTable2[][];
    public boolean actionPending;
    public Random random;
    public boolean busy2;
    public boolean gameOver;
    public int cellWidth;
    public int lineHeight;
    public int animTick;
    public int cursorY3;
    public int flashColorIndex;
    public int flashTimer;
    public int borderSize;
    public int cursorY;
    public int endDelay;
    public int dialogCount;
    public int gridStep;
    public Effect effects[];
    public int currentPage;

    public int cellValues[];
    public int mapWidth;
    public int mapHeight;
    public int cursorCol;
    public int cursorRow;
    public int lastDay;
    public short levelData[];
    public boolean cellDirty[];
    public byte byteBuffer[];
    public int elapsed;
    public int drawOrder[];
    public int unitCount;
    public int eventIndex;
    public Unit units[];  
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
     * state and heap each come with their own count field (stateSize, heapSize), so the used
     * length can be smaller than the array length.
     */
    public int state[];
    public int stateSize;
    public int heap[];
    public int heapSize;
    public byte code[];
    public String strings[];
    public int constants[];
    public int callDepth;
    public int callStack[];
    public int reserved;
    public int cursorCol2;
    public int indexMap[];
    public int hpValues[];    
    public int flagTable[];
    public int attackCount;
    public int gridItems[];
    public int craftSlotCount;
public int itemIds[];
public int itemOffsets[];
public int itemFlags[];
public int itemNames[];

    public Image logoImage;
    public Image splashImage;
    public int animStep;
    /**
     * Text blocks held as arrays of short display lines, not as single strings; every block
     * through controlHelpB has eight entries.
     */
    public String creditLines[] = new String[]{
        "\u9b54\u5973\u4f20\u8bf4-\u6a2a\u7a7a\u51fa\u4e16", "\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4", "   \u5f00\u53d1\u56e2\u961f", "http://studio.example", "Email:", "    service@studio.example", "\u5ba2\u670d\u7535\u8bdd\uff1a", "    000-00000000"
    };
    public String introLines[] = new String[]{
        "\u6e38\u620f\u4ecb\u7ecd\uff1a", "\u5f88\u4e45\u5f88\u4e45\u4ee5\u524d\uff0c\u9b54\u738b", "\u4ece\u5f02\u754c\u964d\u4e34\u5230\u6885\u8482\u65af", "\u5927\u9646\uff0c\u5927\u9646\u7684\u6587\u660e\u548c", "\u751f\u547d\u906d\u5230\u6bc1\u706d\u6027\u7684\u8df5", "\u8e0f\uff0c\u6b64\u65f6\uff0c\u5927\u9646\u76845", "\u5927\u6700\u5f3a\u8005\u9996\u6b21\u5408\u4f5c\u5171", "\u540c\u62b5\u6297\u9b54\u738b\uff0c\u7ecf\u8fc7\u8270"
    };
    public String storyLinesA[] = new String[]{
        "\u96be\u7684\u6218\u6597\uff0c\u7ec8\u4e8e\u628a\u9b54", "\u738b\u5370\u5c01\u5728\u68ee\u6797\u6df1\u5904\u7684", "\u5f02\u7a7a\u95f4\u4e2d\uff0c\u7136\u800c5\u5927", "\u6700\u5f3a\u8005\u4e5f\u6b7b\u4f24\u6b86\u5c3d\uff0c", "\u636e\u8bf4\u5176\u4e2d\u4e00\u4e2a\u9b54\u5bfc\u58eb", "\u5b58\u6d3b\u4e86\u4e0b\u6765\uff0c\u5e76\u628a\u6253", "\u5f00\u5c01\u5370\u7684\u94a5\u5319\u5c01\u5370\u5728", "\u6c99\u6f20\u7684\u9057\u8ff9\u4e2d\u3002\u4ece\u6b64"
    };
    public String storyLinesB[] = new String[]{
        "\uff0c\u8fd9\u6bb5\u6545\u4e8b\u5c31\u5728\u6885\u8482", "\u65af\u5927\u9646\u4e0a\u7559\u4f20\u5f00\u6765\uff0c", "5\u5927\u6700\u5f3a\u8005\u4e5f\u6210\u4e3a\u4eba", "\u4eec\u5fc3\u4e2d\u7684\u82f1\u96c4\u3002", "\u4e3b\u4eba\u516c\u9b54\u5973\u5e15\u8482\u5a1c\u4e3a", "\u4e86\u5bfb\u627e\u4f20\u8bf4\u4e2d\u7684\u5927\u9b54", "\u5bfc\u58eb\u6765\u5230\u4e86\u201c\u6885\u8482\u65af\u201d\uff0c", "\u5584\u826f\u7684\u5e15\u8482\u5a1c\u70ed\u5fc3\u7684"
    };
    public String storyLinesC[] = new String[]{
        "\u5e2e\u52a9\u5f53\u5730\u7684\u5c45\u6c11\u89e3\u51b3", "\u95ee\u9898\u3002\u800c\u8fd9\u65f6\uff0c\u5f02\u754c", "\u95e8\u51fa\u73b0\u4e86\u5947\u5f02\u7684\u73b0\u8c61\uff0c", "\u9b54\u738b\u5c06\u8981\u518d\u73b0\u4eba\u95f4\uff0c", "\u9b54\u5973\u5e15\u8482\u5a1c\u548c\u4f19\u4f34\u4eec", "\u8e0f\u4e0a\u5f81\u9014\uff0c\u4e00\u8d77\u963b\u6b62", "\u9b54\u738b\u590d\u82cf\uff0c\u53ef\u662f\uff0c\u5e15", "\u8482\u5a1c\u5979\u4eec\u8fd8\u662f\u6162\u4e86\u4e00"
    };
    /**
     * The story and help blocks continue one another, so each array holds eight lines and the text
     * of a sentence can run from one array into the next.
     */
    public String storyLinesD[] = {"\u6b65\uff0c\u9b54\u738b\u518d\u4e00\u6b21\u590d\u82cf\uff0c", "\u5e15\u8482\u5a1c\u821e\u52a8\u8d77\u9b54\u6cd5\u68d2", "\u548c\u9b54\u738b\u5927\u6218\u3002", " ", "\u4f7f\u7528\u89c4\u5219\uff1a", "\u6e38\u620f\u4e2d\u7684\u9b54\u6cd5\uff0c\u5206\u4e3a", "\u6c34\uff0c\u706b\uff0c\u96f7\uff0c\u5730\u56db\u7cfb", "\u9b54\u6cd5\uff0c\u751f\u751f\u76f8\u514b\uff0c\u5e76"};
    public String helpLinesA[] = {"\u4e14\u53d7\u5230\u5929\u6c14\u548c\u5730\u5f62\u7684", "\u5f71\u54cd\u3002\u6e38\u620f\u4e2d\u7684\u201c\u9b54", "\u5973\u5fc3\u5f97\u201d\u6709\u8be6\u7ec6\u7684\u4f7f", "\u7528\u4ecb\u7ecd\u3002", "HP\uff1a\u751f\u547d\u503c\uff1b", "MP\uff1a\u9b54\u6cd5\u503c", "EXP\uff1a\u7ecf\u9a8c\u503c", ""};
    public String controlHelpA[] = {"\u64cd\u4f5c\u8bf4\u660e\uff1a", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2\uff1a", "    \u5411\u4e0a\u79fb\u52a8", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8\uff1a", "    \u5411\u4e0b\u79fb\u52a8", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4\uff1a", "    \u5411\u5de6\u79fb\u52a8", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6\uff1a"};
    public String controlHelpB[] = {"    \u5411\u53f3\u79fb\u52a8", "\u786e\u5b9a\u952e/\u6570\u5b57\u952e5\uff1a", "    \u653e\u9b54\u6cd5", "\u6570\u5b57\u952e9/\u6570\u5b573\uff1a", "    \u5207\u6362\u9b54\u6cd5", "\u53f3\u8f6f\u952e\uff1a\u786e\u5b9a/\u9009\u62e9", "  \u6e38\u620f\u4e2d\u6682\u505c\u6e38\u620f", "  \u8fd4\u56de\u4e3b\u83dc\u5355"};
    /**
     * Only block with a single line, unlike the eight-line blocks above.
     */
    public String backMenuLines[] = {"\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de"};
public int menuIndex = 0;    public boolean introShown = false;
    public boolean repaintPending = false;
    public Image[] images;

            /**
             * Static, so one reference is shared by every screen instance.
             */
            private static WizFan_7610 midlet;
        private int[] screenSize;
    private Font font;
        public int fontSize;    public boolean loading = false;
    /**
     * A byte, so if it is incremented past 127 it wraps to -128.
     */
    public byte tick = 0;
    public int loadStep = 0;
    /**
     * This array and keyTimers both have 64 slots, the same as the bit count of the long keyHeld.
     */
    public byte[] keyCounts = new byte[64];
    /**
     * Two longs give 128 single-bit flags in total.
     */
    public long[] flags = new long[2];
    public long keyHeld = 0;
    public int[] keyTimers = new int[64];

}
