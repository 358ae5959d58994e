/*
 * Holds the field state of a game canvas: an off-screen image and its drawing context, gold,
 * dialog, pause and menu flags, cursor and grid positions, unit and effect arrays, and fixed
 * tables of music paths and text pages. Instance fields with initializers are set in the order
 * written when the screen is constructed. The static tables and the static gold value are shared
 * across all instances rather than per screen. Most arrays are only declared here and stay null
 * until assigned elsewhere.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;


/**
 * Extends the MIDP Canvas and also implements Runnable and the MMAPI PlayerListener, so one object
 * can be drawn, run on a thread, and receive player events.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {

    /**
     * MIDP's createImage(int, int) returns a mutable image, and only mutable images allow
     * getGraphics, which the next field needs.
     *
     * Everything is drawn here first and copied to the screen in `paint`; its size matches
     * `screenSize[1]` and `screenSize[2]`.
     */
    public Image backBuffer = Image.createImage(176, 204);

    /**
     * Field initializers run top to bottom, so this must stay after backBuffer; moved above it,
     * backBuffer would still be null and construction would throw a NullPointerException.
     *
     * 给后台buffer用的graphics
     */
    public Graphics bufferGraphics = backBuffer.getGraphics();
    public Graphics graphics;

    /* global flags */
    /**
     * Static, so the value belongs to the class and not to one screen; it starts at 200 when the
     * class loads and is not reset by constructing another GameScreen.
     *
     * Static, so every instance shares it; it starts at 200 and its bar in drawInfoPanel is scaled
     * against 999.
     * Shared by every GameScreen instance because it is static; starts at 200.
     * Static, so every instance shares it; each change is also written to `WizFan_7610.gameCanvas`
     * and saved there.
     */
    public static int gold = 200;  // 金钱
    public boolean dialogOpen = false;  // 对话框是否打开

    /**
     * Counts how deep the player is in nested menu panels; `showChoiceMenu`, `chooseBagItem` and
     * `showMessage` raise, lower or reset it.
     */
    public int menuDepth = 0;
    public boolean paused = false;  // 是否暂停
    public boolean itemPicked = false;

    /**
     * Starts at -1, which lies outside every valid array index.
     *
     * -1 means nothing is selected.
     */
    public int selectedIndex = -1;  // 选中索引
    public boolean busy = false;  // 是否忙碌
    public int topLineCount = 0;
    private int menuCursor;
    private boolean inBattle;
    private int[] battleStats;

    /**
     * When false, playOnChannel still records and loads the track but does not start it, so
     * toggleMusic can start it later.
     */
    private boolean musicOn;  // 音乐是否开启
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

    /* scene data */
    /**
     * This static table and the five after it have no initializer, so they stay null until
     * assigned and are then shared by every instance.
     *
     * Indexed by tile kind; a value of 1 makes setTileKind mark a tile seen when it is given that
     * kind.
     */
    public static int[] visibleKinds;
    public static int[][][] reachShapes;

    /**
     * planAction applies moveDeltas[k] and then calls tryStep with direction k, so row k is
     * expected to hold the delta for direction k (0 down, 1 left, 2 right, 3 up, as in tryStep).
     */
    public static int[][] moveDeltas;
    public static int[][] mapMarkerPositions;
    public static int[] bounceOffsets;
    public static int[][] animTable2;
    public boolean actionPending;
    public Random random;

    /* scene state */
    public boolean fullRedraw;
    public boolean halfSizeSprites;
    public int cellWidth;
    public int lineHeight;
    public int animTick;
    public int turnCount;
    public int flashColorIndex;
    public int flashTimer;
    public int borderSize;
    public int statusWaitTicks;
    public int titleChoice;
    public int dialogCount;
    public int gridStep;

    /**
     * Dialog stack storage; pushDialog writes to at most index 14, so the array needs at least 15
     * entries.
     *
     * Panel stack: entries 0 to dialogCount - 1 are live, and the last one gets input and is always
     * redrawn.
     */
    public Effect[] effects;

    /**
    * Set to dialogCount after each drawPanels pass, so later passes skip panels below it unless
    * fullRedraw is set.
    */
    public int drawnPanelCount;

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
     * Room coordinates of the view; a room's first world tile is roomCol * 9, so roomCol 2
     * starts at column 18.
     *
     * Page coordinates of the view; setMarker and getMarker put their window origin at roomCol *
     * 9 - 1 and roomRow * 9 - 1.
     */
    public int roomCol;
    public int roomRow;

    /**
    * Taken from header byte 4 of the map; loadLevel then asks for sprite 15 + tilesetIndex.
    */
    public int tilesetIndex;
    // per tile: low byte = type, bits 8..14 = kind, bit 15 = seen
    public short[] levelData;

    /**
     * Runs parallel to boardCells, one flag per window cell; the board helpers set a flag only
     * where they write a cell.
     *
     * 121 flags for an 11x11 window around the current page.
     */
    public boolean[] cellDirty;
    public byte byteBuffer[];

    /**
     * Holds how many entries of drawOrder sortVisibleUnits filled this frame; drawBoard reads
     * drawOrder only up to this count.
     */
    public int visibleUnitCount;

    /**
     * Fixed at 30 slots, so sortVisibleUnits assumes at most 30 units qualify in one frame.
     */
    public int[] drawOrder;
    public int unitCount;
    public int summonCount;

    /**
     * Index 0 is treated as the player throughout: isInPlayerRoom, canStep and the stat getters
     * all compare against units[0] or type 0.
     */
    public Unit[] units;

    /**
     * Phase of runBattleStep. Values 0, 1, 2, 4, 5, 6, 7 and 8 have handlers, and any other value
     * ends the loop without a step.
     */
    public int battleState;

    /**
     * Tick counter within the current phase, reset to 0 on every phase change. applyUnitAction
     * reads it to stage walking (4 ticks) and attack animations (12 ticks).
     */
    public int phaseTick;

    /**
     * Unit whose hit or death is being resolved. It is -1 when findHitUnit finds no unit that was
     * hit.
     */
    public int hitUnit;

    /**
     * Picks the follow-up phase once attacks finish. With 0, play goes on to the walk phase 7;
     * with 1, it goes to the end-of-turn phase 8, or to phase 5 while attacks are still pending.
     */
    public int walkFirst;
    public int aimMode;

    /**
     * countBagItems() value stored at the end of each turn. In phase 0, a lower current count
     * makes unit 0 skip its plan.
     */
    public int lastBagItemCount;

    /**
     * Set when unit 0 finishes a walk that tryStepTrigger accepts, and consumed at the end of phase
     * 7 to switch to phase 2.
     */
    public boolean walkAccepted;
    public boolean battleActive;
    public int targetTileKind;
    public int targetCol;
    public int targetRow;
    public boolean statusShown;
    public boolean goldBadgeShown;
    public boolean helpRequested;
    public int waitTimer;

    /* state */
    /**
     * state and entryPoints each come with their own count field (stateSize, entryCount), so the
     * used length can be smaller than the array length.
     *
     * Shared game values indexed by fixed slots, for example 19 for player max HP, 23 to 26 for
     * per-kind attack, 27 to 30 for per-kind defense, 32 for the resource planAction spends, and
     * 35 for the player's kind.
     * Shared values read by fixed index: 19/20 are the maxima and 31/32 the current values in the
     * HUD bars, 21 the level, 22 the points tryLevelUp spends, 33 unit 0's status (0, 1 or 2), 45
     * a value from 0 to 3 redrawn every 30 turns, and 46 its turn counter.
     * Interpreter registers: [0] program counter, [1] current entry index into entryPoints, [2] flag
     * tested by opcode 2, [3] selects reloading the counter in runScript, [4] return ring index,
     * [5..14] ten return addresses; slots from 15 on are the ones saved and loaded.
     * Register file shared with the script: [0] program counter, [3] multi-frame flag, [15]-[17]
     * results, [40] screen mode, [42] map-cursor result, [43] and [44] panel selectors, [45] and
     * [46] a mode and its counter, [47]-[52] six slots.
     * Script registers: `[0]` program counter, `[3]` panel-shown latch, `[15]` last result,
     * `[47..52]` item slots.
     * Index 31 holds hp and 35 the kind, both restored into units[0]. Index 41 holds the loaded map
     * id, or -1 after releaseImages. Indices 47 to 52 are six inventory slots where 0 means empty.
     */
    public int[] state;
    public int stateSize;

    /**
     * Code offsets of script entry points; opReturn assumes they ascend to find the entry that
     * holds an address.
     */
    public int[] entryPoints;
    public int entryCount;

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

    /**
	 * Step counter for the four-frame walk animation of the movement opcodes; reset to 0 when a
	 * step begins.
	 */
    public int stepFrame;
    public int itemRowCount;
    public int[] itemNameIds;
    public int[] itemInfoIds;

    /**
    * Item price table; sell prices shown are one fifth of it, using integer division.
    */
    public int[] itemPrices;
    public int unitTypeCount;

    /**
     * Flat table of 13 ints per unit type: offset 1 max HP, 2 attack, 3 defense, 4 kind, 5 EXP
     * reward, 6 scaling percent, 7 sprite frame count and 8 behaviour type.
     *
     * Holds 31 unit types of 13 ints each, so stat k of type t is at t * 13 + k.
     */
    public int[] unitTypeStats;

    /**
    * mapIds and mapLevels are parallel arrays with mapCount live entries, searched
    * linearly by findMapLevel.
    */
    public int mapCount;
    public int[] mapIds;
    public int[] mapFloors;
    public int[] mapLevels;
    public int[] mapNameIds;
    public Image logoImage;
    public Image splashImage;
    public int loadPercent;  // 加载进度（百分比）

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

    /* dialog content */
    public String backMenuLines[] = {"\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de"};
    public int helpPage = 0;
    public boolean titleShown = false;
    public boolean infoScreenOpen = false;

    /* images */

    /**
     * Index 0 is the HUD sheet, 23 the attack effect, 24 unit 0's sprites, and 24 + type the
     * sprites of other unit types.
     */
    //一些可能用得上的游戏变量：

    /**
    * Slot 0 holds the scroll-arrow sheet; slots 15 to 20 and 24 to 54 are dropped on each level
    * load.
    */
    public Image[] images;

    /**
             * Static, so one reference is shared by every screen instance.
             */
    private static WizFan_7610 midlet;

    /**
     * Index 0 holds a mode value that updateScene sets to 4 for a while and then restores; indexes
     * 1 and 2 are the screen width and height in pixels, so halving them gives logical units.
     *
     * Index 1 and 2 hold the screen width and height used for centring and for resetting the clip;
     * 3 and 4 hold offsets from 240.
     *
     * Element 0 is a display mode that loadLevel sets to 4 while drawing progress and then
     * restores; elements 1 and 2 are halved to place confirm dialogs.
     */
    private int[] screenSize;
    private Font font;
    public int loadStage;
    public boolean loading = false;

    /**
     * A byte, so if it is incremented past 127 it wraps to -128.
     *
     * A byte is enough because stage 1 only waits until it passes 10 and each stage resets it.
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
    // [0] = keys held in the previous frame, [1] = keys held now

    /**
     * Two 64-bit input masks; planAction tests bits of keyStates[1], and tryMove requires a bit to
     * be set in both keyStates[0] and keyStates[1].
     */
    public long[] keyStates = new long[2];
    public long keyHeld = 0;
    public int[] keyTimers = new int[64];

    /**
     * Number of MusicChannel slots; initPlayers sets it to 1, so channels and channelTracks both
     * have exactly that length.
     */
    private int channelCount;

    /**
     * Set true by a mode-2 play and false by a mode-1 play or stopAllPlayers; resumeMusic restarts
     * channel 0 only while it is true.
     */
    private boolean looping;

    /**
     * Last track requested per channel, -1 until something is played there; resumeMusic replays
     * channelTracks[0].
     */
    private int[] channelTracks;
    private MusicChannel[] channels;

    /**
     * The 121 cells of the 11 by 11 window, indexed row * 11 + column; clearBoard uses 8 as the
     * cleared value.
     */
    public byte[] boardCells;
    public int savedDialogCount;

    /**
     * Fills the static tables from what their readers expect. visibleKinds is indexed by tile kind:
     * traps (4 to 7) and plain floor (39) stay hidden until stepped on. reachShapes holds the reach
     * shapes as (x, y) offsets for a unit facing down: 0 to 11 are kind * 3 + strength bracket,
     * 12 to 20 the random ones. mapMarkerPositions holds the world-map marker of places 0 to 5, and
     * bounceOffsets the rise of a damage number for hitTimer 8 down to 1.
     */
    static {
        visibleKinds = new int[40];
        for (int i = 0; i < 39; i++) {
            visibleKinds[i] = i >= 4 && i <= 7 ? 0 : 1;
        }
        moveDeltas = new int[][]{{0, 1}, {-1, 0}, {1, 0}, {0, -1}};
        reachShapes = new int[][][]{
            {{0, 1}}, {{0, 1}, {0, 2}}, {{0, 1}, {0, 2}, {0, 3}},
            {{0, 1}}, {{0, 1}, {-1, 1}, {1, 1}}, {{0, 1}, {-1, 1}, {1, 1}, {0, 2}},
            {{0, 2}}, {{0, 2}, {-1, 2}, {1, 2}}, {{0, 2}, {-1, 2}, {1, 2}, {0, 1}, {0, 3}},
            {{0, 1}}, {{0, 1}, {-1, 0}, {1, 0}}, {{0, 1}, {-1, 0}, {1, 0}, {-1, 1}, {1, 1}},
            {{0, 1}}, {{0, 1}, {0, 2}}, {{-1, 1}, {1, 1}}, {{0, 1}, {-1, 1}, {1, 1}}, {{-1, 0}, {1, 0}},
            {{0, 2}}, {{0, 1}, {0, 2}, {0, 3}}, {{-1, 1}, {0, 1}, {1, 1}, {0, 2}}, {{-1, 0}, {1, 0}, {0, 1}}
        };
        mapMarkerPositions = new int[][]{{40, 40}, {96, 32}, {148, 56}, {44, 112}, {104, 96}, {148, 136}};
        bounceOffsets = new int[]{0, 0, 2, 4, 6, 8, 7, 5, 3};
    }

/*
 * Runs a game's frame loop on a canvas. Key states in keyStates drive updateState, which branches
 * on a screen mode in screenSize[0] and a game phase in state[40]; renderFrame then draws the
 * matching screen. Music goes through an array of MusicChannel slots: playSound picks a slot by
 * mode, playOnChannel reloads and starts a MIDI resource there, and musicOn and looping let
 * toggleMusic restart the looping track. initGame must run before any update or draw, because it
 * sizes the shared arrays and relies on loadResources to assign state before state[0] is written.
 */

    /**
     * One MIDI player slot.
     */
    final class MusicChannel
    {
        /**
         * Null until load succeeds; every caller checks for null before calling close, stop or
         * isStarted, which dereference it directly.
         */
        public Player player;

        /**
         * Builds a fresh MIDI player from the resource named by musicFiles[track]. On an I/O or
         * media failure the field has already been cleared, so player stays null and later checks
         * treat the slot as empty.
         */
        public final void load(int track)
        {
            try
            {
                // playOnChannel closes the previous player before calling load, so only the
                // reference is dropped here.
                if (player != null)
                {
                    player = null;
                }

                player = Manager.createPlayer(getClass().getResourceAsStream(musicFiles[track]), "audio/midi");
            }
            catch (IOException e)
            {
            }
            catch (MediaException e)
            {
            }
        }

        /**
         * Skips players already in the CLOSED state; callers must ensure player is non-null.
         */
        public final void close()
        {
            if (player.getState() != Player.CLOSED)
            {
                player.close();
            }
        }

        /**
         * A loop argument of 0 sets an endless loop count of -1; any other value leaves the
         * player's default count, so the track plays once.
         */
        public final void start(int playOnce)
        {
            try
            {
                if (playOnce == 0)
                {
                    player.setLoopCount(-1);
                }

                // realize and prefetch run in this order before start, and a 20 ms pause separates
                // prefetch from start; media errors anywhere in the sequence are swallowed, so the
                // track may just stay silent.
                player.realize();
                player.prefetch();
                GameScreen.sleepMillis(20);
                player.start();
            }
            catch (MediaException e)
            {
                e.toString();
            }
        }

        /**
         * Stopping then deallocating releases the prefetched resources; playOnChannel always
         * reloads the player afterwards rather than restarting it.
         */
        public final void stop()
        {
            try
            {
                player.stop();
                player.deallocate();
            }
            catch (MediaException e)
            {
            }
        }

        /**
         * Only the STARTED state counts as playing; a prefetched, stopped or closed player reports
         * false.
         */
        public final boolean isStarted()
        {
            if (player.getState() == Player.STARTED)
            {
                return true;
            }

            return false;
        }
    }

    /**
     * Plain data record with no behaviour; initGame fills effects with 15 of these.
     */
    final class Effect
    {
        public int type;
        public String[] lines;
        public int[] values;
        public int x;
        public int y;
        public int width;
        public int height;
        public int timer;
        public int frame;
        public int color;
        public int speed;
        public int delay;
        public boolean visible;
        public boolean active;
        public int selection;
        public int scrollTop;
        public int visibleLines;
        public int columns;
        public int[] lineStarts;
        public int lineCount;
        public boolean fitWidth;
        public boolean fitHeight;
    }

    /**
     * Interruptions are ignored, so the pause may end early without any signal to the caller.
     */
    public static void sleepMillis(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Player events are accepted and ignored; nothing reacts to end-of-media.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
    }

    /**
     * Must run before any play call, since every channel method indexes channels and
     * channelTracks; initGame calls it and swallows any Throwable.
     */
    private final void initPlayers() throws Throwable
    {
        musicOn = true;
        channelCount = 1;
        channels = new MusicChannel[channelCount];

        for (int channel = 0; channel < channelCount; channel++)
        {
            channels[channel] = new MusicChannel();
        }

        channelTracks = new int[channelCount];

        for (int channel = 0; channel < channelCount; channel++)
        {
            channelTracks[channel] = -1;
        }
    }

    /**
     * Mode 0 stops everything, 1 plays once and 2 loops on channel 0,
     * 3 plays once on a free effect channel.
     */
    private final void playSound(int track, int mode)
    {
        // Stays -1 for mode 0 and for any unknown mode, so nothing plays. For example,
        // playSound(4, 2) picks channel 0 and playOnChannel(4, 2, 0) marks the music as looping.
        int channel = -1;

        if (mode == 0)
        {
            stopAllPlayers();
        }
        else if (mode == 3)
        {
            channel = findFreeChannel();
        }
        else if (mode == 1 || mode == 2)
        {
            channel = 0;
        }

        if (channel != -1)
        {
            playOnChannel(track, mode, channel);
        }
    }

    /**
     * Unlike stopAllChannels, this clears looping, so a later toggleMusic or resumeMusic will not
     * restart the track.
     */
    private final void stopAllPlayers()
    {
        for (int channel = 0; channel < channelCount; channel++)
        {
            stopChannel(channel);
        }

        looping = false;
    }

    /**
     * Turning music off stops every channel but keeps looping and channelTracks, so turning it on
     * again restarts the looping track through resumeMusic.
     */
    private final void toggleMusic()
    {
        if (musicOn)
        {
            musicOn = false;

            for (int channel = 0; channel < channelCount; channel++)
            {
                stopChannel(channel);
            }

            return;
        }

        musicOn = true;
        resumeMusic();
    }

    /**
     * Restarts channel 0 only when a loop was requested and the slot is empty or not actually
     * started; a one-shot track is never replayed.
     */
    private final void resumeMusic()
    {
        if (looping && (channels[0].player == null || !isPlaying(0)))
        {
            playOnChannel(channelTracks[0], 2, 0);
        }
    }

    /**
     * Same as stopAllPlayers but leaves looping untouched, so the loop can still be resumed.
     */
    private final void stopAllChannels()
    {
        for (int channel = 0; channel < channelCount; channel++)
        {
            stopChannel(channel);
        }
    }

    /**
     * Reports -1 when no player is loaded, even if a track number was recorded in channelTracks.
     */
    private final int currentTrack()
    {
        if (channels[0].player == null)
        {
            return -1;
        }

        return channelTracks[0];
    }

    // First idle channel after the music channel, or 1 when all are busy
    private final int findFreeChannel()
    {
        int channel;

        // The loop stops at the first slot whose player is null or not started. For example, with
        // three channels, channel 1 playing and channel 2 idle, the result is 2.
        for (channel = 1; channel < channelCount && (channels[channel].player != null && isPlaying(channel)); channel++)
        {
        }

        if (channel == channelCount)
        {
            channel = 1;
        }

        return channel;
    }

    /**
     * The track and the looping flag are recorded before loading, so resumeMusic can use them even
     * while musicOn is false.
     */
    private final void playOnChannel(int track, int mode, int channel)
    {
        channelTracks[channel] = track;

        if (mode == 2)
        {
            looping = true;
        }
        else if (mode == 1)
        {
            looping = false;
        }

        try
        {
            // The old player is stopped and closed before load replaces the reference; any
            // Throwable from these steps is swallowed.
            stopChannel(channel);

            if (channels[channel].player != null)
            {
                channels[channel].close();
            }

            channels[channel].load(track);

            if (!musicOn)
            {
                return;
            }

            // Modes 1 and 3 call start(1) to play once; mode 2 calls start(0) to loop forever.
            if (mode == 1 || mode == 3)
            {
                channels[channel].start(1);
                return;
            }

            if (mode == 2)
            {
                channels[channel].start(0);
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Empty slots are skipped, and any failure while stopping is ignored.
     */
    private final void stopChannel(int channel)
    {
        try
        {
            if (channels[channel].player != null)
            {
                channels[channel].stop();
            }
        }
        catch (Throwable t)
        {
        }
    }

    private final boolean isPlaying(int channel)
    {
        return channels[channel].isStarted();
    }

    /**
     * Integer.MIN_VALUE is returned unchanged, because negating it overflows back to itself.
     */
    private static int abs(int value)
    {
        if (value < 0)
        {
            return -value;
        }

        return value;
    }

    /**
     * The max bound is tested first. For example, clip(12, 0, 10) gives 10 and clip(-3, 0, 10)
     * gives 0.
     */
    private static int clip(int value, int min, int max)
    {
        if (value > max)
        {
            return max;
        }

        if (value < min)
        {
            return min;
        }

        return value;
    }

    // The key checks below test keys held now but not in the previous frame
    private boolean isConfirmPressed()
    {
        // ~keyStates[0] & keyStates[1] keeps only the keys held now but not last frame; a hit in
        // either mask counts.
        return (((~keyStates[0] & keyStates[1]) & 1L << FIRE) != 0L || ((~keyStates[0] & keyStates[1]) & 1L << KEY_NUM5) != 0L);
    }

    /**
     * Uses a single mask, so only one key triggers it; a held key reports false after its first
     * frame.
     */
    private boolean isRightSoftPressed()
    {
        if (((~keyStates[0] & keyStates[1]) & 1L << 60) == 0L)
        {
            return false;
        }

        return true;
    }

    private boolean isLeftSoftPressed()
    {
        if (((~keyStates[0] & keyStates[1]) & 1L << 61) == 0L)
        {
            return false;
        }

        return true;
    }

    private boolean isSwitchKeyPressed()
    {
        return (((~keyStates[0] & keyStates[1]) & 1L << KEY_NUM3) != 0L || ((~keyStates[0] & keyStates[1]) & 1L << KEY_NUM9) != 0L);
    }

    private boolean isUpKeyPressed()
    {
        return (((~keyStates[0] & keyStates[1]) & 1L << UP) != 0L || ((~keyStates[0] & keyStates[1]) & 1L << KEY_NUM2) != 0L);
    }

    private boolean isDownKeyPressed()
    {
        return (((~keyStates[0] & keyStates[1]) & 1L << DOWN) != 0L || ((~keyStates[0] & keyStates[1]) & 1L << KEY_NUM8) != 0L);
    }

    private boolean isLeftKeyPressed()
    {
        return (((~keyStates[0] & keyStates[1]) & 1L << LEFT) != 0L || ((~keyStates[0] & keyStates[1]) & 1L << KEY_NUM4) != 0L);
    }

    private boolean isRightKeyPressed()
    {
        return (((~keyStates[0] & keyStates[1]) & 1L << RIGHT) != 0L || ((~keyStates[0] & keyStates[1]) & 1L << KEY_NUM6) != 0L);
    }

    /**
     * Requires an exact match with twice cellWidth. For example, a wide glyph 11 pixels wide gives
     * cellWidth 12, so only characters 24 pixels wide pass.
     */
    private boolean isDoubleWidthChar(char c)
    {
        if (font.charWidth(c) == cellWidth * 2)
        {
            return true;
        }

        return false;
    }

    /**
     * Loads lazily, passing the same index as both arguments of loadImage; later calls find the
     * slot filled and do nothing.
     */
    private void ensureSprite(int index)
    {
        if (images[index] == null)
        {
            loadImage(index, index);
        }
    }

    /**
     * Takes coordinates in half units and doubles them. Anchored at HCENTER|TOP, shifting up by
     * half the font height centres the text vertically. For example, (44, 80) centres on x 88
     * and y 160.
     */
    private void drawCenteredText(Graphics graphics, String text, int centerX, int y)
    {
        graphics.drawString(text, centerX * 2, y * 2 - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
    }

    private void initGame()
    {
        // Offsets that centre a 240-wide and 264-high play area. For example, a 240x320 screen
        // gives 0 and (320-264)/2+24 = 52.
        screenSize[3] = (screenSize[1] - 240) / 2;
        screenSize[4] = (screenSize[2] - 264) / 2 + 12 + 12;

        try
        {
            initPlayers();
        }
        catch (Throwable t)
        {
        }

        random = new Random();

        // Slot 1 acts as a marker. Whenever it does not hold 5, slots 6 and 4 are reset to 0 and 5
        // is written, so the reset runs until a store keeps the marker.
        if (loadInt(1) != 5)
        {
            saveInt(1, 5);
            saveInt(6, 0);
            saveInt(4, 0);
        }

        halfSizeSprites = true;

        // cellWidth is one pixel wider than a wide glyph. lineHeight halves the font height plus
        // one and rounds down, matching the doubled drawing coordinates; a font height of 17 gives
        // 9.
        cellWidth = font.charWidth('阿') + 1;
        lineHeight = (font.getHeight() + 1) / 2;

        getWidth();
        getHeight();

        animTick = 0;
        turnCount = 0;
        borderSize = 0;
        dialogCount = 0;

        effects = new Effect[15];

        for (int i = 0; i < 15; i++)
        {
            effects[i] = new Effect();
        }

        itemRowCount = 0;
        drawnPanelCount = 0;
        tilesetIndex = 0;
        mapWidth = 0;
        mapHeight = 0;

        // A 92 by 92 grid stored row after row, 8464 entries.
        levelData = new short[92 * 92];
        cellDirty = new boolean[121];
        drawOrder = new int[30];
        boardCells = new byte[121];
        units = null;
        waitTimer = 0;

        state = null;
        entryPoints = null;
        code = null;

        callDepth = 0;
        callStack = new int[20];

        // loadResources must assign state, because it is still null here and the next lines write
        // into it.
        loadResources();

        state[0] = 0;
        state[3] = 0;

        battleState = 0;
        hitUnit = -1;
        phaseTick = 0;
        statusShown = false;
        helpRequested = false;
        goldBadgeShown = false;
        stepFrame = 0;
        itemNameIds = new int[10];
        itemInfoIds = new int[10];
        itemPrices = new int[10];
        shopItems = new int[10];
        unitTypeCount = 0;
        unitTypeStats = new int[403];
        mapCount = 0;
        mapIds = new int[30];
        mapFloors = new int[30];
        mapLevels = new int[30];
        mapNameIds = new int[30];
        // Mode 0 is the normal game mode that updateState and renderFrame fall through to.
        screenSize[0] = 0;
    }

    private void updateState()
    {
        // Mode 5 lasts a single update; renderFrame draws the loading text for it meanwhile.
        if (screenSize[0] == 5)
        {
            screenSize[0] = 0;

            return;
        }

        // Mode 10 quits as soon as any key is held, stopping music first.
        if (screenSize[0] == 10)
        {
            if (keyStates[1] != 0L)
            {
                stopAllPlayers();

                midlet.exitApp();
            }

            return;
        }

        // Mode 6 waits for any held key, then moves to mode 5 if slot 6 holds 0 and to mode 0
        // otherwise.
        if (screenSize[0] == 6)
        {
            if (keyStates[1] == 0L)
            {
                return;
            }

            if (loadInt(6) == 0)
            {
                screenSize[0] = 5;
            }
            else
            {
                screenSize[0] = 0;
            }

            return;
        }

        if (screenSize[0] == 7)
        {
            // Quits when the key tested by isLeftSoftPressed is newly pressed, unless the key tested
            // by isRightSoftPressed was released in the same frame.
            if (((keyStates[0] & ~keyStates[1]) & 1L << 60) == 0L && ((~keyStates[0] & keyStates[1]) & 1L << 61) != 0L)
            {
                stopAllPlayers();

                midlet.exitApp();
            }

            return;
        }

        if (screenSize[0] == 8)
        {
            // Mode 8 quits on a new press of the key tested by isRightSoftPressed.
            if (((~keyStates[0] & keyStates[1]) & 1L << 60) == 0L)
            {
                return;
            }

            stopAllPlayers();

            midlet.exitApp();
            return;
        }

        // Reset every game-mode update before the phase logic runs; animTick counts these updates.
        actionPending = false;
        state[56] = 0;

        animTick++;

        // While flashTimer is positive, each update sets fullRedraw, forcing a full redraw until it
        // reaches 0.
        if (flashTimer > 0)
        {
            flashTimer--;

            fullRedraw = true;
        }

        if (state[40] == 1)
        {
            if (isLeftKeyPressed())
            {
                // Adding 7 before taking the remainder keeps the index non-negative, so moving
                // back from 0 wraps to 6, and 6 forward wraps to 0.
                titleChoice = (titleChoice - 1 + 7) % 7;
            }
            else
            {
                if (isRightKeyPressed())
                {
                    titleChoice = (titleChoice + 1) % 7;
                }
            }
        }
        else
        {
            if (state[40] == 3)
            {
                // Every unit is refreshed before runBattleStep, so the battle step sees up-to-date
                // targets.
                for (int unitIndex = 0; unitIndex < unitCount; unitIndex++)
                {
                    markUnitTiles(unitIndex);
                }

                runBattleStep();
            }
        }

        // Runs every game-mode update, whatever the phase.
        runScript();
    }

    private void renderFrame(Graphics graphics)
    {
        // screenSize[9] equal to 1 forces a full redraw on every frame.
        if (screenSize[9] == 1)
        {
            fullRedraw = true;
        }

        if (screenSize[0] == 4)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(43775);
            graphics.drawString("数据读取中…", screenSize[1] / 2, screenSize[2] / 2 - 25 - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(new StringBuffer().append(loadPercent).append("%").toString(), screenSize[1] / 2, screenSize[2] / 2 + 20 - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            // Progress bar width is loadPercent*153/100, so 50 percent gives 76 pixels inside the
            // 157-wide frame drawn below.
            graphics.fillRect(10, 105 + (screenSize[2] - 208) / 2, loadPercent * 153 / 100, 3);
            graphics.setColor(16777215);
            graphics.drawRect(8, 101 + (screenSize[2] - 208) / 2, 157, 10);

            return;
        }

        if (screenSize[0] == 5)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(43775);
            graphics.drawString("数据读取中…", screenSize[1] / 2, screenSize[2] / 2 - 25 - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);

            return;
        }

        if (screenSize[0] == 10)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(16776960);
            drawCenteredText(graphics, "<通信错误->", 44, 37);
            graphics.setColor(16777215);
            drawCenteredText(graphics, "通信环境", 44, 51);
            drawCenteredText(graphics, "确认!", 44, 65);

            return;
        }

        if (screenSize[0] == 11)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(16776960);
            drawCenteredText(graphics, "<数据读取错误->", 44, 37);
            graphics.setColor(16777215);
            drawCenteredText(graphics, "请重新启动!", 44, 51);

            return;
        }

        if (screenSize[0] == 6)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(16777215);
            drawCenteredText(graphics, "这个EZ程序(Java[TM])", 44, 37);
            drawCenteredText(graphics, new StringBuffer("可以 ").append(daysLeft()).append("日内").toString(), 44, 51);
            drawCenteredText(graphics, "使用", 44, 65);

            return;
        }

        if (screenSize[0] == 7)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(16777215);
            drawCenteredText(graphics, "  V应用程序(Java[TM])  ", 44, 23);
            drawCenteredText(graphics, "  <最强魔女传说>  ", 44, 37);
            drawCenteredText(graphics, "的使用期限完了.", 44, 51);
            drawCenteredText(graphics, "可以从", 44, 65);
            drawCenteredText(graphics, "<示例下载站>", 44, 79);
            drawCenteredText(graphics, "再下载吗?", 44, 93);

            return;
        }

        if (screenSize[0] == 8)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(16777215);
            drawCenteredText(graphics, "不能启动", 44, 51);
            drawCenteredText(graphics, "浏览器.", 44, 65);

            return;
        }

        if (screenSize[0] == 9)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(43775);
            graphics.drawString("数据读取中…", screenSize[1] / 2, screenSize[2] / 2 - 25 - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);

            return;
        }

        // fullRedraw clears the whole screen first; otherwise only the parts each phase redraws
        // change.
        if (fullRedraw)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
        }

        if (state[40] == 0)
        {
            if (fullRedraw && state[0] > 0)
            {
                graphics.setColor(0);

                if (!statusShown)
                {
                    drawScenePanel(graphics);
                }
            }
        }
        else
        {
            if (state[40] == 10)
            {
                drawCredits(graphics);
            }
            else
            {
                if (state[40] == 11)
                {
                    drawHelpPages(graphics);
                }
                else
                {
                    if (state[40] == 1)
                    {
                        drawClipped(graphics, images[7], 0, 0, screenSize[1], screenSize[2], 0, 0);
                        drawClipped(graphics, images[0], 16, 151, 8, 15, 124, 160);
                        drawClipped(graphics, images[0], 152, 151, 8, 15, 132, 160);
                        graphics.setColor(0);

                        // Label of the title menu item chosen by titleChoice (0 to 6). While item 0
                        // is shown, state[31] is set to 50 on each frame.
                        if (titleChoice == 0)
                        {
                            state[31] = 50;

                            drawCenteredText(graphics, "开始游戏", 44, 80);
                        }
                        else if (titleChoice == 1)
                        {
                            drawCenteredText(graphics, "继续", 44, 80);
                        }
                        else if (titleChoice == 2)
                        {
                            drawMusicOption(graphics, musicOn);
                        }
                        else if (titleChoice == 3)
                        {
                            drawCenteredText(graphics, "游戏帮助", 44, 80);
                        }
                        else if (titleChoice == 4)
                        {
                            drawCenteredText(graphics, "关于游戏", 44, 80);
                        }
                        else if (titleChoice == 5)
                        {
                            drawCenteredText(graphics, "退出游戏", 44, 80);
                        }
                        else if (titleChoice == 6)
                        {
                            drawCenteredText(graphics, "下载专区", 44, 80);
                        }
                    }
                    else
                    {
                        if (state[40] == 2)
                        {
                            if (fullRedraw && !statusShown)
                            {
                                drawScenePanel(graphics);
                                drawHud(graphics);
                            }
                        }
                        else
                        {
                            if (state[40] == 4)
                            {
                                drawWorldMap(graphics);
                                drawHud(graphics);
                            }
                            else
                            {
                                if (state[40] == 3)
                                {
                                    if (!statusShown)
                                    {
                                        if (fullRedraw || dialogCount == 0)
                                        {
                                            drawBoard(graphics);
                                            drawScenePanel(graphics);
                                        }

                                        drawHud(graphics);
                                    }
                                    else
                                    {
                                        drawInfoPanel(graphics);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // These overlays are drawn after the phase content, so they sit on top; drawPanels is
        // skipped while statusShown.
        drawGoldBadge(graphics);

        if (!statusShown)
        {
            drawPanels(graphics);
        }

        drawFlash(graphics);
        drawBorders(graphics);

        // Cleared after drawing, so the next frame only repaints fully if an update sets fullRedraw
        // again.
        fullRedraw = false;
    }

    private void drawMusicOption(Graphics graphics, boolean on)
    {
        if (!on)
        {
            drawCenteredText(graphics, "音乐 : 关", 44, 80);
        }
        else
        {
            drawCenteredText(graphics, "音乐 : 开", 44, 80);
        }
    }

    /**
     * Draws four nested 2-pixel frames at insets 0, 2, 4 and 6, with the outermost and innermost
     * in the same colour, then fills the area inside inset 8.
     */
    private void drawBorder(Graphics graphics)
    {
        graphics.setColor(10432275);

        graphics.fillRect(0, 0, screenSize[1], 2);
        graphics.fillRect(0, screenSize[2] - 2, screenSize[1], 2);

        graphics.fillRect(0, 0, 2, screenSize[2]);
        graphics.fillRect(screenSize[1] - 2, 0, 2, screenSize[2]);

        graphics.setColor(15116915);

        graphics.fillRect(2, 2, screenSize[1] - 4, 2);
        graphics.fillRect(2, screenSize[2] - 4, screenSize[1] - 4, 2);

        graphics.fillRect(2, 2, 2, screenSize[2] - 4);
        graphics.fillRect(screenSize[1] - 4, 2, 2, screenSize[2] - 4);

        graphics.setColor(16641212);

        graphics.fillRect(4, 4, screenSize[1] - 8, 2);
        graphics.fillRect(4, screenSize[2] - 6, screenSize[1] - 8, 2);

        graphics.fillRect(4, 4, 2, screenSize[2] - 8);
        graphics.fillRect(screenSize[1] - 6, 4, 2, screenSize[2] - 8);

        graphics.setColor(10432275);

        graphics.fillRect(6, 6, screenSize[1] - 12, 2);
        graphics.fillRect(6, screenSize[2] - 8, screenSize[1] - 12, 2);

        graphics.fillRect(6, 6, 2, screenSize[2] - 12);
        graphics.fillRect(screenSize[1] - 8, 6, 2, screenSize[2] - 12);

        graphics.setColor(16703900);
        graphics.fillRect(8, 8, screenSize[1] - 16, screenSize[2] - 16);
    }

    private void drawCredits(Graphics graphics)
    {
        drawBorder(graphics);

        graphics.setColor(0);

        // Replaces the shared font with a small, plain, monospace font; drawCenteredText and
        // isDoubleWidthChar use this font afterwards.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        graphics.setFont(font);

        for (int lineIndex = 0; lineIndex < creditLines.length; lineIndex++)
        {
            // Lines start 19 pixels apart from y 20 at x 15, anchored at TOP|LEFT.
            graphics.drawString(creditLines[lineIndex], 15, 20 + 19 * lineIndex, Graphics.TOP | Graphics.LEFT);
        }
    }

/*
 * Draws a game canvas and loads its scene resources; the code works in logical units that are
 * doubled into screen pixels. setState records the scene in state[40] and calls updateScene, which
 * loads and drops entries of images and draws progress frames through flushScreen. The draw helpers
 * (drawHelpPages, drawFrame, drawScenePanel, drawNumber, drawFlash, drawBorders) read images,
 * screenSize and state. Dialogs are a stack of Effect entries counted by dialogCount: pushDialog
 * adds one, setDialog wraps its text into lines, and refreshDialogText rebuilds and extends that
 * text.
 */

	private void drawHelpPages(Graphics graphics) {
		drawBorder(graphics);
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		// 按键处理
		if (isRightKeyPressed() || isDownKeyPressed()) {
		    helpPage++;
		}
		if (isLeftKeyPressed() || isUpKeyPressed()) {
		    helpPage--;
		}
		// 限制索引范围
		if (helpPage < 0) helpPage = 0;
		if (helpPage > 8) helpPage = 8;  // 对应9段文本（0-8）
		// 根据索引显示对应文本段落
		if (helpPage == 0) {
		    graphics.setColor(0xFF0000); // 红色
		    graphics.drawString(introLines[0], 15, 20, Graphics.TOP | Graphics.LEFT);
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 1; i < introLines.length; i++) {
		        graphics.drawString(introLines[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		} else if (helpPage == 1) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < storyLinesA.length; i++) {
		        graphics.drawString(storyLinesA[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		} else if (helpPage == 2) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < storyLinesB.length; i++) {
		        graphics.drawString(storyLinesB[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		} else if (helpPage == 3) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < storyLinesC.length; i++) {
		        graphics.drawString(storyLinesC[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		} else if (helpPage == 4) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < storyLinesD.length; i++) {
		        if (i == 4) {
		            graphics.setColor(0xFF0000); // 红色（第5行）
		            graphics.drawString(storyLinesD[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		            graphics.setColor(0x000000); // 恢复黑色
		        } else {
		            graphics.drawString(storyLinesD[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		        }
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		}else if (helpPage == 5) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < helpLinesA.length; i++) {
		        graphics.drawString(helpLinesA[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		}else if (helpPage == 6) {
		    graphics.setColor(0xFF0000); // 红色
		    graphics.drawString(controlHelpA[0], 15, 20, Graphics.TOP | Graphics.LEFT);
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 1; i < controlHelpA.length; i++) {
		        graphics.drawString(controlHelpA[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		}else if (helpPage == 7) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < controlHelpB.length; i++) {
		        graphics.drawString(controlHelpB[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);		    
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, screenSize[2] - 16, 16, 8, 124, 152);
		}else if (helpPage == 8) {
		    graphics.setColor(0x000000); // 黑色
		    for (int i = 0; i < backMenuLines.length; i++) {
		        graphics.drawString(backMenuLines[i], 15, 20 + i * 19, Graphics.TOP | Graphics.LEFT);
		    }
		    drawClipped(graphics, images[0], screenSize[1] / 2 - 8, 8, 16, 8, 124, 144);
		}
	}

	/* helper methods */
	private void setState(int newState) {
		// state[40] holds the scene id that updateScene and the parameter block below branch on.
		state[40] = newState;
		fullRedraw = true;

		if (state[40] != 3) {
			// Scene 3 keeps its images across this call; every other scene releases them before
			// loading.
			releaseImages();
		}

		/* 加载场景资源 */
		updateScene();

		/* 设置场景参数 */
		if (state[40] == 1) {
			titleChoice = 6;
			// With state[55] equal to 1, the scene 1 delay drops from 6 to 1.
			if (state[55] == 1)
				titleChoice = 1;
		} else if (state[40] == 3) {
			battleState = 0;
			hitUnit = -1;
			statusWaitTicks = 0;
			targetTileKind = 41;
			aimMode = 0;
		}

		// Clears key state after the switch, so a press from the old scene is not handled by the
		// new one.
		resetKeys();
	}

	private void updateScene() {
		// Any Throwable thrown during loading restarts the whole sequence from the top; only the
		// return at the end of the try leaves the loop.
		for (;;) {
			try {
				stopAllPlayers();

				// Progress frames are drawn only for scene 4, or for scene 1 after its first
				// entry. loadPercent climbs 0, 30, 60, 90, 100 between loading steps, and
				// screenSize[0] is set to 4 and then restored so the current mode resumes
				// afterwards.
				if (state[40] == 4 || state[40] == 1 && titleShown) {
					int savedMode = screenSize[0];
					screenSize[0] = 4;
					loadPercent = 0;
					flushScreen();
					screenSize[0] = savedMode;
				}

				// Images 0 to 6 are loaded for every scene; the draw helpers use them for frames,
				// panel edges and digits.
				ensureSprite(0);
				ensureSprite(1);
				ensureSprite(2);
				ensureSprite(3);
				ensureSprite(4);
				ensureSprite(5);
				ensureSprite(6);

				if (state[40] == 4 || state[40] == 1 && titleShown) {
					int savedMode = screenSize[0];
					screenSize[0] = 4;
					loadPercent = 30;
					flushScreen();
					screenSize[0] = savedMode;
				}

				if (state[40] == 4 || state[40] == 1 && titleShown) {
					int savedMode = screenSize[0];
					screenSize[0] = 4;
					loadPercent = 60;
					flushScreen();
					screenSize[0] = savedMode;
				}

				if (state[40] == 3) {
					int savedMode = screenSize[0];
					screenSize[0] = 4;
					loadPercent = 80;
					flushScreen();
					screenSize[0] = savedMode;
				}

				/* 释放未使用的图像 */
				if (state[40] != 1 && images[7] != null) {
					images[7] = null;
					System.gc();
				}

				if (state[40] != 4 && images[8] != null) {
					images[8] = null;
					System.gc();
				}

				if (state[40] != 4 && state[40] != 3 && images[24] != null) {
					images[24] = null;
					System.gc();
				}

				if (state[40] != 3) {
					// Scene 3 images occupy 15 to 54; this range is cleared whenever the scene is
					// anything else.
					for (int i = 15; i <= 54; i++) {
						if (images[i] != null) {
							images[i] = null;
							System.gc();
						}
					}
				}

				if (state[40] == 1) {
					ensureSprite(7);

					// Loads images 9 to 14, which drawScenePanel uses as terrain pictures (9 to 13)
					// and as the portrait sheet (14).
					for (int i = 9; i <= 14; i++)
						ensureSprite(i);

					if (titleShown) {
						int savedMode = screenSize[0];
						screenSize[0] = 4;
						loadPercent = 90;
						flushScreen();
						screenSize[0] = savedMode;
					}

					// Set only after the check above, so the first entry into scene 1 draws no
					// progress frames.
					titleShown = true;
				}

				if (state[40] == 4) {
					int savedMode = screenSize[0];
					screenSize[0] = 4;
					loadPercent = 90;
					flushScreen();
					screenSize[0] = savedMode;

					ensureSprite(8);
					ensureSprite(24);

					savedMode = screenSize[0];
					screenSize[0] = 4;
					loadPercent = 100;
					flushScreen();
					screenSize[0] = savedMode;
				}

				if (state[40] == 3) {
					int savedMode = screenSize[0];
					screenSize[0] = 4;
					loadPercent = 90;
					flushScreen();

					for (int i = 21; i <= 23; i++) {
						ensureSprite(i);
					}

					loadPercent = 100;
					flushScreen();
					screenSize[0] = savedMode;
				}
				return;
			} catch (Throwable throwable) {
			}
		}
	}

	/**
	 * Draws a framed box in logical units. The background tile from images[1] is repeated every 10
	 * units and the remainder is drawn with a narrower clip. For example, width 25 gives two full
	 * tiles at x and x+10, then a 5-unit piece at x+20. Edges 2 units thick are drawn on top.
	 */
	private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		int i;

		for (i = 0; i < width / 10; i++)
			drawClipped(graphics, images[1], (x + i * 10) * 2, y * 2, 20, height * 2, 0, 0);

		drawClipped(graphics, images[1], (x + i * 10) * 2, y * 2, width % 10 * 2, height * 2, 0, 0);
		drawClipped(graphics, images[3], x * 2, y * 2, 4, height * 2, 0, 0);
		drawClipped(graphics, images[3], (x + width - 2) * 2, y * 2, 4, height * 2, 0, 0);
		drawClipped(graphics, images[2], x * 2, y * 2, width * 2, 4, 0, 0);
		drawClipped(graphics, images[2], x * 2, (y + height - 2) * 2, width * 2, 4, 0, 0);
		drawClipped(graphics, images[2], (x + width - 2) * 2, y * 2, 4, 4, 0, 0);
		drawClipped(graphics, images[2], (x + width - 2) * 2, (y + height - 2) * 2, 4, 4, 0, 0);
	}

	private void drawScenePanel(Graphics graphics) {
		// Both values are stored 1-based; 0 in state means nothing is drawn for that part.
		int terrain = state[43] - 1;
		int portrait = state[44] - 1;

		// Terrain 0 to 4 selects images[9] to images[13]; terrain 5 draws a black area with the
		// same edges; any other value draws no background.
		if (terrain >= 0 && terrain <= 4) {
			drawClipped(graphics, images[9 + terrain], 16, 136, 146, 58, 0, 0);
			drawClipped(graphics, images[4], 15, 126, 146, 10, 0, 0);
			drawClipped(graphics, images[4], 15, 194, 146, 10, 0, 0);
			drawClipped(graphics, images[5], 0, 126, 15, 78, 0, 0);
			drawClipped(graphics, images[5], 161, 126, 15, 78, 0, 0);
		} else if (terrain == 5) {
			graphics.setColor(0);
			graphics.fillRect(0, 136, 176, 80);
			drawClipped(graphics, images[4], 15, 126, 146, 10, 0, 0);
			drawClipped(graphics, images[4], 15, 194, 146, 10, 0, 0);
			drawClipped(graphics, images[5], 0, 126, 15, 78, 0, 0);
			drawClipped(graphics, images[5], 161, 126, 15, 78, 0, 0);
		}

		if (portrait == 0) {
			drawClipped(graphics, images[14], 16, 136, 58, 58, 0, 0);
		} else if (1 <= portrait && portrait <= 8) {
			// The portrait sheet is a grid three cells wide with 58 px cells. For example, portrait
			// 4 gives column 1 and row 1, a source offset of (58, 58). Nation 0 is drawn at the
			// left position instead.
			drawClipped(graphics, images[14], 101, 136, 58, 58, portrait % 3 * 29 * 2, portrait / 3 * 29 * 2);
		}
	}

	private void drawNumber(Graphics graphics, int value, int x, int y, int style, int anchor) {
		int length = 0;
		int originalValue = value;

		// The do-while counts at least one digit, so 0 prints as "0". Each digit is 5 units wide.
		do {
			value /= 10;
			length++;
		} while (value > 0);

		length *= 5;

		// HCENTER centres the number and RIGHT right-aligns it; vertically, VCENTER moves it up
		// 3 units and BOTTOM moves it up 7.
		if ((anchor & Graphics.HCENTER) != 0)
			x -= length / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= length;

		if ((anchor & Graphics.VCENTER) != 0)
			y -= 3;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= 7;

		value = originalValue;

		// Digits are drawn from the rightmost one leftwards. For example, value 305 at x = 50 with
		// HCENTER has length 15 and x = 43, so 5 is drawn at unit 53, 0 at 48 and 3 at 43. Style 1
		// alternates the sprite row with animTick parity; any other style picks row style.
		for (int i = 0; i < length / 5; i++) {
			if (style == 1) {
				drawClipped(graphics, images[6], (x + length - 5 - i * 5) * 2, y * 2, 10, 14, value % 10 * 5 * 2, animTick % 2 * 7 * 2);
			} else {
				drawClipped(graphics, images[6], (x + length - 5 - i * 5) * 2, y * 2, 10, 14, value % 10 * 5 * 2, style * 7 * 2);
			}

			value /= 10;
		}
	}

	private void drawFlash(Graphics graphics) {
		// An index outside 0 to 6 sets no colour, so the fill uses whatever colour the Graphics
		// held before.
		if (flashTimer > 0) {
			if (flashColorIndex == 0)
				graphics.setColor(0xff0000);

			if (flashColorIndex == 1)
				graphics.setColor(0x0000ff);

			if (flashColorIndex == 2)
				graphics.setColor(0xffff00);

			if (flashColorIndex == 3)
				graphics.setColor(0x00ff00);

			if (flashColorIndex == 4)
				graphics.setColor(0xffffff);

			if (flashColorIndex == 5)
				graphics.setColor(0x000000);

			if (flashColorIndex == 6)
				graphics.setColor(0xff00ff);

			graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
		}
	}

	private void drawBorders(Graphics graphics) {
		// Draws four black bars, borderSize logical units thick, along the screen edges; the side
		// bars fit between the top and bottom bars.
		if (borderSize > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenSize[1], borderSize * 2);
			graphics.fillRect(0, (screenSize[2] / 2 - borderSize) * 2, screenSize[1], borderSize * 2);
			graphics.fillRect(0, borderSize * 2, borderSize * 2, (screenSize[2] / 2 - borderSize * 2) * 2);
			graphics.fillRect((screenSize[1] / 2 - borderSize) * 2, borderSize * 2, borderSize * 2, (screenSize[2] / 2 - borderSize * 2) * 2);
		}
	}

	private void showDialog(int type, String text, int selection, int x, int y, int width, int height, boolean fitWidth, boolean fitHeight) {
		pushDialog();
		setDialog(dialogCount - 1, type, text, selection, x, y, width, height, fitWidth, fitHeight);
	}

	private void showCenteredDialog(int type, String text, int selection) {
		// Position is taken from the current top dialog before the push, the same base pushDialog
		// uses for its default.
		int x = panelLeft(dialogCount - 1);
		int y = panelTop(dialogCount - 1);

		pushDialog();
		setDialog(dialogCount - 1, type, text, selection, x, y, screenSize[1] / 2, screenSize[2] / 2, true, true);
	}

	private void pushDialog() {
		// When the stack already holds 15 entries nothing is pushed, and callers then write to the
		// top entry, index 14.
		if (dialogCount < 15) {
			effects[dialogCount].type = 17;
			effects[dialogCount].x = panelLeft(dialogCount - 1);
			effects[dialogCount].y = panelTop(dialogCount - 1);
			effects[dialogCount].width = screenSize[1] / 2;
			effects[dialogCount].height = screenSize[2] / 2;
			effects[dialogCount].selection = -1;
			effects[dialogCount].scrollTop = 0;
			effects[dialogCount].fitWidth = true;
			effects[dialogCount].fitHeight = true;
			effects[dialogCount].lineCount = 0;
			effects[dialogCount].lines = null;
			effects[dialogCount].lineStarts = null;
			dialogCount++;
		}
	}

	private void popDialog() {
		// Only the count moves; the entry's data stays in effects and is overwritten on the next
		// push.
		if (dialogCount > 0) {
			dialogCount--;
			fullRedraw = true;
		}
	}

	private void clearDialogs() {
		while (dialogCount > 0)
			popDialog();

		fullRedraw = true;
	}

	private void setDialog(int index, int type, String text, int selection, int x, int y, int width, int height, boolean fitWidth, boolean fitHeight) {
		// An index past the stack end becomes a push, which then calls back here with dialogCount
		// - 1. That index is inside the stack, so the recursion stops after one level.
		if (index >= dialogCount) {
			showDialog(type, text, selection, x, y, width, height, fitWidth, fitHeight);
			return;
		}

		effects[index].type = type;
		effects[index].x = x;
		effects[index].y = y;
		effects[index].width = width;
		effects[index].height = height;
		effects[index].selection = selection;
		effects[index].scrollTop = 0;
		effects[index].fitWidth = fitWidth;
		effects[index].fitHeight = fitHeight;
		effects[index].lineCount = 0;
		// Sized for a worst case of one line per two characters, plus one.
		effects[index].lines = new String[text.length() / 2 + 1];
		effects[index].lineStarts = new int[text.length() / 2 + 1];

		/* 宽度或高度为0时不排版 */
		if (effects[index].width == 0 || effects[index].height == 0) {
			return;
		}

		if (fitWidth) {
			int contentWidth = measureText(text);

			if (effects[index].width > contentWidth)
				effects[index].width = contentWidth;
		}

		// Columns count half-cells and are rounded down to an even number. For example, width 40
		// and cellWidth 12 give 38 * 2 / 12 = 6 columns.
		effects[index].columns = (effects[index].width - 2) * 2 / cellWidth;
		effects[index].visibleLines = (effects[index].height - 4) / lineHeight;
		effects[index].columns = effects[index].columns / 2 * 2;

		int lineNumber = 1;
		int start = 0;
		int pos = 0;
		int length = 0;

		while (pos < text.length()) {
			int step = 1;

			if (isDoubleWidthChar(text.charAt(pos)))
				step = 2;

			// A literal backslash followed by n, two characters, ends a source line and increases
			// lineNumber. A break caused by overflowing columns keeps the same lineNumber, so
			// lineStarts tell the source lines apart.
			if (text.charAt(pos) == '\\' && pos + 1 < text.length() && text.charAt(pos + 1) == 'n'
					|| length + step > effects[index].columns) {
				length = 0;
				effects[index].lines[effects[index].lineCount] = text.substring(start, pos);
				effects[index].lineStarts[effects[index].lineCount] = lineNumber;
				effects[index].lineCount++;

				if (text.charAt(pos) == '\\' && text.charAt(pos + 1) == 'n') {
					pos += 2;
					lineNumber++;
				}

				start = pos;
			} else {
				length += step;
				pos++;
			}
		}

		effects[index].lines[effects[index].lineCount] = text.substring(start, pos);
		effects[index].lineStarts[effects[index].lineCount] = lineNumber;
		effects[index].lineCount++;

		// Shrinks the height to the lines actually produced, plus 4 units of padding, only when it
		// would otherwise be larger.
		if (fitHeight && effects[index].height > effects[index].lineCount * lineHeight + 4) {
			effects[index].height = effects[index].lineCount * lineHeight + 4;
			effects[index].visibleLines = effects[index].lineCount;
		}

		// Keeps the box on the logical screen, pushing it left or up, and then never lets y go
		// above 12.
		if (effects[index].x + effects[index].width > screenSize[1] / 2)
			effects[index].x = screenSize[1] / 2 - effects[index].width;

		if (effects[index].y + effects[index].height > screenSize[2] / 2)
			effects[index].y = screenSize[2] / 2 - effects[index].height;

		if (effects[index].x < 0)
			effects[index].x = 0;

		if (effects[index].y < 12)
			effects[index].y = 12;
	}

	private void showDialogAt(int index, int type, String text, int selection) {
		if (index >= dialogCount) {
			showDialog(type, text, selection, panelLeft(index - 1), panelTop(index - 1), screenSize[1] / 2, screenSize[2] / 2, true, true);
			return;
		}

		// An entry with zero width or height is given the half-screen default size again before
		// its text is laid out.
		if (effects[index].width != 0 && effects[index].height != 0) {
			setDialog(index, type, text, selection, effects[index].x, effects[index].y, effects[index].width, effects[index].height,
					effects[index].fitWidth, effects[index].fitHeight);
		} else {
			setDialog(index, type, text, selection, effects[index].x, effects[index].y, screenSize[1] / 2, screenSize[2] / 2, effects[index].fitWidth, effects[index].fitHeight);
		}
	}

	private void refreshDialogText(int index, String text) {
		if (index >= dialogCount)
			return;

		if (effects[index].lines == null)
			return;

		if (effects[index].lineStarts == null)
			return;

		// Rebuilds the stored text by joining lines, adding a backslash-n only where the source
		// line number changes; wrap breaks join with nothing.
		String buffer = "";

		if (effects[index].lineCount > 0) {
			buffer = new StringBuffer(String.valueOf(buffer)).append(effects[index].lines[0]).toString();

			for (int i = 1; i < effects[index].lineCount; i++) {
				if (effects[index].lineStarts[i - 1] != effects[index].lineStarts[i])
					buffer = new StringBuffer(String.valueOf(buffer)).append("\\n").toString();

				buffer = new StringBuffer(String.valueOf(buffer)).append(effects[index].lines[i]).toString();
			}
		}

		String combined;

		// Two marker strings are handled specially: the first is placed in front of the old text.
		// The second is the first followed by G, and it puts the old text between those parts. Any
		// other text is appended.
		if (text.equals("\u5f97\u5230")) {
			combined = new StringBuffer(String.valueOf(text)).append(buffer).toString();
		} else if (text.equals("\u5f97\u5230G")) {
			combined = new StringBuffer("\u5f97\u5230").append(buffer).append("G").toString();
		} else {
			combined = new StringBuffer(String.valueOf(buffer)).append(text).toString();
		}

		int width = effects[index].width;
		int height = effects[index].height;

		// Fitted boxes restart from the half-screen size, so they can grow to hold the longer
		// text.
		if (width == 0 || effects[index].fitWidth)
			width = screenSize[1] / 2;

		if (height == 0 || effects[index].fitHeight)
			height = screenSize[2] / 2;

		setDialog(index, effects[index].type, combined, effects[index].selection, effects[index].x, effects[index].y, width, height, effects[index].fitWidth,
				effects[index].fitHeight);
	}

	/**
	 * Returns the widest line's width: narrow characters count 1 half-cell and wide ones 2,
	 * rounded up to whole cells, times cellWidth, plus 2. For example, 3 narrow characters give 2
	 * cells, 2 * cellWidth + 2; setDialog then gets exactly 4 columns back. maxWidth starting at 1
	 * makes empty text one cell wide.
	 */
	private int measureText(String text) {
		int width = 0;
		int maxWidth = 1;

		for (int i = 0; i < text.length(); i++) {
			int charLength = 1;

			if (isDoubleWidthChar(text.charAt(i)))
				charLength = 2;

			if (text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
				i++;

				if (width > maxWidth)
					maxWidth = width;

				width = 0;
			} else {
				width += charLength;
			}
		}

		if (width > maxWidth)
			maxWidth = width;

		width = maxWidth / 2 + maxWidth % 2;

		return width * cellWidth + 2;
	}

/*
 * Runs a tile game on a MIDP canvas in which units share one array, with unit 0 acting as the
 * player, and the map is split into 9-by-9 rooms selected by roomCol and roomRow. drawBoard
 * renders the current room and its border row by row, and interleaves the units that
 * sortVisibleUnits has ordered by position so that later units overlap earlier ones. planAction
 * picks each unit's next action, from the input flags for the player and from a behaviour type for
 * every other unit. Moves go through tryMove or tryStep, which both ask canStep and
 * isBlockedOrOccupied. Unit stats come from unitTypeStats, which holds 13 ints per unit type,
 * scaled by a level taken from state[41].
 */

    /**
     * Collects the units to draw, meaning every living unit in the player's room plus any type-0
     * unit even if dead, and sorts them by the key py * mapWidth + px. With mapWidth 40, a
     * unit at pixel (18, 9) has key 378 and one at (0, 18) has key 720, so the first is drawn
     * earlier.
     */
    private void sortVisibleUnits() {
        visibleUnitCount = 0;
        // Resets every slot so that entries past the new count never keep stale indices from the
        // previous frame.
        for (int i = 0; i < 30; i++) {
            drawOrder[i] = -1;
        }
        for (int i = 0; i < unitCount; i++) {
            if (isInPlayerRoom(i) || units[i].type == 0) {
                drawOrder[visibleUnitCount++] = i;
            }
        }
        // Simple insertion sort by stage position (y * width + x)
        for (int i = 1; i < visibleUnitCount; i++) {
            for (int j = i; j > 0; j--) {
                // Breaking on less-or-equal stops as soon as the element is in place and keeps
                // units with equal keys in their collection order, so the sort is stable.
                if (units[drawOrder[j - 1]].py * mapWidth + units[drawOrder[j - 1]].px <= units[drawOrder[j]].py * mapWidth + units[drawOrder[j]].px) {
                    break;
                }
                int tmp = drawOrder[j - 1];
                drawOrder[j - 1] = drawOrder[j];
                drawOrder[j] = tmp;
            }
        }
    }

    /**
     * Each tile is 9 world units drawn at double size, so one cell is 18 pixels wide: screen x is
     * -9 + tileX * 18 - 2, which gives -11 for tileX 0 and 7 for tileX 1. Markers set during the
     * scan record which cells count as visible, and clearMarkers at the end resets them so the
     * next frame starts empty. Units are drawn from drawOrder between cells, so terrain drawn
     * later can cover them.
     */
    private void drawBoard(Graphics graphics) {
        if (levelData == null) {
            return;
        }
        sortVisibleUnits();
        int unitCursor = 0;
        for (int tileY = 0; tileY < 16; tileY++) {
            for (int tileX = 0; tileX < 16; tileX++) {
                // The scan starts one tile above and left of the room: with roomCol 2 and tileX
                // 0, worldX is 17, one left of the room's first column 18.
                int worldX = roomCol * 9 + tileX - 1;
                int worldY = roomRow * 9 + tileY - 1;
                // The current room with a one-tile border, plus one more row below
                if (worldX < roomCol * 9 + 9 + 2 && worldY < roomRow * 9 + 9 + 2 + 1) {
                    // Any cell that is not blocked and whose board value is not 8 becomes visible,
                    // which decides which branch below draws it.
                    if (boardValueAt(worldX, worldY) != 8 && !isBlocked(worldX, worldY)) {
                        setMarker(worldX, worldY, true);
                    }
                    // Unmarked cells draw only a wall that faces a visible cell above; when
                    // fullRedraw is set, every cell goes to the full drawing branch instead.
                    if (!getMarker(worldX, worldY) && !fullRedraw) {
                        // Render wall tile above when accessible
                        if (getMarker(worldX, worldY - 1) && !isOutOfBounds(worldX, worldY) && isBlocked(worldX, worldY)) {
                            int tile = getTileType(worldX, worldY);
                            // Two tile values share one 18-pixel column of the tileset chosen by
                            // tilesetIndex: tile 5 gives 5 / 2 = 2, so source x is 36.
                            drawClipped(graphics, images[15 + tilesetIndex],
                                -9 + tileX * 9 * 2 - 2,
                                -9 + (tileY * 9 - 9) * 2 + 32,
                                18, 18, tile / 2 * 9 * 2, 0);
                        }
                    } else {
                        // Coordinates beyond the map are clamped to the nearest edge so that the
                        // border repeats edge graphics; cells below the last row pick a strip from
                        // the last row at source y 0, 18 or 36.
                        if (isOutOfBounds(worldX, worldY)) {
                            if (worldX < 0) worldX = 0;
                            if (mapWidth <= worldX) worldX = mapWidth - 1;
                            if (worldY < 0) worldY = 0;
                            if (mapHeight <= worldY) {
                                int edgeY = mapHeight - 1;
                                int tile = getTileType(worldX, edgeY);
                                if (isBlocked(worldX, edgeY)) {
                                    // With tilesetIndex 0 the blocked edge is drawn 36 high from
                                    // row 0 and shifted up one cell; any other tileset draws an
                                    // 18-high piece from row 18.
                                    if (tilesetIndex == 0) {
                                        drawClipped(graphics, images[15 + tilesetIndex],
                                            -9 + tileX * 9 * 2 - 2,
                                            -9 + (tileY * 9 - 9) * 2 + 32,
                                            18, 36, tile / 2 * 9 * 2, 0);
                                        // continue moves to the next tileX, so the unit loop at
                                        // the end of this cell does not run here and those units
                                        // wait for a later cell.
                                        continue;
                                    }
                                    drawClipped(graphics, images[15 + tilesetIndex],
                                        -9 + tileX * 9 * 2 - 2,
                                        -9 + tileY * 9 * 2 + 32,
                                        18, 18, tile / 2 * 9 * 2, 18);
                                    continue;
                                }
                                drawClipped(graphics, images[15 + tilesetIndex],
                                    -9 + tileX * 9 * 2 - 2,
                                    -9 + tileY * 9 * 2 + 32,
                                    18, 36, tile / 2 * 9 * 2, 36);
                                continue;
                            }
                        }
                        int tile = getTileType(worldX, worldY);
                        if (!isOutOfBounds(worldX, worldY)) {
                            if (isBlocked(worldX, worldY)) {
                                // Blocked tiles are drawn 36 pixels high and placed one cell
                                // higher, so their top half covers the cell above.
                                drawClipped(graphics, images[15 + tilesetIndex],
                                    -9 + tileX * 9 * 2 - 2,
                                    -9 + (tileY * 9 - 9) * 2 + 32,
                                    18, 36, tile / 2 * 9 * 2, 0);
                            } else {
                                // Glyph 39 draws the tileset floor; any other glyph comes from
                                // images[21], which has 8 glyphs per row, so glyph 11 reads source
                                // (54, 18).
                                int glyph = getTileGlyph(worldX, worldY);
                                if (glyph != 39) {
                                    drawClipped(graphics, images[21],
                                        -9 + tileX * 9 * 2 - 2,
                                        -9 + tileY * 9 * 2 + 32,
                                        18, 18,
                                        glyph % 8 * 9 * 2, glyph / 8 * 9 * 2);
                                } else {
                                    drawClipped(graphics, images[15 + tilesetIndex],
                                        -9 + tileX * 9 * 2 - 2,
                                        -9 + tileY * 9 * 2 + 32,
                                        18, 36, tile / 2 * 9 * 2, 36);
                                }
                                // A board value of 8 means there is no overlay; any other value
                                // selects a row of images[22], and the column switches every 3
                                // animTicks, giving 0 for ticks 0 to 2 and 18 for ticks 3 to 5.
                                if (boardValueAt(worldX, worldY) != 8) {
                                    int anim = boardValueAt(worldX, worldY);
                                    drawClipped(graphics, images[22],
                                        -9 + tileX * 9 * 2 - 2,
                                        -9 + tileY * 9 * 2 + 32,
                                        18, 18,
                                        9 * (animTick / 3 % 2) * 2, anim * 9 * 2);
                                }
                            }
                        }
                    }
                }
                // Draws every pending unit for which isDueForDraw holds at this cell, advancing
                // the cursor, so units are interleaved with terrain in scan order.
                while (unitCursor < visibleUnitCount && isDueForDraw(drawOrder[unitCursor], worldX, worldY)) {
                    drawUnit(graphics, drawOrder[unitCursor++]);
                }
            }
        }
        clearMarkers();
    }

    /**
     * Fills the next free slot units[unitCount], which must already exist, then bumps unitCount.
     * Pixel position starts at col * 9 and row * 9, so the unit begins exactly on its tile.
     */
    private void spawnUnit(int unitType, int x, int y, boolean fromMap) {
        units[unitCount].type = unitType;
        units[unitCount].hp = getMaxHp(unitType);
        units[unitCount].col = x;
        units[unitCount].row = y;
        units[unitCount].px = x * 9;
        units[unitCount].py = y * 9;
        units[unitCount].dir = 0;
        units[unitCount].action = 0;
        units[unitCount].pose = 8;
        units[unitCount].animFrame = 0;
        units[unitCount].animDelay = 0;
        units[unitCount].hitTimer = 0;
        units[unitCount].dead = false;
        units[unitCount].fromMap = fromMap;
        units[unitCount].startCol = x;
        units[unitCount].startRow = y;
        units[unitCount].patrolPhase = 0;
        // A table kind of 4 means a random kind from 0 to 3 is rolled on each spawn.
        if (getKind(unitType) == 4) {
            units[unitCount].kind = abs(random.nextInt()) % 4;
        } else {
            units[unitCount].kind = getKind(unitType);
        }
        if (unitType == 0) {
            // Copies the player's kind back into state[35] so that getKind(0) keeps returning it.
            state[35] = units[unitCount].kind;
        }
        // Sprite images begin at index 24, one per unit type; ensureSprite has to run first
        // because the width and height are read from the image on the next lines.
        int spriteIdx = 24 + unitType;
        ensureSprite(spriteIdx);
        int imgW = images[spriteIdx].getWidth();
        int imgH = images[spriteIdx].getHeight();
        if (units[unitCount].type == 0) {
            // Player unit: fixed size
            units[unitCount].width = 6 * 2;
            units[unitCount].height = 6 * 2;
        } else {
            // Other units: sprite strip width divided by its frame count (stat 7)
            units[unitCount].width = imgW / getStat(unitType, 7);
            units[unitCount].height = imgH;
            if (halfSizeSprites) {
                units[unitCount].width /= 2;
                units[unitCount].height /= 2;
            }
        }
        // The count is raised before assignReachShape and updateViewport so that both see the new
        // unit at index unitCount - 1.
        unitCount++;
        assignReachShape(unitCount - 1);
        updateViewport();
    }

    /**
     * Clamps the target into the map and snaps the pixel position to the tile, so any movement
     * that was in progress is dropped.
     */
    private void placeUnit(int idx, int x, int y) {
        units[idx].col = clip(x, 0, mapWidth - 1);
        units[idx].row = clip(y, 0, mapHeight - 1);
        units[idx].px = units[idx].col * 9;
        units[idx].py = units[idx].row * 9;
    }

    private int getStat(int unitType, int offset) {
        return unitTypeStats[unitType * 13 + offset];
    }

    /**
     * Other types scale the base value as base + base * levelStep * scalePercent / 100 in integer
     * maths: base 50, findMapLevel returning 4 (so levelStep is 3) and scalePercent 20 give
     * 50 + 3000 / 100 = 80. When findMapLevel returns 1, levelStep is 0 and the base stays
     * unchanged.
     */
    private int getMaxHp(int unitType) {
        if (unitType == 0) {
            return state[19];
        }
        int levelStep = findMapLevel(state[41]) - 1;
        int scalePercent = getStat(unitType, 6);
        return unitTypeStats[unitType * 13 + 1] + unitTypeStats[unitType * 13 + 1] * levelStep * scalePercent / 100;
    }

    private int getKind(int unitType) {
        if (unitType == 0) {
            return state[35];
        }
        return unitTypeStats[unitType * 13 + 4];
    }

    /**
     * Uses the same scaling as getMaxHp on offset 2; the player reads its attack from the state slot
     * for its current kind.
     */
    private int getAttackPower(int unitType) {
        if (unitType == 0) {
            return state[23 + units[0].kind];
        }
        int levelStep = findMapLevel(state[41]) - 1;
        int scalePercent = getStat(unitType, 6);
        return unitTypeStats[unitType * 13 + 2] + unitTypeStats[unitType * 13 + 2] * levelStep * scalePercent / 100;
    }

    /**
     * Uses the same scaling as getMaxHp on offset 3; the player reads defense from the state slot
     * for its current kind.
     */
    private int getDefense(int unitType) {
        if (unitType == 0) {
            return state[27 + units[0].kind];
        }
        int levelStep = findMapLevel(state[41]) - 1;
        int scalePercent = getStat(unitType, 6);
        return unitTypeStats[unitType * 13 + 3] + unitTypeStats[unitType * 13 + 3] * levelStep * scalePercent / 100;
    }

    /**
     * Returns the behaviour type that planAction switches on for non-player units.
     */
    private int getBehaviour(int unitType) {
        return unitTypeStats[unitType * 13 + 8];
    }

    /**
     * Uses the same scaling on offset 5; the player always gets 0.
     */
    private int getExpReward(int unitType) {
        if (unitType == 0) {
            return 0;
        }
        int levelStep = findMapLevel(state[41]) - 1;
        int scalePercent = getStat(unitType, 6);
        return unitTypeStats[unitType * 13 + 5] + unitTypeStats[unitType * 13 + 5] * levelStep * scalePercent / 100;
    }

    /**
     * Direction 1 steps left and 2 steps right; up and down leave the column as it is. Together
     * with nextY this gives the tile in front of the unit.
     */
    private int nextX(int unitIdx) {
        if (units[unitIdx].dir == 1) {
            return units[unitIdx].col - 1;
        } else if (units[unitIdx].dir == 2) {
            return units[unitIdx].col + 1;
        }
        return units[unitIdx].col;
    }

    private int nextY(int unitIdx) {
        if (units[unitIdx].dir == 3) {
            return units[unitIdx].row - 1;
        } else if (units[unitIdx].dir == 0) {
            return units[unitIdx].row + 1;
        }
        return units[unitIdx].row;
    }

    /**
     * Poses 4 to 7 are the 4 + kind values that markHitUnits gives to a unit that was hit; a
     * dead unit never counts.
     */
    private boolean isHit(int unitIdx) {
        if (units[unitIdx].dead) {
            return false;
        }
        if (units[unitIdx].pose == 4 || units[unitIdx].pose == 5 || units[unitIdx].pose == 7 || units[unitIdx].pose == 6) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when there is no unit array; otherwise it compares the unit's kind with
     * state[45].
     */
    private boolean matchesWeather(int unitIdx) {
        if (units == null) {
            return true;
        }
        if (state[45] == units[unitIdx].kind) {
            return true;
        }
        return false;
    }

    /**
     * Only tile kinds 0 to 3 can match, and they must equal the unit's kind; any other tile kind
     * returns false.
     */
    private boolean isOnTerrain(int unitIdx) {
        int mapVal;
        if (units == null) {
            return true;
        }
        if ((mapVal = getTileKind(units[unitIdx].col, units[unitIdx].row)) == 0 || mapVal == 1 || mapVal == 2 || mapVal == 3) {
            if (mapVal == units[unitIdx].kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true exactly when the first unit's kind is one more than the second's, wrapping
     * around, so kind 0 against kind 3 also counts.
     */
    private boolean hasKindAdvantage(int attacker, int target) {
        if (units[attacker].kind == 0 && units[target].kind == 3) {
            return true;
        }
        if (units[attacker].kind == 1 && units[target].kind == 0) {
            return true;
        }
        if (units[attacker].kind == 2 && units[target].kind == 1) {
            return true;
        }
        if (units[attacker].kind == 3 && units[target].kind == 2) {
            return true;
        }
        return false;
    }

    /**
     * Both the player and table-driven units use reachShape = kind * 3 + bracket, where the bracket
     * is attack / 20 clamped to 0..2: kind 2 with attack 45 gives 6 + 2 = 8. Non-player units take
     * the unscaled table attack. Behaviours 1 and 2 roll random shapes instead.
     */
    private void assignReachShape(int idx) {
        if (units[idx].type == 0) {
            int kind = units[idx].kind;
            int attack = state[23 + kind];
            units[idx].reachShape = kind * 3 + clip(attack / 20, 0, 2);
            return;
        }
        if (getBehaviour(units[idx].type) == 1) {
            int prev = units[idx].reachShape;
            do {
                // Re-rolls in the range 12 to 17 until the value differs from the previous one, so
                // a unit never keeps its shape across two calls.
                units[idx].reachShape = 12 + abs(random.nextInt()) % 6;
            } while (prev == units[idx].reachShape);  // prevent same shape twice in a row
            return;
        }
        if (getBehaviour(units[idx].type) == 2) {
            int prev = units[idx].reachShape;
            do {
                // Uses the same re-roll, this time in the range 12 to 20.
                units[idx].reachShape = 12 + abs(random.nextInt()) % 9;
            } while (prev == units[idx].reachShape);
            return;
        }
        int baseKind = unitTypeStats[units[idx].type * 13 + 4];
        int baseAttack = unitTypeStats[units[idx].type * 13 + 2];
        units[idx].reachShape = baseKind * 3 + clip(baseAttack / 20, 0, 2);
    }

    /**
     * Two units share a room when integer division by 9 gives the same room: columns 20 and 25 are
     * both in room 2. Dead units never count.
     */
    private boolean isInPlayerRoom(int unitIdx) {
        if (units[unitIdx].dead) {
            return false;
        }
        if (units[0].col / 9 == units[unitIdx].col / 9 && units[0].row / 9 == units[unitIdx].row / 9) {
            return true;
        }
        return false;
    }

    /**
     * Types 14 to 16 and every type from 25 upward count as flying, which canStep uses to keep the
     * player inside the room.
     */
    private boolean isFlying(int unitIdx) {
        if (13 < units[unitIdx].type && units[unitIdx].type < 17 || units[unitIdx].type >= 25) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the unit has an action to carry out. An existing action is kept, and units
     * outside the player's room are skipped but still return true. For the player with aimMode 0, a
     * held direction moves at once. In other modes, the first press turns the unit and a second
     * press in the same direction ends the turn and moves.
     */
    private boolean planAction(int idx) {
        if (units[idx].action != 0) {
            return true;
        }
        if (!isInPlayerRoom(idx)) {
            return true;
        }
        if (units[idx].dead) {
            units[idx].action = 7;
            return true;
        }
        if (units[idx].type == 0) {
            if (battleActive) {
                if (aimMode == 0) {
                    // Keypad-based movement for player
                    if ((keyStates[1] & 1L << UP) != 0L || (keyStates[1] & 1L << KEY_NUM2) != 0L) {
                        tryMove(idx, 3);  // up
                    } else if ((keyStates[1] & 1L << DOWN) != 0L || (keyStates[1] & 1L << KEY_NUM8) != 0L) {
                        tryMove(idx, 0);  // down
                    } else if ((keyStates[1] & 1L << LEFT) != 0L || (keyStates[1] & 1L << KEY_NUM4) != 0L) {
                        tryMove(idx, 1);  // left
                    } else if ((keyStates[1] & 1L << RIGHT) != 0L || (keyStates[1] & 1L << KEY_NUM6) != 0L) {
                        tryMove(idx, 2);  // right
                    } else if (isSwitchKeyPressed()) {
                        toggleAimMode();
                    }
                } else if (isUpKeyPressed()) {
                    if (units[idx].dir == 3) { toggleAimMode(); tryMove(idx, 3); }
                    else { units[idx].dir = 3; markUnitReach(idx); }
                } else if (isDownKeyPressed()) {
                    if (units[idx].dir == 0) { toggleAimMode(); tryMove(idx, 0); }
                    else { units[idx].dir = 0; markUnitReach(idx); }
                } else if (isLeftKeyPressed()) {
                    if (units[idx].dir == 1) { toggleAimMode(); tryMove(idx, 1); }
                    else { units[idx].dir = 1; markUnitReach(idx); }
                } else if (isRightKeyPressed()) {
                    if (units[idx].dir == 2) { toggleAimMode(); tryMove(idx, 2); }
                    else { units[idx].dir = 2; markUnitReach(idx); }
                } else if (isSwitchKeyPressed()) {
                    // The switch key cycles the player's kind 0 to 3 and stores it in state[35],
                    // then refreshes the reach shape, which depends on the kind.
                    units[idx].kind = (units[idx].kind + 1) % 4;
                    state[35] = units[idx].kind;
                    assignReachShape(idx);
                    markUnitReach(idx);
                }
                if (units[idx].action == 0 && isConfirmPressed()) {
                    // Check whether another unit is within reach
                    for (int j = 0; j < unitCount; j++) {
                        // Confirm looks for another living unit in the room that unitOccupies
                        // reports inside the player's reach.
                        if (!units[j].dead && isInPlayerRoom(j) && idx != j
                                && unitOccupies(idx, units[j].col, units[j].row)) {
                            units[idx].action = 4;
                            break;
                        }
                    }
                    if (units[idx].action != 4) {
                        toggleAimMode();
                    } else if (state[32] >= calcMpCost()) {
                        addMp(-calcMpCost());
                        aimMode = 0;
                    } else {
                        units[idx].action = 7; // Not enough resources
                        if (aimMode == 1) {
                            toggleAimMode();
                        }
                    }
                }
            }
        } else {
            int type;
            // Type 8 skips every even value of turnCount, so it acts on alternate ticks.
            if ((type = getBehaviour(units[idx].type)) == 8 && turnCount % 2 == 0) {
                units[idx].action = 7;
                return true;
            }
            // Because nextInt() % 5 is 0 for about one value in five, negative values included,
            // types 1 and 2 idle with action 8 roughly a fifth of the time.
            if (random.nextInt() % 5 == 0 && (type == 1 || type == 2)) {
                if (getKind(units[idx].type) == 4) {
                    units[idx].kind = abs(random.nextInt()) % 4;
                }
                units[idx].action = 8;
                return true;
            }
            // Player within reach
            if (tryFaceTowards(idx, 0)) {
                units[idx].action = 4;
                return true;
            }
            // Types 1 and 2 stay in place
            if (type == 1 || type == 2) {
                if (getKind(units[idx].type) == 4) {
                    units[idx].kind = abs(random.nextInt()) % 4;
                }
                units[idx].action = 8;
                return true;
            }
            // Types 6 and 7: step to a neighbouring tile from which the player is within reach
            if (type == 6 || type == 7) {
                if (type == 7 || random.nextInt() % 2 == 0) {
                    // Each neighbour is tried by moving col and row, testing reach, and then
                    // undoing the change, so a failed trial leaves the unit where it was. Type 6
                    // makes this check only about half the time.
                    for (int k = 0; k < 4; k++) {
                        if (!isBlockedOrOccupied(units[idx].col + moveDeltas[k][0], units[idx].row + moveDeltas[k][1])) {
                            units[idx].col += moveDeltas[k][0];
                            units[idx].row += moveDeltas[k][1];
                            if (tryFaceTowards(idx, 0)) {
                                units[idx].col -= moveDeltas[k][0];
                                units[idx].row -= moveDeltas[k][1];
                                tryStep(idx, k);
                                return true;
                            }
                            units[idx].col -= moveDeltas[k][0];
                            units[idx].row -= moveDeltas[k][1];
                        }
                    }
                }
            }
            // Type 7: step toward the player, horizontally first
            if (type == 7) {
                if (units[idx].col < units[0].col) {
                    tryStep(idx, 2);
                } else if (units[idx].col > units[0].col) {
                    tryStep(idx, 1);
                } else if (units[idx].row < units[0].row) {
                    tryStep(idx, 0);
                } else if (units[idx].row > units[0].row) {
                    tryStep(idx, 3);
                }
            }
            // Type 4: patrol up-down
            if (type == 4) {
                // Reverses the patrol whenever a step fails, so the unit bounces between obstacles
                // or room edges.
                if (units[idx].patrolPhase == 0) {
                    if (!tryStep(idx, 3)) units[idx].patrolPhase = 1;
                } else {
                    if (!tryStep(idx, 0)) units[idx].patrolPhase = 0;
                }
            }
            // Type 5: patrol left-right
            if (type == 5) {
                // Only type 5 goes into this branch, so type 4's patrol above is never followed by
                // a random step as well.
                if (units[idx].patrolPhase == 0) {
                    if (!tryStep(idx, 1)) units[idx].patrolPhase = 1;
                } else {
                    if (!tryStep(idx, 2)) units[idx].patrolPhase = 0;
                }
            } else if (type == 3 || type == 6 || type == 8) {
                // Types 3, 6 and 8: random step
                tryStep(idx, abs(random.nextInt()) % 4);
            }
        }
        // False means no action was set this tick, so the unit stays idle.
        if (units[idx].action != 0) {
            return true;
        }
        return false;
    }

    /**
     * Changes only col and row and sets action 5; px and py are left as they are. When a
     * move is refused, the target tile goes to tryBumpTrigger and the method still returns false.
     * forceMove skips both the room-edge check and the blocking check.
     */
    private boolean tryMove(int idx, int direction) {
        units[idx].dir = direction;
        boolean forceMove = actionPending && (keyStates[0] & keyStates[1] & 1L << KEY_NUM0) != 0L;
        if (direction == 3) {
            if (forceMove || (canStep(idx, direction) && !isBlockedOrOccupied(units[idx].col, units[idx].row - 1))) {
                units[idx].row--;
                units[idx].action = 5;
                return true;
            }
            tryBumpTrigger(idx, units[idx].col, units[idx].row - 1);
        } else if (direction == 0) {
            if (forceMove || (canStep(idx, direction) && !isBlockedOrOccupied(units[idx].col, units[idx].row + 1))) {
                units[idx].row++;
                units[idx].action = 5;
                return true;
            }
            tryBumpTrigger(idx, units[idx].col, units[idx].row + 1);
        } else if (direction == 1) {
            if (forceMove || (canStep(idx, direction) && !isBlockedOrOccupied(units[idx].col - 1, units[idx].row))) {
                units[idx].col--;
                units[idx].action = 5;
                return true;
            }
            tryBumpTrigger(idx, units[idx].col - 1, units[idx].row);
        } else if (direction == 2) {
            if (forceMove || (canStep(idx, direction) && !isBlockedOrOccupied(units[idx].col + 1, units[idx].row))) {
                units[idx].col++;
                units[idx].action = 5;
                return true;
            }
            tryBumpTrigger(idx, units[idx].col + 1, units[idx].row);
        }
        return false;
    }

    /**
     * Works like tryMove without the forced move and without the attack, which suits non-player
     * units. The direction is set even when the step fails, so the unit still turns.
     */
    private boolean tryStep(int idx, int direction) {
        units[idx].dir = direction;
        if (direction == 3) {
            if (canStep(idx, direction) && !isBlockedOrOccupied(units[idx].col, units[idx].row - 1)) {
                units[idx].row--;
                units[idx].action = 5;
                return true;
            }
        } else if (direction == 0) {
            if (canStep(idx, direction) && !isBlockedOrOccupied(units[idx].col, units[idx].row + 1)) {
                units[idx].row++;
                units[idx].action = 5;
                return true;
            }
        } else if (direction == 1) {
            if (canStep(idx, direction) && !isBlockedOrOccupied(units[idx].col - 1, units[idx].row)) {
                units[idx].col--;
                units[idx].action = 5;
                return true;
            }
        } else if (direction == 2) {
            if (canStep(idx, direction) && !isBlockedOrOccupied(units[idx].col + 1, units[idx].row)) {
                units[idx].col++;
                units[idx].action = 5;
                return true;
            }
        }
        return false;
    }

    /**
     * Row 18 moving up gives 18 % 9 == 0, which is the top edge of a room, so the step would leave
     * the room and reaches the checks below. Non-player units can never leave their room.
     */
    private boolean canStep(int idx, int direction) {
        // Steps inside the current room are always allowed
        if (direction == 3) {
            if (units[idx].row % 9 != 0) {
                return true;
            }
        } else if (direction == 0) {
            if (units[idx].row % 9 != 8) {
                return true;
            }
        } else if (direction == 1) {
            if (units[idx].col % 9 != 0) {
                return true;
            }
        } else if (direction == 2) {
            if (units[idx].col % 9 != 8) {
                return true;
            }
        }
        // Only the player may leave the room, and not while a flying unit is in it
        if (units[idx].type == 0) {
            // Any living flying unit in the player's room keeps the player inside until it dies.
            for (int j = 0; j < unitCount; j++) {
                if (isFlying(j) && !units[j].dead && isInPlayerRoom(j)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean markHitUnits(int idx) {
        if (units[idx].dead) {
            // A dead unit sets phaseTick to 11, clears its action and reports no collision.
            phaseTick = 11;
            units[idx].action = 0;
            return false;
        }
        boolean collided = false;
        for (int j = 0; j < unitCount; j++) {
            if (!units[j].dead && isInPlayerRoom(j) && idx != j
                    && unitOccupies(idx, units[j].px / 9, units[j].py / 9)) {
                // Only contacts involving the player count: the unit hit gets pose 4 + the mover's
                // kind, which is the pose range isHit looks for.
                if (idx == 0 || j == 0) {
                    units[j].pose = 4 + units[idx].kind;
                    collided = true;
                }
            }
        }
        // In both outcomes the mover's pose returns to its kind; only a hit also refreshes its
        // reach markers.
        if (collided) {
            units[idx].pose = units[idx].kind;
            markUnitReach(idx);
            return true;
        }
        units[idx].pose = units[idx].kind;
        return false;
    }

/*
 * Runs a grid battle on a canvas: each unit has a pixel position (px, py), a grid cell (col, row),
 * a facing and an action code, and cells are 9 pixels square. runBattleStep drives a turn state
 * machine through the values of battleState, and each frame it calls applyUnitAction. phaseTick
 * serves as the tick counter inside each phase. Damage goes from calcDamage to applyDamage, which
 * mirrors unit 0's hp into the shared state array. That array also holds the level, the points
 * spent by tryLevelUp and the HUD values. drawUnit and drawHud draw from images at double scale,
 * offset by the 9x9-cell screen chosen by roomCol and roomRow.
 */

    /**
     * Plays one tick of an action, but only if the unit's current action equals the one asked for
     * and the unit is alive. Actions 5, 4 and 8 return true when applied; actions 1 and 2 only
     * clear the action and return false. Phase 5 relies on that false return to step past units
     * with nothing to play.
     */
    private boolean applyUnitAction(int unit, int action) {
        if (this.units[unit].action != action) {
            return false;
        }
        if (this.units[unit].dead) {
            return false;
        }
        // Walking moves 3 px on tick 0 and 2 px on ticks 1 to 3, so 3+2+2+2 = 9 px, exactly one
        // cell. Facing 3 moves up, 0 down, 1 left and 2 right.
        if (action == 5) {
            if (this.phaseTick == 0) {
                if (this.units[unit].dir == 3) {
                    this.units[unit].py -= 3;
                } else if (this.units[unit].dir == 0) {
                    this.units[unit].py += 3;
                } else if (this.units[unit].dir == 1) {
                    this.units[unit].px -= 3;
                } else if (this.units[unit].dir == 2) {
                    this.units[unit].px += 3;
                }
            } else if (this.units[unit].dir == 3) {
                this.units[unit].py -= 2;
            } else if (this.units[unit].dir == 0) {
                this.units[unit].py += 2;
            } else if (this.units[unit].dir == 1) {
                this.units[unit].px -= 2;
            } else if (this.units[unit].dir == 2) {
                this.units[unit].px += 2;
            }
            // On the last walk tick the action ends. For unit 0, the flag is raised only when
            // state[3] is 1, the unsigned byte of code at state[0] minus 19 equals 17, and
            // tryStepTrigger accepts the cell.
            if (this.phaseTick >= 3) {
                this.units[unit].action = 0;
                if (unit == 0 && this.state[3] == 1 && (this.code[this.state[0]] & 255) - 19 == 17 && tryStepTrigger(unit, this.units[unit].col, this.units[unit].row)) {
                    this.walkAccepted = true;
                }
            }
            return true;
        } else if (action == 4) {
            if (this.phaseTick == 0) {
                this.hitUnit = findHitUnit();
                if (this.hitUnit != -1) {
                    applyDamage(this.hitUnit, calcDamage(unit, this.hitUnit), getDamageModifier(unit, this.hitUnit));
                }
            }
            this.units[unit].dir = (this.units[unit].dir + 1) % 4;
            return true;
        } else if (action == 8) {
            if (this.phaseTick < 4) {
                this.units[unit].dir = 1;
            } else if (this.phaseTick < 8) {
                this.units[unit].dir = 2;
            } else {
                if (this.phaseTick == 10) {
                    assignReachShape(unit);
                    markUnitReach(unit);
                }
                this.units[unit].dir = 0;
            }
            return true;
        } else {
            if (action == 1) {
                this.units[unit].action = 0;
            } else if (action == 2) {
                this.units[unit].action = 0;
            }
            return false;
        }
    }

    /**
     * Only unit 0 may do this. The target cell is always stored in targetCol/targetRow, even on
     * refusal. Tile kinds 39, 15 and 14 are refused. Otherwise the action becomes 2 and the tile
     * kind is kept in targetTileKind, which phase 2 later tests.
     */
    private boolean tryStepTrigger(int unit, int col, int row) {
        int tile;
        if (unit != 0) {
            return false;
        }
        this.targetCol = col;
        this.targetRow = row;
        if ((tile = getTileKind(col, row)) == 39 || tile == 15 || tile == 14) {
            return false;
        }
        this.units[unit].action = 2;
        this.targetTileKind = tile;
        return true;
    }

    /**
     * Accepts only tile kinds 15 and 14, the reverse of tryStepTrigger's refusal of those kinds, and
     * sets action 1 with the kind in targetTileKind.
     */
    private boolean tryBumpTrigger(int unit, int col, int row) {
        int tile;
        if (unit != 0) {
            return false;
        }
        this.targetCol = col;
        this.targetRow = row;
        if ((tile = getTileKind(col, row)) == 15 || tile == 14) {
            this.units[unit].action = 1;
            this.targetTileKind = tile;
            return true;
        }
        return false;
    }

    /**
     * A cell counts as blocked if it is not walkable or if any living unit stands on it, unit 0
     * included.
     */
    private boolean isBlockedOrOccupied(int col, int row) {
        if (!isWalkable(col, row)) {
            return true;
        }
        for (int other = 0; other < this.unitCount; other++) {
            if (!this.units[other].dead && this.units[other].col == col && this.units[other].row == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries facings 0 to 3 and keeps the first one for which unitOccupies reports the target's
     * cell. If none fits, the original facing is restored, so a failed call leaves the unit
     * unchanged.
     */
    private boolean tryFaceTowards(int unit, int target) {
        int savedDir = this.units[unit].dir;
        for (int dir = 0; dir < 4; dir++) {
            this.units[unit].dir = dir;
            if (unitOccupies(unit, this.units[target].col, this.units[target].row)) {
                return true;
            }
        }
        this.units[unit].dir = savedDir;
        return false;
    }

    /**
     * Records the amount and style for the popup drawn by drawUnit, which lasts 8 hitTimer counts,
     * and floors hp at 0. Example: hp 5 with damage 8 gives -3, which becomes 0 and returns true.
     * For unit 0 the HUD copy in state[31] is updated as well.
     */
    private boolean applyDamage(int unit, int damage, int popupStyle) {
        this.units[unit].hp -= damage;
        this.units[unit].damageShown = damage;
        this.units[unit].hitTimer = 8;
        this.units[unit].hitValue = popupStyle;
        if (this.units[unit].hp <= 0) {
            this.units[unit].hp = 0;
        }
        if (unit == 0) {
            this.state[31] = this.units[unit].hp;
            if (this.state[33] == 2) {
                this.state[34] = 1;
            }
        }
        if (this.units[unit].hp == 0) {
            return true;
        }
        return false;
    }

    /**
     * Unit 0 deals 40% of its stat to units of its own side, 200% when hasKindAdvantage holds,
     * and 120% otherwise, minus the target's defense. Other attackers always use 120% minus
     * state[27 + side]. Example: stat 10 against defense 4 gives 12 - 4 = 8, then 8*3 + 5 = 29.
     * The spread is clip(2, 1, 5) = 2, so the result is 28 to 30.
     */
    private int calcDamage(int attacker, int target) {
        int atkStat = getAttackPower(this.units[attacker].type);
        int defStat = getDefense(this.units[target].type);
        int side = this.units[attacker].kind;
        int targetSide = this.units[target].kind;
        int raw;
        if (attacker == 0) {
            if (side == targetSide) {
                raw = ((atkStat * 40) / 100) - defStat;
            } else if (hasKindAdvantage(attacker, target)) {
                raw = ((atkStat * 200) / 100) - defStat;
            } else {
                raw = ((atkStat * 120) / 100) - defStat;
            }
        } else {
            raw = ((atkStat * 120) / 100) - this.state[27 + side];
        }
        int dmg = (raw * 3) + 5;
        // The matchesWeather bonus scales by 3/2 in integer maths, so 29 becomes 43. The terrain
        // bonus then doubles the value.
        if (attacker == 0 && matchesWeather(attacker)) {
            dmg = (dmg * 3) / 2;
        }
        if (isOnTerrain(attacker)) {
            dmg *= 2;
        }
        // The spread is 10% of the damage, bounded 1 to 5. The lower bound of 1 keeps the modulo
        // divisor from being zero.
        int range = clip((dmg * 10) / 100, 1, 5);
        // The random spread may be negative as well as positive
        return clip(dmg + (this.random.nextInt() % range), 1, 999);
    }

    /**
     * Returns 1 when any of calcDamage's bonus conditions holds. It becomes hitValue, the style
     * drawNumber uses for the popup. matchesWeather is tested here for every attacker, while
     * calcDamage applies it only to unit 0.
     */
    private int getDamageModifier(int attacker, int target) {
        if (hasKindAdvantage(attacker, target)) {
            return 1;
        }
        if (isOnTerrain(attacker)) {
            return 1;
        }
        if (matchesWeather(attacker)) {
            return 1;
        }
        return 0;
    }

    /**
     * Example: state[23 + side] = 9 gives 3 + 9/4 = 5.
     */
    private int calcMpCost() {
        return 3 + (this.state[23 + this.units[0].kind] / 4);
    }

    /**
     * Converts the unit's pixel box into 9-px cells and marks each one. The box is centred on px +
     * 4, runs h pixels up from py + 6, and is clamped to the map. Example: px 40 with width 10
     * gives cells (44-5)/9 = 4 through (44+5)/9 = 5.
     */
    private void markUnitTiles(int unit) {
        if (this.units[unit].dead) {
            return;
        }
        int w = this.units[unit].width;
        int h = this.units[unit].height;
        // hitTimer counts down here, so the damage popup lasts one call per count. While it runs,
        // the box grows to at least 15 by 30 px.
        if (this.units[unit].hitTimer > 0) {
            Unit u = this.units[unit];
            u.hitTimer--;
            w = clip(w, 15, 999999);
            h = clip(h, 30, 999999);
        }
        // When state[33] is non-zero, the box also reaches 8 px left and up. This covers the
        // status flag that drawUnit draws 8 to 10 px above and to the left of unit 0.
        int off = this.state[33] != 0 ? 8 : 0;
        int left = (((this.units[unit].px + 4) - (w / 2)) - off) / 9;
        int right = ((this.units[unit].px + 4) + (w / 2)) / 9;
        int top = (((this.units[unit].py + 6) - h) - off) / 9;
        int bottom = (this.units[unit].py + 6) / 9;
        int left2 = clip(left, 0, this.mapWidth - 1);
        int right2 = clip(right, 0, this.mapWidth - 1);
        int top2 = clip(top, 0, this.mapHeight - 1);
        int bottom2 = clip(bottom, 0, this.mapHeight - 1);
        for (int col = left2; col <= right2; col++) {
            for (int row = top2; row <= bottom2; row++) {
                setMarker(col, row, true);
            }
        }
    }

    /**
     * Returns false when there are no units. Dead units other than unit 0 are always due. Other
     * units are due when their cell box lies outside the room with a one-cell margin, or when both
     * their bottom row and right column are at most scanRow/scanCol.
     */
    private boolean isDueForDraw(int unit, int scanCol, int scanRow) {
        if (this.units == null) {
            return false;
        }
        if (this.units[unit].type == 0 || !this.units[unit].dead) {
            int w = this.units[unit].width;
            int h = this.units[unit].height;
            if (((this.units[unit].px + 4) - (w / 2)) / 9 >= ((this.roomCol + 1) * 9) + 1 || ((this.units[unit].py + 6) - h) / 9 >= ((this.roomRow + 1) * 9) + 1 || ((this.units[unit].px + 4) + (w / 2)) / 9 < (this.roomCol * 9) - 1 || (this.units[unit].py + 6) / 9 < (this.roomRow * 9) - 1) {
                return true;
            }
            if (((this.units[unit].py + 6) - 1) / 9 <= scanRow && ((this.units[unit].px + 4) + (w / 2)) / 9 <= scanCol) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Screen position subtracts the screen origin (roomCol*81 px) and adds 9, then is doubled
     * for 2x scale and shifted 32 px down. For unit 0, a dead unit uses a 9-px strip, status 2
     * holds one still frame, and otherwise the walk frame alternates every 3 ticks.
     */
    private void drawUnit(Graphics g, int unit) {
        int type = this.units[unit].type;
        int w = this.units[unit].width;
        int h = this.units[unit].height;
        int x = (this.units[unit].px - ((this.roomCol * 9) * 9)) + 9;
        int y = (this.units[unit].py - ((this.roomRow * 9) * 9)) - h;
        if (type == 0) {
            if (this.units[unit].dead) {
                drawClipped(g, this.images[24], ((x * 2) - w) - 2, (((y + 10) * 2) + 21) + 32, 24, 9, 0, 0);
            } else if (this.state[33] == 2) {
                drawClipped(g, this.images[24], ((x * 2) - w) - 2, ((y * 2) + 21) + 32, 24, 24, this.units[unit].dir * 12 * 2, 0);
            } else {
                drawClipped(g, this.images[24], ((x * 2) - w) - 2, ((y * 2) + 21) + 32, 24, 24, this.units[unit].dir * 12 * 2, (12 + ((this.animTick / 3) % 2) * 12) * 2);
            }
            // The flag bobs between 8 and 10 px every 15 ticks. Its icon is picked by state[33]
            // being 1 or 2.
            int flag = 8 + ((this.animTick / 15) % 2 * 2);
            if (this.state[33] == 1) {
                drawClipped(g, this.images[0], (((x - flag) * 2) - w) - 2, (((y - flag) * 2) + 21) + 32, 18, 18, 36, 272);
            } else if (this.state[33] == 2) {
                drawClipped(g, this.images[0], (((x - flag) * 2) - w) - 2, (((y - flag) * 2) + 21) + 32, 18, 18, 36, 290);
            }
        } else if (!this.units[unit].dead) {
            // In aim mode, units that unit 0 can reach blink every 5 ticks with a marker in place of
            // their sprite.
            if (this.aimMode == 1 && (this.animTick / 5) % 2 == 0 && unitOccupies(0, this.units[unit].col, this.units[unit].row)) {
                int selx = this.units[unit].px - ((this.roomCol * 9) * 9);
                int sely = this.units[unit].py - ((this.roomRow * 9) * 9);
                drawClipped(g, this.images[0], ((selx * 2) + 9) - 2, ((sely * 2) + 9) + 32, 18, 18, 72, 290);
            } else if (type == 1 || type == 2 || type == 3 || type == 4) {
                drawClipped(g, this.images[24 + type], ((x * 2) - w) - 2, ((y * 2) + 21) + 32, w * 2, h * 2, (this.animTick / 10) % 2 * w * 2, 0);
            } else if (type == 30) {
                drawClipped(g, this.images[24 + type], ((x * 2) - w) - 2, ((y * 2) + 21) + 32, w * 2, h * 2, 0, 0);
            } else {
                drawClipped(g, this.images[24 + type], ((x * 2) - w) - 2, ((y * 2) + 21) + 32, w * 2, h * 2, (this.units[unit].dir % 4) * w * 2, 0);
            }
        } else {
            return;
        }
        // During attack phases 4 and 5 the effect is drawn over the target unit. Its column is
        // phaseTick/4 (0 to 2 over 12 ticks) and its row is pose - 4.
        if ((this.battleState == 5 || this.battleState == 4) && this.hitUnit == unit) {
            int ay = this.units[unit].pose - 4;
            int ax = this.units[unit].px - ((this.roomCol * 9) * 9);
            int ay2 = this.units[unit].py - ((this.roomRow * 9) * 9);
            drawClipped(g, this.images[23], ((ax * 2) + 9) - 2, ((ay2 * 2) - 15) + 32, 18, 36, 18 * (this.phaseTick / 4) * 2, (18 * ay) * 2);
        }
        // The popup's height comes from bounceOffsets indexed by hitTimer, which applyDamage sets
        // to 8, so the table is read at indices 1 to 8.
        if (this.units[unit].hitTimer > 0) {
            int ox = 9 + (this.units[unit].px - ((this.roomCol * 9) * 9));
            int oy = 4 + (this.units[unit].py - ((this.roomRow * 9) * 9));
            drawNumber(g, this.units[unit].damageShown, ox - 1, ((oy + 3) - bounceOffsets[this.units[unit].hitTimer]) + 16, this.units[unit].hitValue, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The screen cell is unit 0's grid position divided by 9. When it changes, every unit outside
     * unit 0's cell is reset. Present units get facing 0, hp from getMaxHp of their type and
     * their home cell. Non-present ones shrink unitCount by summonCount. fullRedraw is then raised.
     */
    private void updateViewport() {
        int col = this.units[0].col / 9;
        int row = this.units[0].row / 9;
        if (this.roomCol != col || this.roomRow != row) {
            this.roomCol = col;
            this.roomRow = row;
            for (int other = 0; other < this.unitCount; other++) {
                if (!isInPlayerRoom(other)) {
                    if (this.units[other].fromMap) {
                        this.units[other].dir = 0;
                        this.units[other].hitTimer = 0;
                        this.units[other].hp = getMaxHp(this.units[other].type);
                        placeUnit(other, this.units[other].startCol, this.units[other].startRow);
                        if (!isFlying(other)) {
                            this.units[other].dead = false;
                        }
                    } else {
                        this.unitCount -= this.summonCount;
                        this.summonCount = 0;
                    }
                }
            }
            this.fullRedraw = true;
            return;
        }
    }

    /**
     * Cost is 100L + 6L². From level 40 up it is multiplied by ((L-39)*4/10)+1. Example: L=10
     * costs 1000 + 600 = 1600, and L=45 costs (4500 + 12150) × 3 = 49950.
     */
    private int getLevelCost() {
        if (this.state[21] >= 40) {
            return ((this.state[21] * 100) + (this.state[21] * this.state[21] * 6)) * ((((this.state[21] - 39) * 4) / 10) + 1);
        }
        return (this.state[21] * 100) + (this.state[21] * this.state[21] * 6);
    }

    /**
     * At level 50 or above, the points are zeroed and nothing is gained. Otherwise one call buys
     * at most one level, spending its cost.
     */
    private boolean tryLevelUp() {
        if (this.state[21] >= 50) {
            this.state[22] = 0;
            return false;
        } else if (this.state[22] >= getLevelCost()) {
            this.state[22] -= getLevelCost();
            this.state[21] = this.state[21] + 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps state[32] between 0 and the maximum in state[20].
     */
    private void addMp(int amount) {
        this.state[32] = clip(this.state[32] + amount, 0, this.state[20]);
    }

    // Advances the turn state machine until it has to wait for another frame; false while inactive.
    private boolean runBattleStep() {
        // continue runs the next phase in the same frame. break is reached only when a phase must
        // wait a frame (phase 0 without a plan, mid-walk, mid-animation) or the phase is unknown.
        // Only then is the viewport updated.
        while (true) {
            if (!this.battleActive) {
                return false;
            }
            if (this.battleState == 0) {
                // With status 2, unit 0 cannot plan. Every 20 frames the other units plan and the
                // walk phase starts.
                if (this.state[33] == 2) {
                    this.statusWaitTicks++;
                    if (this.statusWaitTicks >= 20) {
                        this.statusWaitTicks = 0;
                        for (int idx = 1; idx < this.unitCount; idx++) {
                            planAction(idx);
                        }
                        this.phaseTick = 0;
                        this.battleState = 7;
                        this.walkFirst = 1;
                        continue;
                    }
                } else if (countBagItems() < this.lastBagItemCount) {
                    clearBoard();
                    this.aimMode = 0;
                    for (int idx2 = 1; idx2 < this.unitCount; idx2++) {
                        planAction(idx2);
                    }
                    this.phaseTick = 0;
                    this.battleState = 7;
                    this.walkFirst = 1;
                    continue;
                } else if (this.units[0].hp == 0) {
                    this.hitUnit = 0;
                    this.battleState = 6;
                    this.units[0].dead = true;
                    this.state[33] = 0;
                    runScript();
                    this.battleState = 8;
                } else if (planAction(0)) {
                    for (int idx3 = 1; idx3 < this.unitCount; idx3++) {
                        planAction(idx3);
                    }
                    if (this.units[0].action == 4) {
                        this.battleState = 4;
                        this.phaseTick = 0;
                        this.walkFirst = 0;
                        markHitUnits(0);
                    } else if (this.units[0].action == 5) {
                        this.battleState = 7;
                        this.phaseTick = 0;
                        this.walkFirst = 1;
                    } else if (this.units[0].action == 1) {
                        // Action 1 starts phase 1 only under the same state[3] and code test as in
                        // applyUnitAction.
                        if (this.state[3] == 1 && (this.code[this.state[0]] & 255) - 19 == 17) {
                            this.battleState = 1;
                            this.phaseTick = 0;
                            this.walkFirst = 1;
                        }
                    } else if (this.units[0].action == 7) {
                        if (hasPendingAction()) {
                            this.battleState = 5;
                            this.phaseTick = 0;
                            this.walkFirst = 0;
                        } else {
                            this.battleState = 7;
                            this.phaseTick = 0;
                            this.walkFirst = 1;
                        }
                    }
                    continue;
                }
            } else if (this.battleState == 1) {
                // Phase 1 plays action 1, which only clears it, then goes to the walk phase.
                updateKeys();
                runScript();
                applyUnitAction(0, 1);
                this.battleState = 7;
                continue;
            } else if (this.battleState == 2) {
                runScript();
                applyUnitAction(0, 2);
                // targetTileKind holds the tile kind from tryStepTrigger. Kinds 10, 11 and 18 to 37
                // end the turn at once.
                if (this.targetTileKind == 10 || this.targetTileKind == 11 || (18 <= this.targetTileKind && this.targetTileKind <= 37)) {
                    this.battleState = 8;
                } else if (this.walkFirst == 1 && hasPendingAction()) {
                    this.battleState = 5;
                } else {
                    this.battleState = 8;
                }
                continue;
            } else if (this.battleState == 7) {
                // All units take a walk tick. After the fourth tick the next phase is chosen: the
                // tryStepTrigger flag leads to phase 2, pending attacks with walkFirst 1 to phase 5,
                // and otherwise to phase 8.
                for (int idx4 = 0; idx4 < this.unitCount; idx4++) {
                    applyUnitAction(idx4, 5);
                }
                this.phaseTick++;
                if (this.phaseTick >= 4) {
                    this.phaseTick = 0;
                    if (this.walkAccepted) {
                        this.walkAccepted = false;
                        this.battleState = 2;
                        tryTrapTile(this.units[0].col, this.units[0].row);
                    } else if (this.walkFirst == 1 && hasPendingAction()) {
                        this.battleState = 5;
                    } else {
                        this.battleState = 8;
                    }
                    continue;
                }
            } else if (this.battleState == 4) {
                // Unit 0's 12-tick attack. If the target survives and another unit is attacking,
                // phaseTick is back at 0 and the next continue starts a new attack cycle. When no
                // attacker is left, the follow-up phase is chosen.
                applyUnitAction(0, 4);
                this.phaseTick++;
                if (this.phaseTick >= 12) {
                    this.units[this.hitUnit].pose = 8;
                    this.phaseTick = 0;
                    if (this.units[this.hitUnit].hp != 0) {
                        this.hitUnit = findHitUnit();
                        if (this.hitUnit == -1) {
                            clearBoard();
                            this.units[0].action = 0;
                            this.units[0].pose = 8;
                            if (hasPendingAction()) {
                                this.battleState = 5;
                            } else if (this.walkFirst == 0) {
                                this.battleState = 7;
                            } else {
                                this.battleState = 8;
                            }
                        }
                        continue;
                    } else {
                        // A killed target adds getExpReward of its type to the points in state[22],
                        // and phase 6 then resolves the death.
                        this.battleState = 6;
                        this.units[this.hitUnit].dead = true;
                        this.state[22] += getExpReward(this.units[this.hitUnit].type);
                        if (findHitUnit() == -1) {
                            clearBoard();
                        }
                    }
                }
            } else if (this.battleState == 5) {
                // On tick 0, collisions are checked for the first living unit that is attacking.
                // Each tick then plays the first unit whose action 4 or 8 step applies.
                if (this.phaseTick == 0) {
                    this.hitUnit = 0;
                    for (int idx5 = 0; idx5 < this.unitCount; idx5++) {
                        if (!this.units[idx5].dead && this.units[idx5].action == 4) {
                            markHitUnits(idx5);
                            break;
                        }
                    }
                }
                int actor = 0;
                while (actor < this.unitCount && !applyUnitAction(actor, 4) && !applyUnitAction(actor, 8)) {
                    actor++;
                }
                this.phaseTick++;
                if (this.phaseTick >= 12) {
                    clearBoard();
                    this.units[actor].action = 0;
                    this.units[actor].pose = 8;
                    this.units[this.hitUnit].action = 0;
                    this.units[this.hitUnit].pose = 8;
                    this.phaseTick = 0;
                    // If the target unit died, every unit's action is cleared before the death is
                    // scripted. The follow-up phase is then chosen from pending actions and
                    // walkFirst.
                    if (this.units[this.hitUnit].hp == 0) {
                        for (int other = 0; other < this.unitCount; other++) {
                            this.units[other].action = 0;
                            this.units[other].pose = 8;
                        }
                        this.battleState = 6;
                        this.units[this.hitUnit].dead = true;
                        this.state[33] = 0;
                        runScript();
                    }
                    if (hasPendingAction()) {
                        this.battleState = 5;
                    } else if (this.walkFirst == 0) {
                        this.battleState = 7;
                    } else {
                        this.battleState = 8;
                    }
                    continue;
                }
            } else if (this.battleState == 6) {
                // The death of unit 0 ends the turn. Any other death hands play to the next
                // attacking unit or, if none remains, to the follow-up phase.
                if (this.hitUnit == 0) {
                    this.battleState = 8;
                } else {
                    this.hitUnit = findHitUnit();
                    if (this.hitUnit != -1) {
                        this.battleState = 4;
                    } else {
                        clearBoard();
                        this.units[0].action = 0;
                        this.units[0].pose = 8;
                        if (hasPendingAction()) {
                            this.battleState = 5;
                        } else if (this.walkFirst == 0) {
                            this.battleState = 7;
                        } else {
                            this.battleState = 8;
                        }
                    }
                }
                continue;
            } else if (this.battleState == 8) {
                // Turn end: actions are cleared and the countBagItems snapshot is taken. Every 30
                // turns state[45] is redrawn from 0 to 3, and the do-while guarantees the new
                // value differs from the old one. turnCount counts the turns.
                for (int idx7 = this.unitCount - 1; idx7 >= 0; idx7--) {
                    this.units[idx7].action = 0;
                }
                runScript();
                this.battleState = 0;
                this.lastBagItemCount = countBagItems();
                this.state[46] += 1;
                if (this.state[46] >= 30) {
                    this.state[46] = 0;
                    int weather;
                    do {
                        weather = abs(this.random.nextInt()) % 4;
                    } while (weather == this.state[45]);
                    this.state[45] = weather;
                }
                this.turnCount++;
                continue;
            }
            break;
        }
        updateViewport();
        return true;
    }

    /**
     * Tile kinds 4 to 7 are marked with markTileSeen; any other kind returns false without effect.
     */
    private boolean tryTrapTile(int col, int row) {
        switch (getTileKind(col, row)) {
            case 4:
            case 5:
            case 6:
            case 7:
                markTileSeen(col, row);
                return true;
            default:
                return false;
        }
    }

    /**
     * A pending action is a living unit with action 4 or 8. Dead units are ignored even if their
     * action was never cleared.
     */
    private boolean hasPendingAction() {
        for (int unit = 0; unit < this.unitCount; unit++) {
            if (!this.units[unit].dead && (this.units[unit].action == 4 || this.units[unit].action == 8)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowest-index unit for which isHit holds, so hits resolve in array order.
     */
    private int findHitUnit() {
        for (int unit = 0; unit < this.unitCount; unit++) {
            if (isHit(unit)) {
                return unit;
            }
        }
        return -1;
    }

    /**
     * Switching to aim mode marks unit 0's reach, which drawUnit then blinks. Switching back clears
     * the board.
     */
    private void toggleAimMode() {
        this.aimMode = 1 - this.aimMode;
        if (this.aimMode == 0) {
            clearBoard();
        } else {
            markUnitReach(0);
        }
    }

    /**
     * Draws a black 24-px strip with grey lines at y 0 and 22. Bonus icons are computed only
     * when state[40] is 3.
     */
    private void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenSize[1], 24);
        g.setColor(8947848);
        g.drawLine(0, 0, this.screenSize[1], 0);
        g.drawLine(0, 22, this.screenSize[1], 22);
        drawClipped(g, this.images[0], 0, 0, 24, 24, 48, 48);
        boolean weatherBonus = false;
        boolean terrainBonus = false;
        boolean kindAdvantage = false;
        if (this.state[40] == 3) {
            if (matchesWeather(0)) {
                weatherBonus = true;
            }
            if (isOnTerrain(0)) {
                terrainBonus = true;
            }
            if (this.battleState == 4 && hasKindAdvantage(0, this.hitUnit)) {
                kindAdvantage = true;
            }
        }
        if (this.animTick % 7 == 0 && weatherBonus) {
            drawClipped(g, this.images[0], 76, 0, 24, 24, 72, 120);
        } else {
            // The icon row is chosen by state[45] (0 to 3). Rows are 12 px, doubled for the sheet.
            drawClipped(g, this.images[0], 76, 0, 24, 24, 0, (24 + (this.state[45] * 12)) * 2);
        }
        drawClipped(g, this.images[0], 152, 0, 24, 24, 48, 72);
        if (this.state[33] == 0) {
            drawClipped(g, this.images[0], 24, 4, 52, 12, 0, 0);
        } else {
            drawClipped(g, this.images[0], 24, 4, 52, 12, 0, 12);
        }
        drawClipped(g, this.images[0], 100, 4, 52, 12, 0, 24);
        // The covered width is 52 - cur*52/max. Example: 30 of 120 covers 52 - 13 = 39 px from x
        // 26, leaving 13 px showing. The second bar is covered from its right end at x 150.
        int hpHide = 52 - ((this.state[31] * 52) / this.state[19]);
        int mpHide = 52 - ((this.state[32] * 52) / this.state[20]);
        g.setColor(0);
        g.fillRect(26, 6, hpHide, 8);
        g.fillRect(150 - mpHide, 6, mpHide, 8);
        drawNumber(g, this.state[31], 13, 5, 0, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, this.state[32], 75, 5, 0, Graphics.TOP | Graphics.RIGHT);
        // The lower icons flash every 2 ticks during an hasKindAdvantage attack, or every 7 ticks
        // under the terrain condition. The early return skips the normal second icon on that
        // flashing frame.
        if (this.state[40] == 3 && !this.statusShown && this.state[43] == 0) {
            if (this.animTick % 2 == 0 && kindAdvantage) {
                drawClipped(g, this.images[0], 140, 180, 24, 24, 72, 120);
            } else {
                drawClipped(g, this.images[0], 140, 180, 24, 24, 24, (24 + (((this.state[35] + 3) % 4) * 12)) * 2);
            }
            if (this.animTick % 7 == 0 && terrainBonus) {
                drawClipped(g, this.images[0], 150, 170, 24, 24, 72, 120);
                return;
            }
            drawClipped(g, this.images[0], 150, 170, 24, 24, 24, (24 + (this.state[35] * 12)) * 2);
        }
    }

/*
 * Draws parts of a turn-based board game on a MIDP canvas and runs the bytecode interpreter behind
 * its script. loadResources fills the register array state, the constant pool, the entry table
 * entryPoints, the strings and the code bytes. runScript then chains opcode handlers that all read
 * and move the program counter kept in state[0]. The same state array feeds the status and map
 * screens and is written to or read from the record store from slot 15 onward. Board helpers keep
 * an 11 by 11 window of cell bytes, placed relative to the cursor, with a dirty flag per cell.
 * loadResources must run before runScript, because the handlers index code, entryPoints and
 * constants directly.
 */

    /**
     * Draws only while statusShown is set: the bar at the top, the panel background, a portrait with
     * an optional overlay picked by state[33], three bars labelled from state[21], state[22] and
     * gold, then two groups of four unit bars.
     */
    private void drawInfoPanel(Graphics g) {
        if (this.statusShown) {
            int statusHeight = 24; // 状态栏高度
            
            drawHud(g);

            g.setColor(0x442222);
            g.fillRect(0, statusHeight, this.screenSize[1], this.screenSize[2] - statusHeight);

            g.setColor(0x8251FF);
            g.fillRect(4, 28, 55, 58);
            drawClipped(g, this.images[14], 4, 28, 55, 58, 0, 0);

            if (this.state[33] == 1) {
                drawClipped(g, this.images[0], 4, 28, 18, 18, 36, 272);
            } else if (this.state[33] == 2) {
                drawClipped(g, this.images[0], 4, 28, 18, 18, 36, 290);
            }

            // 绘制级别
            g.setColor(0xFFFFFF);
            g.drawString("级别", 92, 30, Graphics.RIGHT | Graphics.TOP);
            // Bar width is value * 2 * 3 / 4 in integer steps, so 20 gives 40, 120, then 30
            // pixels.
            int barWidth = this.state[21] * 2 * 3 / 4;
            g.setColor(0x8251FF);
            g.fillRect(96, 34, barWidth, 8);
            // The frame strip is drawn after the fill so it covers the bar's edges.
            drawClipped(g, this.images[0], 94, 32, 78, 12, 0, 326);

            drawNumber(g, this.state[21], 83, 17, 0, Graphics.RIGHT | Graphics.TOP);
            // 绘制经验值
            barWidth = (this.state[22] * 50) / getLevelCost();
            g.setColor(0xFFFFFF);
            g.drawString("经验", 92, 51, Graphics.RIGHT | Graphics.TOP);
            g.setColor(0x8251FF);
            // The fraction of getLevelCost() is first scaled to 50, then by 3/2, so a full cost
            // gives a 75 pixel bar.
            g.fillRect(96, 55, barWidth * 2 * 3 / 4, 8);
            drawClipped(g, this.images[0], 94, 53, 78, 12, 0, 326);

            drawNumber(g, this.state[22], 83, 27, 0, Graphics.RIGHT | Graphics.TOP);

            // 绘制金钱
            barWidth = (gold * 50) / 999;
            g.setColor(0xFFFFFF);
            g.drawString("金钱", 92, 72, Graphics.RIGHT | Graphics.TOP);
            g.setColor(0x8251FF);
            // Gold of 200 gives 200 * 50 / 999 = 10, drawn 15 pixels wide.
            g.fillRect(96, 76, barWidth * 2 * 3 / 4, 8);
            drawClipped(g, this.images[0], 94, 74, 78, 12, 0, 326);

            drawNumber(g, gold, 83, 38, 0, Graphics.RIGHT | Graphics.TOP);

            // 绘制角色信息面板
            drawClipped(g, this.images[0], 12, 98, 45, 45, 63, 200);
            // The first group shows state[23..26] and the second state[27..30], each scaled by 3/4
            // before drawStatBar doubles it.
            for (int i = 0; i < 4; i++) {
                int y = 78 + i * 12 + 20;
                drawStatBar(g, 70, y, this.state[23 + i] * 3 / 4, i, 0);
            }
            drawClipped(g, this.images[0], 12, 151, 45, 45, 63, 245);
            for (int i = 0; i < 4; i++) {
                int y = 131 + i * 12 + 20;
                drawStatBar(g, 70, y, this.state[27 + i] * 3 / 4, i, 1);
            }
        }
    }

    /**
     * Draws a 9 by 9 icon, a coloured bar j * 2 wide, and a 93 by 9 frame; i picks the icon row
     * and colour and must be 0 to 3, and type picks the frame row (0 gives source y 308, 1 gives
     * 317).
     */
    private void drawStatBar(Graphics g, int x, int y, int barLength, int kind, int frameRow) {
        // 绘制属性条
        final int iconSize = 9;
        drawClipped(g, this.images[0], x, y, iconSize, iconSize, 54, 36 + kind * iconSize + 200);
        x += iconSize;
        g.setColor(new int[]{0xFF0000, 0x4593D1, 0xFFFF00, 0x00A651}[kind]);
        g.fillRect(x + 2, y + 2, barLength * 2, 6);

        drawClipped(g, this.images[0], x, y, 93, iconSize, 0, 108 + frameRow * iconSize + 200);
    }

    /**
     * Draws only while goldBadgeShown is set, showing the gold amount followed by G, e.g. "200G",
     * inside a frame two cells plus six pixels wide, set above the vertical middle of the screen.
     */
    private void drawGoldBadge(Graphics g) {
        if (goldBadgeShown) {
            int w = this.cellWidth * 2 + 3 * 2;
            int frameHeight = this.lineHeight + 3 * 2;
            this.drawFrame(g, 0, this.screenSize[2] / 2 - frameHeight, w, frameHeight);
            String text = gold + "G";

            g.setColor(0xFFFFFF);
            if (text != null) {
                g.drawString(text, (w - 4) * 2,
                        8 + this.screenSize[2] + this.lineHeight - frameHeight * 2 - (this.font.getHeight() >> 1),
                        Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    /**
     * Reads a window cell for board coordinates (col, row); the window's top left is
     * (roomCol * 9 - 1, roomRow * 9 - 1).
     */
    private int boardValueAt(int col, int row) {
        int x = this.roomCol * 9 - 1;
        int y = this.roomRow * 9 - 1;
        // With roomCol 1 and roomRow 0 the origin is (8, -1), so point (10, 2) gives local
        // column 2, row 3 and index 35; Java's % keeps the dividend's sign, so points left of or
        // above the origin must not be passed.
        int local = (col - x) % 11;
        int baseY = (row - y) % 11;
        return this.boardCells[baseY * 11 + local];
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
     * Rebuilds the whole window for one unit: cells covered by its shape take its kind and
     * every other cell reverts to 8.
     */
    private void markUnitReach(int idx) {
        for (int i = 0; i < 121; i++) {
            int x0 = this.roomCol * 9 - 1;
            int y0 = this.roomRow * 9 - 1;
            int x = x0 + (i % 11);
            int y = y0 + (i / 11);
            // Covered cells are flagged even when their value is unchanged, while other cells are
            // flagged only when they change.
            if (unitOccupies(idx, x, y)) {
                this.boardCells[i] = (byte) this.units[idx].kind;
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
     * from reachShapes, rotated by its facing.
     */
    private boolean unitOccupies(int idx, int x, int y) {
        int shape = this.units[idx].reachShape;
        for (int i = 0; i < reachShapes[shape].length; i++) {
            // 获取棋子的形状偏移
            int offsetX = reachShapes[shape][i][0];
            int offsetY = reachShapes[shape][i][1];
            // 根据朝向进行修正
            if (this.units[idx].dir == 3) {
                offsetX = -offsetX;
                offsetY = -offsetY;
            } else if (this.units[idx].dir == 0) {
            } else if (this.units[idx].dir == 1) {
                int t = offsetX;
                offsetX = -offsetY;
                offsetY = t;
            } else if (this.units[idx].dir == 2) {
                int t = offsetX;
                offsetX = offsetY;
                offsetY = -t;
            }
            if (x == this.units[idx].col + offsetX && y == this.units[idx].row + offsetY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only tile kinds 18 to 27 take part; the map is scanned row by row and the first other cell
     * of the same kind is used.
     */
    private boolean tryWarp(int col, int row) {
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
     * A summon is refused after three successes counted by summonCount, and on any cell
     * isBlockedOrOccupied reports; the count rises only when spawnUnit is reached.
     */
    private boolean trySummon(int type, int col, int row) {
        if (this.summonCount >= 3) {
            return false;
        }

        if (isBlockedOrOccupied(col, row)) {
            return false;
        }

        spawnUnit(type, col, row, false);
        this.summonCount++;
        return true;
    }

    private void moveMapCursor() {
        // The order in which the selection cycles through the six values of state[42].
        int[] cycleOrder = new int[]{0, 1, 5, 4, 2, 3};
        int idx = 0;
        // If state[42] is not in the list, idx ends at 6, so a step forward gives 1 and a step
        // back gives 3.
        for (idx = 0; idx < cycleOrder.length && cycleOrder[idx] != this.state[42]; idx++) {
        }
        // Every key test starts from the same idx, so pressing two forward keys at once still
        // moves one step.
        if (isUpKeyPressed()) {
            this.state[42] = cycleOrder[(idx + 1) % cycleOrder.length];
        }
        if (isRightKeyPressed()) {
            this.state[42] = cycleOrder[(idx + 1) % cycleOrder.length];
        }
        if (isDownKeyPressed()) {
            this.state[42] = cycleOrder[(idx + cycleOrder.length - 1) % cycleOrder.length];
        }
        if (isLeftKeyPressed()) {
            this.state[42] = cycleOrder[(idx + cycleOrder.length - 1) % cycleOrder.length];
        }
    }

    /**
     * Draws the map background below the 24 pixel bar, a 24 by 24 marker placed from
     * mapMarkerPositions for state[42], and the label for that value; values outside 0 to 5 get no
     * label.
     */
    private void drawWorldMap(Graphics g) {
        int y = 24;
        drawClipped(g, this.images[8], 0, y, this.screenSize[1], this.screenSize[2] - y, 0, 0);
        drawClipped(g, this.images[24], mapMarkerPositions[this.state[42]][0] - 16,
                mapMarkerPositions[this.state[42]][1] + 6, 24, 24, 0, 0);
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
     * Reads until the buffer is full or the stream ends: one read may return fewer bytes.
     */
    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        int done = 0, got;
        while (done < buffer.length && (got = in.read(buffer, done, buffer.length - done)) > 0)
            done += got;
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
        int outIndex = 0;
        for (int i = 0; i < length; i += 2) {
            out[outIndex] = (char) (bytes[i + 1] << 8);
            out[outIndex] |= bytes[i] & 0xFF;
            outIndex++;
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
            if ((is = getClass().getResourceAsStream("script.wfb")) != null) {
                this.code = new byte[29285];
                readFully(is, this.code);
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

            char[] stringChars = null;
            System.gc();
            if ((is = getClass().getResourceAsStream("string.wfb")) != null) {

                byte[] charBuf = new byte[17702];
                // The first two bytes of the string file are skipped before decoding.
                is.skip(2);
                readFully(is, charBuf);
                stringChars = decodeChars(charBuf, charBuf.length);

                is.close();
                System.gc();
            }

            int charPos = 0;
            char[] chars = new char[1024];
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = stringChars[charPos++];
                    // A carriage return ends each string, and the char after it is skipped as
                    // well.
                    if (stringChars[charPos - 1] != '\r') {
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

            this.entryCount = readInt32(pos);
            this.entryPoints = new int[this.entryCount];
            pos += 4;
            for (int i = 0; i < this.entryCount; i++) {
                this.entryPoints[i] = readInt32(pos);
                pos += 4;
            }

            len = readInt32(pos);
            byte[] newCode = new byte[len];
            pos += 4;
            for (int i = 0; i < newCode.length; i++) {
                newCode[i] = this.code[pos + i];
            }
            // Replacing the buffer makes offset 0 the first code byte, which the handlers and
            // entryPoints offsets rely on.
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
                this.state[0] = this.entryPoints[this.state[1]];
            }
            int lastPc;
            do {
                lastPc = this.state[0];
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
            } while (lastPc != this.state[0]);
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
            this.state[39] = this.units[0].dir;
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
            // Entry i covers entryPoints[i] up to entryPoints[i + 1]; an address at or past the
            // last entry leaves state[1] as it was.
            for (int i = 0; i < this.entryCount - 1; i++) {
                if (this.entryPoints[i] <= this.state[0] && this.state[0] < this.entryPoints[i + 1]) {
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
    private void toggleCreditsScreen() {
        if (this.state[40] == 1) {
            this.state[40] = 10;
        } else {
            this.state[40] = 1;
        }
        this.infoScreenOpen = true;
        this.repaint();
    }

    /**
     * state[40] alternates between 1 and 11; from 10 it goes back to 1.
     */
    private void toggleHelpScreen() {
        if (this.state[40] == 1) {
            this.state[40] = 11;
        } else {
            this.state[40] = 1;
        }
        this.infoScreenOpen = true;
        this.repaint();
    }

    private void toggleMusicSetting() {
        toggleMusic();
    }

/*
 * Interprets a compact bytecode script that drives the game's dialogs, menus, movement, map edits,
 * stats and music, one instruction per call. The opcode byte sits at code[state[0]], and its
 * 16-bit operands follow at offsets 1, 3 and 5, each passed through resolveOperand. The int array
 * state is the interpreter's register file: state[0] is the program counter, state[15] receives
 * results, and state[3] marks an instruction that spans several frames. A true return makes the
 * caller stop until the next frame, so the same instruction runs again; false lets it go on to the
 * next instruction.
 */

	// Executes the script instruction at state[0]; returns true when execution should stop for now.
	private boolean runScriptOp() {
		int op;
		// The stored byte is read unsigned and shifted down by 19, so byte 19 is case 0. Each
		// instruction's length is 1 plus 2 per operand, which is why advancePc is passed 1, 3, 5
		// or 7.
		switch (op = (this.code[this.state[0]] & 0xFF) - 19) {
		case 0:
			// Skips one operand and does nothing else.
			this.advancePc(3);
			return false;
		case 1:
			this.stopAllPlayers();
			midlet.exitApp();
			return true;
		case 2:
			// The counter moves past this instruction before saving, so the saved state already
			// points at the next instruction.
			this.advancePc(1);
			return this.saveRecords(this.state);
		case 3:
			return this.saveRegister();
		case 4:
			this.advancePc(1);
			return this.loadRecords(this.state);
		case 5:
			return this.loadRegister();
		case 6: {
			int maximum = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// A zero bound would make the modulo throw ArithmeticException, so the result is
			// simply 0 then.
			if (maximum == 0) {
				this.state[15] = 0;
			} else {
				// The remainder keeps the sign of nextInt, so abs folds it back. For example,
				// nextInt -17 with bound 5 gives -2, and the result is 2. A result always lies
				// between 0 and |bound| - 1.
				this.state[15] = this.abs(this.random.nextInt() % maximum);
			}

			this.advancePc(3);
			return false;
		}
		case 7:
			return this.loadItemTable();
		case 8:
			return this.loadUnitTypeTable();
		case 9:
			return this.loadMapTable();
		case 10: {
			int x = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int y = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			// Anything outside the 31 by 13 grid yields -1 instead of an index error. For example,
			// (2, 5) reads index 31.
			if (x < 0 || x >= 31 || y < 0 || y >= 13) {
				this.state[15] = -1;
			} else {
				this.state[15] = this.unitTypeStats[x * 13 + y];
			}

			this.advancePc(5);
			return false;
		}
		case 11: {
			int next = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// Modes outside 0 to 4 are ignored, but the instruction is still consumed.
			if (next >= 0 && next < 5) {
				this.setState(next);
			}

			this.advancePc(3);
			return false;
		}
		case 12:
			// First frame: arms the wait and switches to mode 1. Later frames poll keys, and the
			// method returns true until one of them matters.
			if (this.state[3] == 0) {
				this.state[3] = 1;
				if (this.state[40] != 1) {
					this.setState(1);
				}
			} else {
				if (this.isConfirmPressed()) {
					this.dialogOpen = false;
					this.menuDepth = 0;
					this.paused = false;
					this.itemPicked = false;
					this.resetKeys();
					// titleChoice chooses the effect: 6 sends a request built from the payment
					// fields to the platform and exits, 4 and 3 toggle the about and help screens
					// unless infoScreenOpen is set, and 2 toggles music. Any other value is written
					// to state[15].
					if (this.titleChoice == 6) {
						try {
							System.out.println(String.valueOf(WizFan_7610.gameCanvas.sending) + WizFan_7610.gameCanvas.labelPositions);
							midlet.platformRequest(String.valueOf(WizFan_7610.gameCanvas.sending) + WizFan_7610.gameCanvas.labelPositions);
							midlet.exitApp();
						} catch (Exception e) {
						}
						return true;
					}
					if (this.titleChoice == 4) {
						if (!this.infoScreenOpen) {
							this.toggleCreditsScreen();
						}
						return true;
					}
					if (this.titleChoice == 3) {
						if (!this.infoScreenOpen) {
							this.toggleHelpScreen();
						}
						return true;
					}
					if (this.titleChoice == 2) {
						this.toggleMusicSetting();
						return true;
					}
					this.state[15] = this.titleChoice;
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}
				if (this.isRightSoftPressed()) {
					this.resetKeys();
					if (this.titleChoice == 6) {
						try {
							System.out.println(String.valueOf(WizFan_7610.gameCanvas.sending) + WizFan_7610.gameCanvas.labelPositions);
							midlet.platformRequest(String.valueOf(WizFan_7610.gameCanvas.sending) + WizFan_7610.gameCanvas.labelPositions);
							midlet.exitApp();
						} catch (Exception e) {
						}
						return true;
					}
					if (this.titleChoice == 4) {
						if (!this.infoScreenOpen) {
							this.toggleCreditsScreen();
						}
						return true;
					}
					if (this.titleChoice == 3) {
						if (!this.infoScreenOpen) {
							this.toggleHelpScreen();
						}
						return true;
					}
					if (this.titleChoice == 2) {
						this.toggleMusicSetting();
						return true;
					}
					this.state[3] = 0;
					this.advancePc(1);
					// The right soft key leaves the same special values, but it reports only 5 and
					// reports 0 for
					// anything else.
					if (this.titleChoice == 5) {
						this.state[15] = this.titleChoice;
					} else {
						this.state[15] = 0;
					}
					return false;
				}
				if (this.isLeftSoftPressed()) {
					this.infoScreenOpen = false;
					this.helpPage = 0;
					this.resetKeys();
					this.state[3] = 0;
					this.advancePc(1);
					// The left soft key reports -2 and goes back to the title (mode 1).
					this.state[15] = -2;
					this.state[40] = 1;
					return false;
				}
			}

			return true;
		case 13:
			if (this.state[3] == 0) {
				this.state[3] = 1;
				if (this.state[40] != 4) {
					this.setState(4);
				}
			} else {
				this.moveMapCursor();
				if (this.isConfirmPressed() || this.isRightSoftPressed()) {
					this.resetKeys();
					// Returns the cell the map cursor was on, which moveMapCursor keeps in
					// state[42].
					this.state[15] = this.state[42];
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}
			}

			return true;
		case 14:
			if (this.helpRequested) {
				if (this.state[3] == 0) {
					this.state[3] = 1;
					this.state[40] = 11;
					// dialogCount is set aside while the menu is open and restored when the left
					// soft key closes it. menuDepth is stepped back by one on every exit path.
					this.savedDialogCount = this.dialogCount;
					this.dialogCount = 0;
				} else if (this.isLeftSoftPressed()) {
					this.helpRequested = false;
					this.helpPage = 0;
					this.resetKeys();
					this.state[3] = 0;
					this.state[40] = 3;
					this.advancePc(1);
					this.dialogCount = this.savedDialogCount;
					this.menuDepth--;
					return false;
				}

				return true;
			} else {
				if (this.state[3] == 0) {
					this.state[3] = 1;
					this.state[40] = 3;
					this.statusShown = true;
				} else if (this.isLeftSoftPressed()) {
					this.statusShown = false;
					this.fullRedraw = true;
					this.resetKeys();
					this.state[3] = 0;
					this.advancePc(1);
					this.menuDepth--;
					return false;
				}

				// Flushes the screen on every waiting frame while the choice is pending.
				this.flushScreen();
				return true;
			}
		case 15:
			if (this.state[3] == 0) {
				this.state[3] = 1;
				// Turns the operand into a countdown; each frame removes 1000 / screenSize[6]. For
				// example, an operand of 2000 gives 100, and with screenSize[6] = 50 the wait
				// lasts five frames.
				this.waitTimer = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)) / 20;
			} else {
				this.waitTimer -= 1000 / this.screenSize[6];
				if (this.waitTimer <= 0) {
					this.waitTimer = 0;
					this.state[3] = 0;
					this.advancePc(3);
					return false;
				}
			}

			return true;
		case 16:
			if (this.state[3] == 0) {
				this.state[3] = 1;
			} else {
				// 999 means that no key was seen. The checks run in a fixed order, so when several
				// keys are down the last match wins: the left soft key (-2) beats the right
				// soft key (-1), which beats the others.
				this.state[15] = 999;
				if (this.isConfirmPressed()) {
					this.state[15] = 0;
				}

				if (this.isUpKeyPressed()) {
					this.state[15] = 1;
				}

				if (this.isDownKeyPressed()) {
					this.state[15] = 2;
				}

				if (this.isLeftKeyPressed()) {
					this.state[15] = 3;
				}

				if (this.isRightKeyPressed()) {
					this.state[15] = 4;
				}

				if (this.isRightSoftPressed()) {
					this.state[15] = -1;
				}

				if (this.isLeftSoftPressed()) {
					this.state[15] = -2;
				}

				if (this.state[15] != 999) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}
			}

			return true;
		case 17:
			if (this.state[3] == 0) {
				this.state[3] = 1;
				this.battleActive = true;
			} else {
				// Waits on battleState. The right soft key while it is 0 leaves with -1. States 1
				// and 2 copy targetTileKind, targetCol and targetRow into state[15] to state[17].
				// State 6 reports 400 plus the target unit's kind, and state 8 reports 999.
				if (this.battleState == 0 && this.isRightSoftPressed()) {
					this.battleActive = false;
					this.resetKeys();
					this.state[15] = -1;
					this.state[3] = 0;
					this.advancePc(1);
					this.paused = true;
					this.menuDepth = 0;
					return false;
				}

				if (this.battleState == 1 || this.battleState == 2) {
					this.battleActive = false;
					this.state[15] = this.targetTileKind;
					this.state[16] = this.targetCol;
					this.state[17] = this.targetRow;
					this.state[3] = 0;
					this.advancePc(1);
					this.fullRedraw = true;
					return false;
				}

				if (this.battleState == 6) {
					this.battleActive = false;
					this.state[15] = 400 + this.units[this.hitUnit].kind;
					this.state[3] = 0;
					this.advancePc(1);
					this.fullRedraw = true;
					return false;
				}

				if (this.battleState == 8) {
					this.battleActive = false;
					this.state[15] = 999;
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}
			}

			// Clears paused on every frame the battle is still running.
			this.paused = false;
			return true;
		case 18:
			this.pushDialog();
			this.advancePc(1);
			return false;
		case 19:
			this.showDialog(17, "", -1, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), this.resolveOperand(this.readInt16(this.state[0] + 1 + 2)) + 12, 0, 0,
					true, true);
			this.advancePc(5);
			return false;
		case 20:
			this.showDialog(17, "", -1, 0, 12, this.screenSize[1] / 2, 51, false, false);
			this.advancePc(1);
			return false;
		case 21:
			// The y position is half of screenSize[2] and the height is one text line plus 4.
			this.showDialog(17, "", -1, 0, this.screenSize[2] / 2, this.screenSize[1] / 2, this.lineHeight + 4, false, false);
			this.advancePc(1);
			return false;
		case 22:
			this.popDialog();
			this.advancePc(1);
			return false;
		case 23:
			this.state[15] = this.dialogCount;
			this.advancePc(1);
			return false;
		case 24:
			this.goldBadgeShown = true;
			this.advancePc(1);
			return false;
		case 25:
			this.goldBadgeShown = false;
			this.advancePc(1);
			return false;
		case 26:
			return this.showMessage();
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			// Opcodes 27 to 36 pick page op - 27, from 0 to 9, in state[44]. In mode 3, opcode 27
			// also returns state[43] from 6 to 0, and any other opcode in the group moves it from
			// 0 to 6. For example, opcode 30 selects page 3. fullRedraw is raised only when a value
			// really changes.
			if (this.state[40] == 3) {
				if (this.state[43] == 6 && op == 27) {
					this.state[43] = 0;
					this.fullRedraw = true;
				} else if (this.state[43] == 0 && op != 27) {
					this.state[43] = 6;
					this.fullRedraw = true;
				}
			}

			if (this.state[44] != op - 27) {
				this.state[44] = op - 27;
				this.fullRedraw = true;
			}

			return this.showMessage();
		case 37: {
			String text = "";
			// The operand indexes strings directly and is not passed through resolveOperand.
			text += this.strings[this.readInt16(this.state[0] + 1 + 0)];
			this.showDialogAt(this.topPanelIndex(), 17, text, -1);
			this.advancePc(3);
			return false;
		}
		case 38: {
			String text = "";
			text += this.strings[this.readInt16(this.state[0] + 1 + 0)];
			this.refreshDialogText(this.topPanelIndex(), text);
			this.advancePc(3);
			return false;
		}
		case 39: {
			String text = "";
			int value = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			text += value;
			this.refreshDialogText(this.topPanelIndex(), text);
			this.advancePc(3);
			return false;
		}
		case 40: {
			String text = "";
			// The resolved value is mapped through itemNameIds before the string lookup.
			text += this.strings[this.itemNameIds[this.resolveOperand(this.readInt16(this.state[0] + 1 + 0))]];
			this.refreshDialogText(this.topPanelIndex(), text);
			this.advancePc(3);
			return false;
		}
		case 41: {
			int slot = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));

			// Only the first entry whose id matches is used. If none matches, the panel text is
			// left as it was.
			for (int i = 0; i < this.mapCount; ++i) {
				if (this.mapIds[i] == slot) {
					String text = "";
					text += this.strings[this.mapNameIds[i]];
					if (this.mapFloors[i] >= 0) {
						// An offset of 0 or more is shown one higher with "F" after it, and a
						// negative one as "B" followed by its magnitude. For example, 2 gives "3F"
						// and -1 gives "B1".
						text += this.mapFloors[i] + 1;
						text += "F";
					} else {
						text += "B";
						text += -this.mapFloors[i];
					}

					this.refreshDialogText(this.topPanelIndex(), text);
					break;
				}
			}

			this.advancePc(3);
			return false;
		}
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			// Five groups of eleven opcodes each map to a count from 2 to 12 plus one pattern of
			// three flags. For example, opcode 57 calls showChoiceMenu(6, false, true, false).
			return this.showChoiceMenu(2 + (op - 42), false, false, false);
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
			return this.showChoiceMenu(2 + (op - 53), false, true, false);
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
			return this.showChoiceMenu(2 + (op - 64), true, false, false);
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
			return this.showChoiceMenu(2 + (op - 75), true, true, false);
		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
			return this.showChoiceMenu(2 + (op - 86), true, true, true);
		case 97: {
			int count = 0;

			// Counts how many of the six slots state[47] to state[52] hold the resolved operand.
			for (int i = 0; i < 6; ++i) {
				if (this.state[47 + i] == this.resolveOperand(this.readInt16(this.state[0] + 1 + 0))) {
					++count;
				}
			}

			this.state[15] = count;
			this.advancePc(3);
			return false;
		}
		case 98: {
			int count = 0;

			for (int i = 0; i < 6; ++i) {
				if (this.state[47 + i] != 0) {
					++count;
				}
			}

			this.state[15] = count;
			this.advancePc(1);
			return false;
		}
		case 99: {
			int count = 0;

			for (int i = 0; i < 6; ++i) {
				// Counts the slots whose value is 1, 2, 3 or 4.
				if (this.state[47 + i] == 1 || this.state[47 + i] == 2 || this.state[47 + i] == 3 || this.state[47 + i] == 4) {
					++count;
				}
			}

			this.state[15] = count;
			this.advancePc(1);
			return false;
		}
		case 100:
			return this.readSlot();
		case 101:
			return this.giveItem();
		case 102:
			return this.removeItem();
		case 103:
			return this.buyItem();
		case 104:
			return this.sellItem();
		case 105:
			return this.chooseBagItem();
		case 106:
			return this.choosePotion();
		case 107:
			return this.buyFromList();
		case 108:
			return this.sellFromList();
		case 109: {
			int gain = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// Current HP is capped by state[19], and the first unit's hp is clamped to the same
			// range so the two stay in step.
			this.adjustStat(31, gain, 0, this.state[19]);
			if (this.unitCount > 0) {
				this.units[0].hp = this.clip(this.units[0].hp + gain, 0, this.state[19]);
			}

			this.advancePc(3);
			return false;
		}
		case 110:
			// Same as above for the stat whose cap is state[20].
			this.adjustStat(32, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), 0, this.state[20]);
			this.advancePc(3);
			return false;
		case 111:
			this.adjustStat(19, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), 0, 999);
			this.advancePc(3);
			return false;
		case 112:
			this.adjustStat(20, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), 0, 999);
			this.advancePc(3);
			return false;
		case 113:
			this.adjustStat(36, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), 0, 999);
			this.advancePc(3);
			return false;
		case 114: {
			int amount = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// The second operand picks the stat, counted from 23, and the range is 0 to 60. For
			// example, a second operand of 2 targets 25. The next opcode does the same starting at
			// 27.
			this.adjustStat(23 + this.resolveOperand(this.readInt16(this.state[0] + 1 + 2)), amount, 0, 60);
			this.advancePc(5);
			return false;
		}
		case 115: {
			int amount = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			this.adjustStat(27 + this.resolveOperand(this.readInt16(this.state[0] + 1 + 2)), amount, 0, 60);
			this.advancePc(5);
			return false;
		}
		case 116:
			if (this.tryLevelUp()) {
				this.state[15] = 1;
			} else {
				this.state[15] = 0;
			}

			this.advancePc(1);
			return false;
		case 117:
			if (this.unitCount > 0) {
				this.placeUnit(0, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)),
						this.resolveOperand(this.readInt16(this.state[0] + 1 + 2)));
				// The viewport follows only when a unit exists, but the script target is refreshed
				// either way.
				this.updateViewport();
			}

			this.refreshScriptTarget();
			this.advancePc(5);
			return false;
		case 118:
			// Facing codes, as the step opcodes show: 3 is up, 0 is down, 1 is left and 2 is
			// right.
			this.units[0].dir = 3;
			this.refreshScriptTarget();
			this.advancePc(1);
			return false;
		case 119:
			this.units[0].dir = 0;
			this.refreshScriptTarget();
			this.advancePc(1);
			return false;
		case 120:
			this.units[0].dir = 1;
			this.refreshScriptTarget();
			this.advancePc(1);
			return false;
		case 121:
			this.units[0].dir = 2;
			this.refreshScriptTarget();
			this.advancePc(1);
			return false;
		case 122:
			if (this.state[3] == 0) {
				this.units[0].dir = 3;
				// The grid position changes at once if the target tile is free, and then four
				// frames slide the sprite 3, 2, 2 and 2 pixels, 9 in total. If the tile is
				// blocked, the unit only turns, and the instruction ends on the same call.
				if (!this.isBlockedOrOccupied(this.units[0].col, this.units[0].row - 1)) {
					this.state[3] = 1;
					this.stepFrame = 0;
					this.units[0].row--;
					this.refreshScriptTarget();
					return true;
				}

				this.advancePc(1);
				this.refreshScriptTarget();
				return false;
			} else {
				// stepFrame counts the slide frames. When it reaches 4, the flag is cleared and the
				// instruction is finished.
				if (this.stepFrame == 0) {
					this.units[0].py -= 3;
				} else {
					this.units[0].py -= 2;
				}

				++this.stepFrame;
				if (this.stepFrame >= 4) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}

				return true;
			}
		case 123:
			if (this.state[3] == 0) {
				this.units[0].dir = 0;
				if (!this.isBlockedOrOccupied(this.units[0].col, this.units[0].row + 1)) {
					this.state[3] = 1;
					this.stepFrame = 0;
					this.units[0].row++;
					this.refreshScriptTarget();
					return true;
				}

				this.advancePc(1);
				this.refreshScriptTarget();
				return false;
			} else {
				if (this.stepFrame == 0) {
					this.units[0].py += 3;
				} else {
					this.units[0].py += 2;
				}

				++this.stepFrame;
				if (this.stepFrame >= 4) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}

				return true;
			}
		case 124:
			if (this.state[3] == 0) {
				this.units[0].dir = 1;
				if (!this.isBlockedOrOccupied(this.units[0].col - 1, this.units[0].row)) {
					this.state[3] = 1;
					this.stepFrame = 0;
					this.units[0].col--;
					this.refreshScriptTarget();
					return true;
				}

				this.advancePc(1);
				this.refreshScriptTarget();
				return false;
			} else {
				if (this.stepFrame == 0) {
					this.units[0].px -= 3;
				} else {
					this.units[0].px -= 2;
				}

				++this.stepFrame;
				if (this.stepFrame >= 4) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}

				return true;
			}
		case 125:
			if (this.state[3] == 0) {
				this.units[0].dir = 2;
				if (!this.isBlockedOrOccupied(this.units[0].col + 1, this.units[0].row)) {
					this.state[3] = 1;
					this.stepFrame = 0;
					this.units[0].col++;
					this.refreshScriptTarget();
					return true;
				}

				this.advancePc(1);
				this.refreshScriptTarget();
				return false;
			} else {
				if (this.stepFrame == 0) {
					this.units[0].px += 3;
				} else {
					this.units[0].px += 2;
				}

				++this.stepFrame;
				if (this.stepFrame >= 4) {
					this.state[3] = 0;
					this.advancePc(1);
					return false;
				}

				return true;
			}
		case 126:
			if (this.unitCount > 0) {
				int popupStyle = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
				// Clamps the attack type to the range 0 to 2.
				popupStyle = this.clip(popupStyle, 0, 2);
				this.applyDamage(0, this.resolveOperand(this.readInt16(this.state[0] + 1 + 0)), popupStyle);
			}

			this.refreshScriptTarget();
			this.advancePc(5);
			return false;
		case 127:
			if (this.unitCount > 0) {
				this.tryWarp(this.units[0].col, this.units[0].row);
			}

			this.advancePc(1);
			return false;
		case 128: {
			// Picks a random starting direction from 0 to 3, then tries all four neighbours in
			// turn. For example, a start of 2 tries the deltas in the order 2, 3, 0, 1. The first
			// summon that succeeds sets the result to 1.
			int startDir = this.abs(this.random.nextInt()) % 4;
			int unitType = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 4));
			this.state[15] = 0;

			for (int i = 0; i < 4; ++i) {
				if (this.trySummon(unitType, col + moveDeltas[(startDir + i) % 4][0], row + moveDeltas[(startDir + i) % 4][1])) {
					this.state[15] = 1;
					break;
				}
			}

			this.advancePc(7);
			return false;
		}
		case 129: {
			int unitType = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 4));
			// Spawns only kinds 1 to 30, and only on a free tile. The result is 0 either way.
			if (1 <= unitType && unitType <= 30 && !this.isBlockedOrOccupied(col, row)) {
				this.spawnUnit(unitType, col, row, false);
			}

			this.state[15] = 0;
			this.advancePc(7);
			return false;
		}
		case 130: {
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));

			// Marks every unit standing on the tile, not just the first one found.
			for (int i = 0; i < this.unitCount; ++i) {
				if (this.units[i].col == col && this.units[i].row == row) {
					this.units[i].dead = true;
				}
			}

			this.state[15] = 0;
			this.advancePc(5);
			return false;
		}
		case 131:
			this.state[15] = -1;
			if (this.unitCount > 0) {
				int tile = this.getTileKind(this.units[0].col, this.units[0].row);
				// Reports the tile kind under the first unit when it is 0 to 3, and -1 otherwise
				// or when no unit exists.
				if (tile == 0 || tile == 1 || tile == 2 || tile == 3) {
					this.state[15] = tile;
				}
			}

			this.advancePc(1);
			return false;
		case 132: {
			int type = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int x = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			int y = this.resolveOperand(this.readInt16(this.state[0] + 1 + 4));
			this.setTileType(type, x, y);
			// Marks the edited tile and the one above it.
			this.setMarker(x, y, true);
			this.setMarker(x, y - 1, true);
			this.advancePc(7);
			return false;
		}
		case 133:
			this.state[15] = 0;
			if (this.unitCount > 0) {
				int type = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
				// Uses the tile that nextX and nextY return for the first unit.
				int col = this.nextX(0);
				int row = this.nextY(0);
				this.setTileType(type, col, row);
				this.setMarker(col, row, true);
				this.setMarker(col, row - 1, true);
			}

			this.advancePc(3);
			return false;
		case 134: {
			int flagId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 4));
			this.state[15] = 0;
			// -1 stands for flag 39. Only 0 to 8, 14 and 15 are accepted, and state[15] tells
			// whether a flag was set.
			if (flagId == -1) {
				this.setTileKind(39, col, row);
				this.state[15] = 1;
			} else if (flagId >= 0 && flagId <= 8 || flagId == 14 || flagId == 15) {
				this.setTileKind(flagId, col, row);
				this.state[15] = 1;
			}

			this.advancePc(7);
			return false;
		}
		case 135: {
			this.state[15] = 0;
			if (this.unitCount > 0) {
				int flagId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
				int col = this.nextX(0);
				int row = this.nextY(0);
				if (flagId == -1) {
					this.setTileKind(39, col, row);
					this.state[15] = 1;
				} else if (flagId >= 0 && flagId <= 8 || flagId == 14 || flagId == 15) {
					this.setTileKind(flagId, col, row);
					this.state[15] = 1;
				}
			}

			this.advancePc(3);
			return false;
		}
		case 136: {
			int col = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			int row = this.resolveOperand(this.readInt16(this.state[0] + 1 + 2));
			this.setTileKind(39, col, row);
			this.state[15] = 0;
			this.advancePc(5);
			return false;
		}
		case 137:
			this.setTileKind(39, this.nextX(0), this.nextY(0));
			this.state[15] = 0;
			this.advancePc(1);
			return false;
		case 138: {
			int levelId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// The two level opcodes differ only in the boolean passed to loadLevel.
			this.loadLevel(levelId, true);
			this.advancePc(3);
			return false;
		}
		case 139: {
			int levelId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			this.loadLevel(levelId, false);
			this.advancePc(3);
			return false;
		}
		case 140: {
			int selector = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			if (this.state[43] != selector) {
				this.state[43] = selector;
				this.fullRedraw = true;
			}

			this.advancePc(3);
			return false;
		}
		case 141:
			this.state[43] = 0;
			this.advancePc(1);
			this.fullRedraw = true;
			return false;
		case 142: {
			int selector = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			if (this.state[44] != selector) {
				this.state[44] = selector;
				this.fullRedraw = true;
			}

			this.advancePc(3);
			return false;
		}
		case 143:
			this.state[44] = 0;
			this.advancePc(1);
			this.fullRedraw = true;
			return false;
		case 144:
			this.state[43] = 0;
			this.state[44] = 0;
			this.advancePc(1);
			// Resets both panel selectors and clears all dialogs in one step.
			this.clearDialogs();
			this.fullRedraw = true;
			return false;
		case 145:
			// These four opcodes set the mode in state[45] to 0, 1, 2 or 3 and always restart its
			// counter in state[46].
			this.state[45] = 0;
			this.state[46] = 0;
			this.advancePc(1);
			return false;
		case 146:
			this.state[45] = 1;
			this.state[46] = 0;
			this.advancePc(1);
			return false;
		case 147:
			this.state[45] = 2;
			this.state[46] = 0;
			this.advancePc(1);
			return false;
		case 148:
			this.state[45] = 3;
			this.state[46] = 0;
			this.advancePc(1);
			return false;
		case 149:
			this.fullRedraw = true;
			// Shrinks the border by 10 pixels per frame down to 0, returning true until it gets
			// there.
			if (this.borderSize == 0) {
				this.state[3] = 0;
				this.advancePc(1);
				return false;
			} else {
				this.state[3] = 1;
				this.borderSize -= 10;
				if (this.borderSize < 0) {
					this.borderSize = 0;
				}

				return true;
			}
		case 150:
			this.fullRedraw = true;
			// Grows the border by 10 pixels per frame up to a quarter of screenSize[2]. For
			// example, 240 gives a limit of 60, which takes six frames from 0.
			if (this.borderSize == this.screenSize[2] / 4) {
				this.state[3] = 0;
				this.advancePc(1);
				return false;
			} else {
				this.state[3] = 1;
				this.borderSize += 10;
				if (this.borderSize > this.screenSize[2] / 4) {
					this.borderSize = this.screenSize[2] / 4;
				}

				return true;
			}
		case 151:
			// Each flash opcode picks a colour index and starts the flash timer at 1.
			this.flashColorIndex = 4;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 152:
			this.flashColorIndex = 0;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 153:
			this.flashColorIndex = 1;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 154:
			this.flashColorIndex = 2;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 155:
			this.flashColorIndex = 3;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 156:
			this.flashColorIndex = 6;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 157:
			this.flashColorIndex = 5;
			this.flashTimer = 1;
			this.advancePc(1);
			return false;
		case 158:
			// Skips two operands and does nothing else.
			this.advancePc(5);
			return false;
		case 159: {
			int musicId;
			if ((musicId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0))) >= 0 && musicId < this.musicFiles.length) {
				this.playSound(musicId, 2);
			}

			this.advancePc(3);
			return false;
		}
		case 160: {
			int musicId = this.resolveOperand(this.readInt16(this.state[0] + 1 + 0));
			// Plays tracks 0 to 23 only, and only when that track is not already the current one,
			// so the music is not restarted.
			if (musicId >= 0 && musicId < this.musicFiles.length && this.currentTrack() != musicId) {
				this.playSound(musicId, 2);
			}

			this.advancePc(3);
			return false;
		}
		case 161: {
			// Skips one operand without acting on it.
			this.advancePc(3);
			return false;
		}
		case 162:
			this.stopAllPlayers();
			this.advancePc(1);
			return false;
		case 163:
			this.state[15] = -1;

			// Reports the index of the current track, or -1 when it is outside 0 to 23.
			for (int i = 0; i < this.musicFiles.length; ++i) {
				if (this.currentTrack() == i) {
					this.state[15] = i;
					break;
				}
			}

			this.advancePc(1);
			return false;
		case 164:
			this.advancePc(1);
			return false;
		case 165:
			if (this.musicOn) {
				// Gives the script the music setting as 1 or 0.
				this.state[15] = 1;
			} else {
				this.state[15] = 0;
			}

			this.advancePc(1);
			return false;
		default:
			return false;
		}
	}

/*
 * Runs the script-driven menus, shop and inventory screens of a game on a 176×204 back buffer, and
 * also shows the startup splash and loading sequence. Each private boolean handler runs one script
 * instruction: it reads 16-bit operands after the byte at the program counter `state[0]` and then
 * calls `advancePc`. It returns true while it waits for a key and false once it has finished.
 * `state[3]` marks a panel as already shown, `state[15]` receives the instruction's result, and
 * `state[47]` to `state[52]` are six item slots. `run` drives `drawLoading` through repaints until
 * loading ends, then loops `startGame`, `updateKeys`, `updateState` and `flushScreen` at one step
 * per 50 ms.
 */

    /**
     * Writes one live register into persistent storage without disturbing the other stored values.
     */
    private boolean saveRegister() {
        int operand = readInt16(state[0] + 1 + 0);
        int register = 0;

		// A constant reference is looked up in the constant table; any other operand is used as a
		// register index after `abs`.
		if (isConstantRef(operand)) {
			register = constantAt(operand);
		} else {
			register = abs(operand);
		}
		if (register >= 0 && register < stateSize) {
			// The whole stored array is read first, so only `storage[idx]` changes when it is
			// saved back. An index outside `0..stateSize-1` skips storage but still advances.
			int[] storage = new int[stateSize];
			loadRecords(storage);
			storage[register] = state[register];
			saveRecords(storage);
		}
		// 3 = one opcode byte plus one 16-bit operand.
		advancePc(3);
        return false;
    }

    /**
     * Loads a single register back from persistent storage and leaves the rest of `state`
     * untouched.
     */
    private boolean loadRegister() {
    	int operand = readInt16(state[0] + 1 + 0);
        int register = 0;

		if (isConstantRef(operand)) {
			register = constantAt(operand);
		} else {
			register = abs(operand);
		}
		if (register >= 0 && register < stateSize) {
			int[] stored = new int[stateSize];
			loadRecords(stored);
			state[register] = stored[register];
		}
		advancePc(3);
		return false;
    }

    /**
     * Shows the one string named by the operand, once, and waits until the player closes it.
     */
    private boolean showMessage() {
    	advanceSelection();
        String text = "";

        if (state[3] == 0) {
            state[3] = 1;
            text += strings[readInt16(state[0] + 1 + 0)];
            this.showDialogAt(topPanelIndex(), 17, text, -1);
        }
        // Once `isAtEnd()` reports true, confirm or either soft key closes the message; before
        // that, only the left soft key does.
        if (isAtEnd()) 
        {
            if (isConfirmPressed() || isRightSoftPressed() || isLeftSoftPressed()) {
            	resetKeys();
                state[3] = 0;
                advancePc(3);

				// Leaving a message that sits on the first menu level of an open or paused menu
				// returns `menuDepth` to 0.
				if (dialogOpen || paused) {
					if (menuDepth == 1) {
						menuDepth = 0;
					}
				}
                return false;
            }
        } else {
            if (isLeftSoftPressed()) {
            	resetKeys();
                state[3] = 0;
                advancePc(3);

				if (dialogOpen || paused) {
					if (menuDepth == 1) {
						menuDepth = 0;
					}
				}
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a panel of `n` script strings and waits for a choice, which is put in `state[15]`: a
     * line index, -1 for back, or -2 when the item menu is cancelled outside an open dialog.
     */
    private boolean showChoiceMenu(int stringCount, boolean keepOpen, boolean growUp, boolean isItemMenu) {
        advanceSelection();

        // The text is built and shown only on the first tick; later ticks only poll keys until
        // `over` becomes true.
        if (state[3] == 0) {
			String text = "";

			if (!isItemMenu) {
				text += strings[readInt16(state[0] + 1 + 0)];
				for (int i = 1; i < stringCount; i++) {
					// The separator is a two-character backslash-n, not a newline character.
					text += "\\n";
					text += strings[readInt16(state[0] + 1 + (i * 2))];
				}
			} else {
				text += strings[readInt16(state[0] + 1 + 0)];

				// When the first string is "物品" (items), the script lines are replaced by a fixed
				// six-entry main menu whose music line reflects `musicOn`.
				String s = new String("物品");
				if (!text.equals(s)) {
					for (int i = 1; i < stringCount; i++) {
						text += "\\n";
						text += strings[readInt16(state[0] + 1 + (i * 2))];
					}
				} else {
					if (musicOn) {
						text = "物品\\n状态\\n音乐 开\\n游戏帮助\\n退出\\n主菜单";
					} else {
						text = "物品\\n状态\\n音乐 关\\n游戏帮助\\n退出\\n主菜单";
					}
				}
			}
			
			// The text is first shown on a freshly pushed panel only so it can be compared with
			// the panel beneath. That panel is always popped again; when they differ, the text is
			// shown again on the panel now on top.
			if (growUp) {
				pushDialog();
				showDialogAt(topPanelIndex(), 17, text, 0);
				boolean bMatched = panelsEqual(dialogCount - 2, dialogCount - 1);
				if (bMatched) {
					popDialog();
				} else {
					popDialog();
					showDialogAt(topPanelIndex(), 17, text, 0);
				}

			} else {
				showDialogAt(topPanelIndex(), 17, text, 0);
			}
			// Setting the latch after showing keeps the panel from being rebuilt on the next tick.
			state[3] = 1;
        }
        boolean over = false;
        if (keepOpen) {
			String s1 = new String("去帕普。");
			String s2 = new String("从店出来。");
			String s3 = new String("从家出来。");

			// The right soft key on a panel that begins with "去帕普。" counts as cancelling (-1) and
			// pauses the menu.
			if (isRightSoftPressed() && effects[topPanelIndex()].lines[0].equals(s1)) {
				state[15] = -1;
				paused = true;
				over = true;
				menuDepth = 0;
			} else if (isConfirmPressed() || isRightSoftPressed()) {
				state[15] = topSelection();
				String item = new String("物品");
				String yes = new String("是");
				// On the main menu, the selection is remapped. Entries 4 and 5 become 2 and 3.
				// Entry 2 (music) becomes 4, calls `toggleMusicSetting`, refreshes its label from
				// `musicOn` and undoes the `menuDepth++` below, so the depth is unchanged. Entry 3
				// (help) becomes 1 and sets `helpRequested`.
				if (effects[topPanelIndex()].lines[0].equals(item)) {
					// 物品菜单
					if (state[15] > 3) {
						state[15] -= 2;
					} else if (state[15] == 2) {
						state[15] = 4;
						this.toggleMusicSetting();
						if (musicOn) {
							effects[topPanelIndex()].lines[2] = "音乐 开";
						} else {
							effects[topPanelIndex()].lines[2] = "音乐 关";
						}
						menuDepth--;
					} else if (state[15] == 3) {
						state[15] = 1;
						helpRequested = true;
					}
				}
				over = true;

				// Confirming goes one level deeper. The checks below close the menu at depth 3
				// when `itemPicked` is set, set `busy` in one specific state, or wrap a depth
				// of 2 back to 0.
				menuDepth++;
				if (effects[topPanelIndex()].lines[0].equals(yes)
						&& !effects[topPanelIndex() - 2].lines[0].equals(item)) {
					paused = false;
				}
				if (itemPicked && menuDepth >= 3) {
					dialogOpen = false;
					itemPicked = false;
					menuDepth = 0;
				} else if (!itemPicked && !paused && selectedIndex == 1 && menuDepth <= 2 && topLineCount == 3) {
					busy = true;
				} else if (!itemPicked && menuDepth == 2) {
					menuDepth = 0;
				}
			} else if (isLeftSoftPressed()) {
				// The left soft key is handled in priority order: leaving a busy state, closing a
				// paused menu at depth 0, stepping a paused menu back a level, cancelling the item
				// menu, or statusShown the last line when it reads "从店出来。" or "从家出来。".
				if (paused == false && busy) {
					state[15] = -1;
					over = true;
					menuDepth = 0;
					busy = false;
				} else if (paused && menuDepth == 0) {
					state[15] = -1;
					over = true;
					dialogOpen = false;
					paused = false;
				} else if (paused && menuDepth > 0) {
					state[15] = -1;
					over = true;
					menuDepth--;
				} else if (isItemMenu && !dialogOpen) {
					state[15] = -2;
					over = true;
				} else if (effects[topPanelIndex()].lines[effects[topPanelIndex()].lineCount - 1].equals(s2)) {
					state[15] = effects[topPanelIndex()].lineCount - 1;
					over = true;
				} else if (effects[topPanelIndex()].lines[effects[topPanelIndex()].lineCount - 1].equals(s3)) {
					state[15] = effects[topPanelIndex()].lineCount - 1;
					over = true;
				}
			}
        } else if ((isConfirmPressed()) || isRightSoftPressed()) {
            state[15] = topSelection();
            over = true;
        }
        // Finishing clears key state and the latch so the next instruction starts fresh.
        if (over) {
        	resetKeys();
            state[3] = 0;
            if (isItemMenu) {
                // Item panels carry four operands beyond the `stringCount` strings; for example,
                // stringCount = 3 skips 1 + 7×2 = 15 bytes, against 7 for a plain panel.
                this.advancePc(1 + ((stringCount + 4) * 2));
            } else {
            	this.advancePc(1 + (stringCount * 2));
            }
            return false;
        }
        return true;
    }

    /**
     * Copies the item id held in slot `slot` into `state[15]`; `slot` counts from `state[47]`.
     */
    private boolean readSlot() {
        int slot = resolveOperand(readInt16(state[0] + 1 + 0));
        state[15] = state[47 + slot];
        advancePc(3);
        return false;
    }

    /**
     * Puts item `i` (0–9) into the last slot for free. The result is 0 if `state[52]` was empty
     * and -1 if it was taken; an out-of-range `i` leaves `state[15]` as it was.
     */
    private boolean giveItem() {
        int i = resolveOperand(readInt16(state[0] + 1 + 0));

        if (i >= 0 && i < 10) {
            if (state[52] == 0) {
                state[52] = i;
                sortBag();
                state[15] = 0;
            } else {
                state[15] = -1;
            }
        }
        // An open panel of kind 13 is rebuilt so it shows the changed slots.
        if (topPanelKind() == 13) {
            showShopPanel(13);
        }
        advancePc(3);
        return false;
    }

    /**
     * Clears the first of the six slots holding item `i`. With `i` = 0, the first empty slot
     * matches.
     */
    private boolean removeItem() {
    	int i = resolveOperand(readInt16(state[0] + 1 + 0));
		int index = 0;

		while (index < 6) {
			if (state[47 + index] == i) {
				state[47 + index] = 0;
				sortBag();
				if (topPanelKind() == 13) {
					showShopPanel(13);
				}
				state[15] = 0;
				break;
			}
			index++;
		}

		// `index` reaches 6 only when the loop finds no match, so 1 means the item was not held.
		if ((index) == 6) {
			state[15] = 1;
		}
		advancePc(3);
		return false;
	}

    /**
     * Buys item `i` into the last slot. The result is 2 when gold is short, 1 when the slot is
     * occupied and 0 on purchase; for example, 200 gold against a price of 250 gives 2.
     */
    private boolean buyItem() {

    	int i = resolveOperand(readInt16(state[0] + 1 + 0));

        if (i >= 0 && i < 10) {
            if (gold - itemPrices[i] < 0) {
                state[15] = 2;
            } else if (state[52] != 0) {
                state[15] = 1;
            } else {
                gold -= itemPrices[i];
                WizFan_7610.gameCanvas.coins = gold;
                WizFan_7610.gameCanvas.resetStore();
                state[52] = i;
                sortBag();
                state[15] = 0;
            }
        }
        if (topPanelKind() == 13) {
            showShopPanel(13);
        }
        advancePc(3);
        return false;
    }

    /**
     * Sells the first slot holding item `i` for a fifth of its price.
     */
    private boolean sellItem() {

		int i = resolveOperand(readInt16(state[0] + 1 + 0));
		int index = 0;

		while (index < 6) {
			if (state[47 + index] == i) {
				// Integer division and clamping: 980 gold plus a price of 150 gives 980 + 30 =
				// 1010, stored as 999.
				gold = clip(gold + (itemPrices[i] / 5), 0, 999);
				WizFan_7610.gameCanvas.coins = gold;
				WizFan_7610.gameCanvas.resetStore();
				state[47 + index] = 0;
				sortBag();
				if (topPanelKind() == 13) {
					showShopPanel(13);
				}
				state[15] = 0;
				break;
			}
			index++;
		}

		if ((index) == 6) {
			state[15] = 1;
		}
		advancePc(3);
		return false;

	}

    /**
	 * Waits on the kind-13 bag list; confirm stores the selection and the left soft key stores
	 * -1.
	 */
    private boolean chooseBagItem() {
		advanceSelection();
		if (state[3] == 0) {
			showShopPanel(13);
			state[3] = 1;

		}
		if (isConfirmPressed() || isRightSoftPressed()) {
			state[15] = topSelection();

			resetKeys();
			state[3] = 0;
			advancePc(1);

			menuDepth++;

			// On the first confirm, the depth jumps to 2 and `itemPicked` is set, so a later
			// confirm in `showChoiceMenu` can close the menu at depth 3.
			if (itemPicked == false) {
				itemPicked = true;
				menuDepth = 2;
			}
			return false;
		}

		if (isLeftSoftPressed()) {
			state[15] = -1;

			resetKeys();
			state[3] = 0;
			advancePc(1);
			menuDepth--;
			return false;
		}
		return true;
	}

    /**
	 * Shows panel kind 14 and maps the chosen line back to one of four item names, giving 0–3 in
	 * `state[15]` or -1.
	 */
    private boolean choosePotion() {
		advanceSelection();

		if (state[3] == 0) {
			showShopPanel(14);
			state[3] = 1;

		}
		if (isConfirmPressed() || isRightSoftPressed()) {
			state[15] = -1;
			if (effects[topPanelIndex()].lines == null) {
				resetKeys();
				state[3] = 0;
				advancePc(1);
				return false;
			}
			if (effects[topPanelIndex()].lineStarts == null) {
				resetKeys();
				state[3] = 0;
				advancePc(1);
				return false;
			}
			// Names come from `strings[itemNameIds[1..4]]`, filled by `loadItemTable`; a line that
			// matches none leaves -1.
			for (int i = 0; i < 4; i++) {
				if (effects[topPanelIndex()].lines[topSelection()]
						.equals(strings[itemNameIds[1 + i]])) {
					state[15] = i;
					break;
				}
			}

			resetKeys();
			state[3] = 0;
			advancePc(1);
			return false;

		}

		if (isLeftSoftPressed()) {
			state[15] = -1;

			resetKeys();
			state[3] = 0;
			advancePc(1);
			return false;
		}
		return true;
	}

    /**
	 * A two-step purchase from a ten-item list. Panel 9 picks the item and panel 10 confirms it;
	 * the results are 0 bought, 1 too little gold, 2 no free slot, and -1 cancelled.
	 */
    private boolean buyFromList() {
    	advanceSelection();

        if (state[3] == 0) {
            // The ten operands are read once, on the first tick, so `shopItems[selection]` gives
            // the chosen item id.
            for (int i = 0; i < 10; i++) {
            	shopItems[i] = this.resolveOperand(this.readInt16(state[0] + 1 + i * 2));
            }
            showShopPanel(9);
            
            state[3] = 1;
        }

        if ((isConfirmPressed()) || (isRightSoftPressed())) {
            if (topPanelKind() == 9) {
                int itemId = shopItems[topSelection()];
                // When gold is short, control passes to `gameCanvas` until `GameCanvas.pause`
                // returns, and gold is then reloaded. Only a shortfall that remains afterwards
                // gives result 1.
                if (gold - itemPrices[itemId] < 0) {
                	WizFan_7610.gameCanvas.setScreen(WizFan_7610.gameCanvas);
                	GameCanvas.pause();
                	gold = WizFan_7610.gameCanvas.loadRecord();
                }
                if (gold - itemPrices[itemId] < 0) {
                	state[15] = 1;
                } else {
                    // Returning true here keeps the instruction running, so the next key press is
                    // handled on panel 10.
                    if (countBagItems() < 6) {
                        showShopPanel(10);
                        return true;
                    } else {
                    	state[15] = 2;
                    }
                }
            } else if (topPanelKind() == 10) {
                // Any choice other than 0 pops two panels and keeps waiting instead of finishing.
                if (topSelection() != 0) {
                    popDialog();
                    popDialog();
                    return true;
                }
                popDialog();
                popDialog();
                int itemId = shopItems[topSelection()];
                gold -= itemPrices[itemId];
                WizFan_7610.gameCanvas.coins = gold;
                WizFan_7610.gameCanvas.resetStore();
            	// `countBagItems()` is used as the first free slot index, and the slots are
            	// re-sorted afterwards.
            	state[47 + countBagItems()] = itemId;
                sortBag();
                state[15] = 0;
            }
            resetKeys();
            state[3] = 0;
            advancePc(21);
            return false;
        }

        // The left soft key on the confirm panel also pops the two panels before cancelling.
        if (isLeftSoftPressed()) {
            if (topPanelKind() == 10) {
                popDialog();
                popDialog();
            }
            state[15] = -1;
            resetKeys();
            
            state[3] = 0;
            advancePc(21);
            return false;
        }
        return true;
    }

    /**
	 * Sells a held item after a kind-11 list and a kind-12 confirm. With no items held, it
	 * finishes at once with result 1.
	 */
    private boolean sellFromList() {
		advanceSelection();
		if (state[3] == 0) {
			state[3] = 1;
			if (countBagItems() <= 0) {
				state[15] = 1;
				resetKeys();
				state[3] = 0;
				advancePc(1);
				return false;
			}
			showShopPanel(11);
		}

		if (isConfirmPressed() || isRightSoftPressed()) {
			if (topPanelKind() == 11) {
				showShopPanel(12);
				return true;
			} else if (topPanelKind() == 12) {
				if (topSelection() != 0) {
					popDialog();
					popDialog();
					return true;
				}
				// The refund is a fifth of the price, clamped to 999; for example, a price of 250
				// adds 50.
				popDialog();
				popDialog();
				int itemId = state[47 + topSelection()];
				gold = clip(gold + (itemPrices[itemId] / 5), 0, 999);
				WizFan_7610.gameCanvas.coins = gold;
				WizFan_7610.gameCanvas.resetStore();
				state[47 + topSelection()] = 0;
				sortBag();

				state[15] = 0;
			}

			resetKeys();
			state[3] = 0;
			advancePc(1);
			return false;
		}

		if (isLeftSoftPressed()) {
			if (topPanelKind() == 12) {
				popDialog();
				popDialog();
			}
			state[15] = -1;
			resetKeys();
			state[3] = 0;
			advancePc(1);

			return false;
		}
		return true;
	}

    /**
     * Fills one row of the ten-entry item table: a string index, a raw value, and a resolved price
     * used by the buy and sell handlers.
     */
    private boolean loadItemTable() {
        if (itemRowCount < 10) {
            itemNameIds[itemRowCount] = readInt16(state[0] + 1 + 0);
            itemInfoIds[itemRowCount] = readInt16(state[0] + 1 + 2);
            itemPrices[itemRowCount] = this.resolveOperand(this.readInt16(state[0] + 1 + 4));
            itemRowCount++;
        }
        // 7 = opcode plus three operands; rows beyond the tenth are skipped but still consumed.
        advancePc(7);
        return false;
    }

    /**
     * Stores up to 31 unit type rows of 13 ints each in the flat `unitTypeStats` array.
     */
    private boolean loadUnitTypeTable()
    {

		if (unitTypeCount < 31) {

			// A row starts at `unitTypeCount * 13`, so row 2 begins at 26. The first column is
			// stored raw and the other twelve are resolved; 13 operands give an advance of 27.
			unitTypeStats[unitTypeCount * 13 + 0] = readInt16(state[0] + 1 + 0);
			unitTypeStats[unitTypeCount * 13 + 1] = resolveOperand(readInt16(state[0] + 1 + 2));
			unitTypeStats[unitTypeCount * 13 + 2] = resolveOperand(readInt16(state[0] + 1 + 4));
			unitTypeStats[unitTypeCount * 13 + 3] = resolveOperand(readInt16(state[0] + 1 + 6));
			unitTypeStats[unitTypeCount * 13 + 4] = resolveOperand(readInt16(state[0] + 1 + 8));
			unitTypeStats[unitTypeCount * 13 + 5] = resolveOperand(readInt16(state[0] + 1 + 10));
			unitTypeStats[unitTypeCount * 13 + 6] = resolveOperand(readInt16(state[0] + 1 + 12));
			unitTypeStats[unitTypeCount * 13 + 7] = resolveOperand(readInt16(state[0] + 1 + 14));
			unitTypeStats[unitTypeCount * 13 + 8] = resolveOperand(readInt16(state[0] + 1 + 16));
			unitTypeStats[unitTypeCount * 13 + 9] = resolveOperand(readInt16(state[0] + 1 + 18));
			unitTypeStats[unitTypeCount * 13 + 10] = resolveOperand(readInt16(state[0] + 1 + 20));
			unitTypeStats[unitTypeCount * 13 + 11] = resolveOperand(readInt16(state[0] + 1 + 22));
			unitTypeStats[unitTypeCount * 13 + 12] = resolveOperand(readInt16(state[0] + 1 + 24));

			unitTypeCount++;
		}

		advancePc(27);
		return false;
	}

    /**
	 * Appends one of up to 30 map rows across four parallel arrays; the last column is stored
	 * unresolved, and the instruction is 9 bytes long.
	 */
    private boolean loadMapTable() {
		if (mapCount < 30) {
			mapIds[mapCount] = resolveOperand(readInt16(state[0] + 1 + 0));
			mapFloors[mapCount] = resolveOperand(readInt16(state[0] + 1 + 2));
			mapLevels[mapCount] = resolveOperand(readInt16(state[0] + 1 + 4));
			mapNameIds[mapCount] = readInt16(state[0] + 1 + 6);
			mapCount++;
		}

		advancePc(9);
		return false;
	}

    // state[slot] 加上 delta 并限制在 [min, max] 内；state[15] 记录是否已在边界上
    private void adjustStat(int slot, int delta, int min, int max) {
        // `state[15]` starts at 2 (moved freely). For example, `state[slot]` = 5, `delta` = -10 and
        // `min` = 0 stores 0 and keeps 2; the same call again gives 0 because the value was already
        // at the lower bound.
        state[15] = 2;
        if (state[slot] + delta <= min) {
            if (state[slot] == min) {
                state[15] = 0;
            }
            state[slot] = min;
        } else if (state[slot] + delta >= max) {
            if (state[slot] == max) {
                state[15] = 1;
            }
            state[slot] = max;
        } else {
            state[slot] = state[slot] + delta;
        }
    }

    /**
     * Whole days since the epoch, counted in UTC.
     */
    private static int currentDay() {
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    // 从 loadInt(4) 记录的日期起 30 天内的剩余天数
    private final int daysLeft() {
        // A stored day of 100 and a current day of 112 leave 18; from day 130 onward the result
        // stays 0.
        int d = 30 - (currentDay() - loadInt(4));
        return d <= 0 ? 0 : d;
    }

    /**
     * Pushes the static gold into `gameCanvas`, reads it back, and prepares screen sizes and the
     * splash image.
     */
    public GameScreen(WizFan_7610 midlet) {
    	WizFan_7610.gameCanvas.setEnabled(true);
        WizFan_7610.gameCanvas.payFlag = 500;
        WizFan_7610.gameCanvas.saveRecord(GameScreen.gold);
        GameScreen.gold = WizFan_7610.gameCanvas.loadRecord();

        this.setFullScreenMode(true);
        GameScreen.midlet = midlet;
        screenSize = new int[13];

        this.setFullScreenMode(true);
        screenSize[1] = 176;
        screenSize[2] = 204;
        // Integer division rounds toward zero: (176 − 240) / 2 = -32 and (204 − 240) / 2 = -18.
        screenSize[3] = (screenSize[1] - 240) / 2;
        screenSize[4] = (screenSize[2] - 240) / 2;
        screenSize[6] = 20;
        images = new Image[55];

        // If `/box.png` fails to load, both splash images stay null.
        try {
            // 加载logo图片
            logoImage = Image.createImage("/box.png");
            splashImage = logoImage;
        } catch (Exception e) {
        }

        // 设置加载标志
        loading = true;
    }

    /**
     * 游戏主循环
     */
    public final void run() {
        // Shows `gameCanvas` first and blocks in `GameCanvas.pause` before loading starts.
        this.ensureSprite(1);
        WizFan_7610.gameCanvas.rightChoice = 0;
        WizFan_7610.gameCanvas.setScreen(WizFan_7610.gameCanvas);
        GameCanvas.pause();
        try {
            // 加载资源
            while (loading) {
                // 刷新屏幕
                this.flushScreen();
                
                // 处理加载阶段（阶段3）
                if (loadStage == 3) {
                    // Each frame after stage 2 has drawn the logo also waits 1.5 s.
                    Thread.sleep(1500L);
                }
                Thread.sleep(40L);
            }
            
            // 游戏初始化
            if (!loading) {
                // Runs once, after `drawLoading` clears `loading`.
                this.initGame();
                long lastTime = System.currentTimeMillis();
                
                // 游戏主循环
                while (true) {
                    this.startGame();
                    this.updateKeys();
                    this.updateState();
                    this.flushScreen();
                    
                    // 帧率控制
                    long currentTime;
                    // Each step is held to 50 ms; for example, lastTime 1000 and now 1030 sleeps
                    // 20 ms and sets lastTime to 1050. Any `Throwable` ends the loop and the
                    // thread.
                    if ((currentTime = System.currentTimeMillis()) - lastTime >= 50L) {
                        lastTime = currentTime;
                    } else {
                        Thread.sleep(50L - (currentTime - lastTime));
                        lastTime += 50L;
                    }
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * All drawing goes to the back buffer, which is then copied at the top-left corner.
     */
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        try {
            bufferGraphics.setFont(font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (loading) {
                drawLoading(bufferGraphics);
            } else {
                renderFrame(bufferGraphics);
            }
            screenSize[9] = 0;
            this.graphics.drawImage(backBuffer, 0, 0, 0);
        } catch (Throwable e) {
        }
    }

    // 启动画面与分阶段加载资源
    private final void drawLoading(Graphics graphics) {
        // Each call moves the sequence on by at most one step. Stage 0 draws the splash, stage 1
        // waits more than 10 ticks, stage 2 draws the logo, and stage 3 loads assets over three
        // frames.
        if (loadStage == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            loadStage++;
            tick = 0;
        } else if (loadStage == 1) {
            // Nothing is redrawn in this stage, so the splash stays visible in the back buffer.
            if (tick > 10) {
                loadStage++;
            }
        } else if (loadStage == 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            loadStage++;
            tick = 0;
        } else if (loadStage == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(43775);
            graphics.drawString("加载中,请稍候...", screenSize[1] / 2,
                    screenSize[2] - 20 - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(16777215);
            graphics.drawRect(8, 101 + (screenSize[2] - 208) / 2, 157, 10);
            // Assets 0–6, then 9–14, then 7 load on three separate frames, and the percentage is
            // updated after each group.
            if (loadStep == 0) {
                for (int i = 0; i < 7; i++) {
                    ensureSprite(i);
                }
                loadPercent = 30;
                loadStep++;
            } else if (loadStep == 1) {
                for (int i = 9; i < 15; i++) {
                    ensureSprite(i);
                }
                loadPercent = 60;
                loadStep++;
            } else if (loadStep == 2) {
                ensureSprite(7);
                loadPercent = 90;
                loadStep++;
            }
            graphics.setColor(0);
            // The text strip below the bar is cleared before the new percentage is drawn; `(204 −
            // 208) / 2` = -2 moves both up by two pixels.
            graphics.fillRect(0, 105 + (screenSize[2] - 208) / 2 + 9, 176, 20);
            graphics.setColor(43775);
            graphics.drawString(new StringBuffer().append(loadPercent).append("%").toString(), screenSize[1] / 2,
                    105 + (screenSize[2] - 208) / 2 + 9, Graphics.HCENTER | Graphics.TOP);
            // The bar fills 153 pixels at 100%; at 90% it is 90 × 153 / 100 = 137.
            graphics.fillRect(10, 105 + (screenSize[2] - 208) / 2, loadPercent * 153 / 100, 3);
            // After the third group, the splash images are released so the main loop can start.
            if (loadStep == 3) {
                loading = false;
                logoImage = null;
                splashImage = null;
                System.gc();
            }
        }
        // Counts every call, including stage 3 frames, and is reset whenever a new image is drawn.
        tick++;
    }

    /**
     * `serviceRepaints` blocks until `paint` has run, so each loop iteration completes a full
     * frame.
     */
    private final void flushScreen() {
        this.repaint();
        this.serviceRepaints();
    }

    // 只绘制图片中从 (srcX, srcY) 开始的一块区域
    private final void drawClipped(Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY) {
        // Draws the part of `image` that starts at (srcX, srcY) so that this point lands at (x,
        // y); a source point outside the image draws nothing.
        if (image == null) {
            return;
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        if (imageWidth > srcX && imageHeight > srcY) {
            // The region is trimmed to the image edge; for example, a 100-wide image with srcX 80
            // and width 40 draws 20 columns.
            if (srcX + width > imageWidth) {
                width = imageWidth - srcX;
            }
            if (srcY + height > imageHeight) {
                height = imageHeight - srcY;
            }
            graphics.setClip(x, y, width, height);
            // Shifting the whole image by the source offset while the clip is active shows only
            // the requested region.
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            // The clip is reset to the full 176×204 screen so later drawing is not cut off.
            graphics.setClip(0, 0, screenSize[1], screenSize[2]);
        }
    }

/*
 * Turns raw key events into per-frame key states, stores integers as strings in a record store,
 * and loads numbered PNG images into slots of the images array. keyPressed and keyReleased only
 * add to keyCounts and keyHeld. updateKeys, once per frame, turns those counts into bits of
 * keyStates[1] and keeps the previous frame in keyStates[0]. startGame and showNotify restart the
 * loop, while hideNotify and stopGame release the players.
 */

	/** 更新游戏按键状态 */
	private void updateKeys()
	{
		// The previous frame's bits are kept in keyStates[0], so a key that just went down reads as
		// 0 there and 1 in keyStates[1].
		keyStates[0] = keyStates[1];
		for (int i = 0; i < 64; i++)
		{
			keyTimers[i]++;
			if (keyCounts[i] <= 0)
				continue;
			// Each pending count toggles the bit once per frame. A press and a release that come
			// in the same frame therefore show as down for one frame, then up on the next.
			keyStates[1] ^= 1L << i;
			keyTimers[i] = 0;
			keyCounts[i]--;
		}

	}

	/** 清空按键 */
	private void resetKeys()
	{
		keyStates[0] = keyStates[1] = 0L;
		keyHeld = 0L;

		for(int i=0;i<64;i++)
		{
			keyCounts[i]=0;
			keyTimers[i]=0;
		}
	}

	/** 有键按下 */
	public final void keyPressed(int keyCode)
	{
		if ((keyCode = mapKey(keyCode)) == -22)
		{
			// Adding 2 for these actions gives a down-then-up pulse over two frames. The later
			// range check returns before keyHeld is touched.
			keyCounts[60] += 2;
			if (keyCounts[60] > 4)
				keyCounts[60] -= 2;
		}
		if (-21 == keyCode)
		{
			keyCounts[61] += 2;
			if (keyCounts[61] > 4)
				keyCounts[61] -= 2;
		}
		if (keyCode < 0 || 64 <= keyCode)
			return;
		long keyBit = 1L << keyCode;
		if ((keyBit & keyHeld) != 0L)
			return;
		keyHeld |= keyBit;
		// Counts above 4 drop by 2, which caps the queue and keeps it even or odd, so the toggles
		// still end in the right state.
		if (++keyCounts[keyCode] > 4)
			keyCounts[keyCode] -= 2;
	}

	/** 某键放开 */
	public final void keyReleased(int keyCode)
	{
		if ((keyCode = mapKey(keyCode)) < 0 || 64 <= keyCode)
			return;
		long keyBit = 1L << keyCode;
		if ((keyBit & keyHeld) == 0L)
			return;
		keyHeld &= (keyBit ^ 0xffffffffffffffffL);// ~keyBit
		if (++keyCounts[keyCode] > 4)
			keyCounts[keyCode] -= 2;
	}

	/** 获取更准确的键位 */
	private int mapKey(int i)
	{
		try
		{
			int j = 0, keyCode = i;
			// Digit keys, '#', '*' and code 0 keep their raw codes. Other keys become their game
			// action when it is one of the listed values.
			if (!(i >= KEY_NUM0 && KEY_NUM9 >= i || i == KEY_POUND || i == KEY_STAR || i == 0))
			{
				if ((j = getGameAction(i)) == FIRE)
					keyCode = FIRE;
				else if (j == UP)
					keyCode = UP;
				else if (j == DOWN)
					keyCode = DOWN;
				else if (j == LEFT)
					keyCode = LEFT;
				else if (j == RIGHT)
					keyCode = RIGHT;
				else if (j == -22)
					keyCode = -22;
				else if (j == -21)
					keyCode = -21;
			}
			return keyCode;
		}
		catch (Throwable _ex)
		{
			return i;
		}
	}

	//存储读取时候用
	private final void saveInt(int key, int value)
	{
		saveRecord(key, Integer.toString(value));
	}

	private final int loadInt(int key)
	{
		return Integer.parseInt(loadRecord(key));
	}

	private static void saveRecord(int key, String value)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(String.valueOf(5), true);
			// Record IDs start at 1, so empty records are added until one with ID key exists. Any
			// failure is ignored.
			while(key>rs.getNumRecords())
			{
				rs.addRecord(null,0,0);
			}
			rs.setRecord(key,value.getBytes(),0,value.getBytes().length);
		}
		catch (Throwable _ex)
		{}
		try
		{
			rs.closeRecordStore();
		}
		catch (Throwable _ex)
		{}
	}

	private static String loadRecord(int key)
	{
		String value = "-1";
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(String.valueOf(5), true);

			// A key past the last record, or any other failure, returns "-1", which loadInt parses
			// as -1.
			if (key >=rs.getNumRecords()+1)
				throw new Exception("read err");
			value = new String(rs.getRecord(key));
		}
		catch (Throwable _ex)
		{}
		try
		{
			rs.closeRecordStore();
		}
		catch (Throwable _ex)
		{}
		return value;
	}

	private final void loadImage(int slot, int fileNumber)
	{
		images[slot] = null;
		// The old image is dropped and memory collected before loading. On failure the slot stays
		// null; for example, 12 loads "/12.png".
		System.gc();
		try
		{
			images[slot] = Image.createImage("/".concat(fileNumber + ".png"));
		}
		catch (IllegalArgumentException _ex)
		{
			return;
		}
		catch (Throwable _ex)
		{
			return;
		}
	}

	private final void startGame()
	{
		// Runs only while startState is 0, so repeated calls do nothing.
		if (WizFan_7610.startState == 0)
		{
			WizFan_7610.startState = 1;
			resumeMusic();
			resetKeys();
			screenSize[9] = 1;
		}
	}

	public final void stopGame()
	{
		stopAllChannels();
	}

	/** 当前屏幕激活时候调用 */
	public final void showNotify()
	{
		screenSize[9] = 1;
		resumeMusic();
	}

	/** 当前屏幕失活/锁屏时候调用 */
	public final void hideNotify()
	{
		stopAllChannels();
	}

/*
 * Runs a screen that stacks scrolling text panels for menus, shop and inventory lists, keeps a
 * tile map with per-tile flags, and loads levels from packed map resources. Panels live in
 * effects, with the top one at dialogCount - 1; input, drawing and the list builders all act on
 * that top panel. Shop and inventory text comes from the six state slots starting at 47 and
 * from the price and name tables. loadLevel rebuilds levelData and units from a "<id>.map"
 * resource, reading the tile grid through BitReader and showing a progress screen between steps.
 * Many panel helpers return a default when no panel is open.
 */

   /**
    * Handles one tick of input for the top panel. In item mode (selection != -1) the down key
    * moves to the next item and the up key to the previous one, both wrapping; otherwise confirm
    * or down pages down and up pages up. It always finishes by copying the selection to
    * selectedIndex and lineCount to topLineCount.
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

            if (this.isDownKeyPressed()) {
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
            } else if (this.isUpKeyPressed()) {
               if (this.effects[top].selection - 1 >= 0) {
                  this.effects[top].selection--;

                  while (this.effects[top].scrollTop - 1 >= 0 && this.effects[top].lineStarts[this.effects[top].scrollTop - 1] == this.effects[top].selection + 1) {
                     this.effects[top].scrollTop--;
                  }
               } else {
                  this.effects[top].selection = itemCount - 1;
                  // Shows the last page: with lineCount 7 and visibleLines 3, scrollTop becomes 4;
                  // the clamp keeps short lists at 0.
                  this.effects[top].scrollTop = (byte)clip(this.effects[top].lineCount - this.effects[top].visibleLines, 0, 9999);
               }
            }
         } else if (!this.isDownKeyPressed() && !this.isConfirmPressed()) {
            if (this.isUpKeyPressed() && this.effects[top].scrollTop - this.effects[top].visibleLines >= 0) {
               this.effects[top].scrollTop -= this.effects[top].visibleLines;
            }
         } else if (this.effects[top].scrollTop + this.effects[top].visibleLines < this.effects[top].lineCount) {
            this.effects[top].scrollTop += this.effects[top].visibleLines;
            this.resetKeys();
         }

         this.selectedIndex = this.effects[top].selection;
         this.topLineCount = this.effects[top].lineCount;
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
         return this.effects[top].type;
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
         // Panels already drawn on an earlier pass are skipped unless fullRedraw forces a full
         // redraw; the top panel is always drawn.
         if (this.fullRedraw || panel >= this.drawnPanelCount || panel == this.dialogCount - 1) {
            this.drawPanel(graphics, panel);
         }
      }

      this.drawnPanelCount = this.dialogCount;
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

         // Centers text horizontally using columns * cellWidth / 2 as the block width, and
         // vertically using visibleLines rows of lineHeight.
         int textX = this.effects[panel].x + (this.effects[panel].width - this.effects[panel].columns * this.cellWidth / 2) / 2;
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
                  // The y value is the row center doubled, less half the font height.
                  graphics.drawString(this.effects[panel].lines[line], textX * 2, (textY + row * this.lineHeight + this.lineHeight / 2) * 2 - (this.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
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
   private void showShopPanel(int type) {
      if (type == 9 && this.topPanelKind() != 9) {
         this.setDialog(this.topPanelIndex(), 9, this.shopPrices(), 0, 0, 12, 88, 51, false, false);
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
         String text = this.strings[this.itemInfoIds[this.shopItems[this.topSelection()]]] + "\\n";
         this.showDialog(10, text + "\u786e\u8ba4\u8d2d\u4e70?", -1, 0, 12, this.screenSize[1] / 2, this.screenSize[2] / 2, true, true);
         this.showCenteredDialog(10, "\u662f\\n\u4e0d", 0);
      }

      if (type == 12) {
         // Sell price is the price of the selected inventory item divided by 5: a price of 23
         // gives 4.
         String price = "" + this.itemPrices[this.state[47 + this.topSelection()]] / 5;
         this.showDialog(12, price + "G\u786e\u8ba4\u51fa\u552e?", -1, 0, 12, this.screenSize[1] / 2, this.screenSize[2] / 2, true, true);
         this.showCenteredDialog(12, "\u662f\\n\u4e0d", 0);
      }

      if (type == 13) {
         this.showDialogAt(this.topPanelIndex(), 13, this.bagItemNames(), 0);
      }

      if (type == 14) {
         this.showDialogAt(this.topPanelIndex(), 14, this.potionNames(), 0);
      }

   }

   /**
    * Counts the filled slots among the six at state 47 to 52.
    */
   private int countBagItems() {
      int count = 0;

      for (int slot = 0; slot < 6; slot++) {
         if (this.state[47 + slot] > 0) {
            count++;
         }
      }

      return count;
   }

   private void sortBag() {
      this.sortSlots(47, 6);
   }

   // insertion sort that also moves empty (zero) slots to the end
   private void sortSlots(int start, int length) {
      for (int pass = 1; pass < length; pass++) {
         // Shifts an entry left while the slot before it is empty, or is larger while the entry
         // itself is non-empty. Example: [0, 5, 3] becomes [5, 0, 3], then [5, 3, 0], then [3, 5,
         // 0].
         for (int pos = pass; pos > 0 && (this.state[start + pos - 1] == 0 || this.state[start + pos - 1] > this.state[start + pos] && this.state[start + pos] != 0); pos--) {
            int swap = this.state[start + pos - 1];
            this.state[start + pos - 1] = this.state[start + pos];
            this.state[start + pos] = swap;
         }
      }

   }

   /**
    * Joins the names of filled slots with the separator and gives an empty string when all slots
    * are empty; names come through itemNameIds.
    */
   private String bagItemNames() {
      String text = "";

      int item;
      for (int slot = 0; slot < 6; slot++) {
         if ((item = this.state[47 + slot]) > 0) {
            if (!text.equals("")) {
               text = text + "\\n";
            }

            text = text + this.strings[this.itemNameIds[item]];
         }
      }

      return text;
   }

   /**
    * Lists up to ten shop items as name followed by the full price and "G" in parentheses.
    */
   private String shopPrices() {
      String text = "";

      int item;
      for (int slot = 0; slot < 10; slot++) {
         if ((item = this.shopItems[slot]) > 0) {
            if (!text.equals("")) {
               text = text + "\\n";
            }

            text = text + this.strings[this.itemNameIds[item]];
            text = text + "(";
            text = text + this.itemPrices[item];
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
         if ((item = this.state[47 + slot]) > 0) {
            if (!text.equals("")) {
               text = text + "\\n";
            }

            text = text + this.strings[this.itemNameIds[item]];
            text = text + "(";
            text = text + this.itemPrices[item] / 5;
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
         if ((item = this.state[47 + slot]) == 1 || item == 2 || item == 3 || item == 4) {
            if (!text.equals("")) {
               text = text + "\\n";
            }

            text = text + this.strings[this.itemNameIds[item]];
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

   private void setTileKind(int kind, int col, int row) {
      if (this.isOutOfBounds(col, row)) {
         return;
      }

      if (this.levelData != null) {
         // Replaces bits 8 to 15, so the seen bit is cleared for any kind below 128 and is set
         // again only when visibleKinds marks the new kind.
         this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] = (short)(this.levelData[(row + 1) * (this.mapWidth + 2) + (col + 1)] & 0xff | kind << 8 & 0xff00);
         if (visibleKinds[this.getTileKind(col, row)] == 1) {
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
      // With roomCol 1 the origin column is 8, so map columns 8 to 18 map to window columns 0 to
      // 10; cells outside the window are ignored.
      int originCol = this.roomCol * 9 - 1;
      int originRow = this.roomRow * 9 - 1;
      int localCol = col - originCol;
      int localRow = row - originRow;
      if (localCol >= 0 && localCol < 11 && localRow >= 0 && localRow < 11) {
         this.cellDirty[localRow * 11 + localCol] = value;
      }

   }

   private boolean getMarker(int col, int row) {
      int originCol = this.roomCol * 9 - 1;
      int originRow = this.roomRow * 9 - 1;
      int localCol = col - originCol;
      int localRow = row - originRow;
      // Any cell outside the 11x11 window reads as false, as setMarker leaves it alone.
      if (localCol >= 0 && localCol < 11 && localRow >= 0 && localRow < 11) {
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
   private int findMapLevel(int key) {
      for (int index = 0; index < this.mapCount; index++) {
         if (this.mapIds[index] == key) {
            return this.mapLevels[index];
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
         // Each such block switches the screen to mode 4 and draws progress step loadPercent (0, 10,
         // 30, 60, 70), then restores the saved mode.
         int savedMode = this.screenSize[0];
         this.screenSize[0] = 4;
         this.loadPercent = 0;
         this.flushScreen();
         this.screenSize[0] = savedMode;
         this.stopAllPlayers();
         this.releaseImages();
         byte[] data = null;
         InputStream stream;
         if ((stream = this.getClass().getResourceAsStream(mapId + ".map")) != null) {
            data = new byte[10000];
            readFully(stream, data);
            stream.close();
            System.gc();
         }

         if (data == null) {
            throw new Exception("read err");
         } else {
            int headerSize = data[0] & 255;

            for (int index = 0; index < data.length - headerSize; index++) {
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
            this.roomCol = 0;
            this.roomRow = 0;
            this.tilesetIndex = tileset;
            this.state[41] = mapId;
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
                  this.setTileKind(39, col, row);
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
            this.summonCount = 0;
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
            this.loadPercent = 10;
            this.flushScreen();
            this.screenSize[0] = savedMode;
            this.spawnUnit(0, playerCol, playerRow, true);
            this.units[0].hp = this.state[31];
            this.units[0].mp = this.state[35];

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
                     this.setTileKind(objType - 31, objCol, objRow);
                  }
               }

               // Draws the 30 step once, when the index reaches one twentieth of the object count.
               if (obj == objectCount / 20) {
                  savedMode = this.screenSize[0];
                  this.screenSize[0] = 4;
                  this.loadPercent = 30;
                  this.flushScreen();
                  this.screenSize[0] = savedMode;
               }
            }

            savedMode = this.screenSize[0];
            this.screenSize[0] = 4;
            this.loadPercent = 60;
            this.flushScreen();
            this.screenSize[0] = savedMode;

            for (int row = 0; row < this.mapHeight; row++) {
               for (int col = 0; col < this.mapWidth; col++) {
                  int kind = this.getTileKind(col, row);
                  // Kinds 18 to 27 that do not occur exactly twice become kind 38.
                  if (18 <= kind && kind <= 27 && this.isNotPairedType(kind)) {
                     this.setTileKind(38, col, row);
                  }
               }
            }

            this.ensureSprite(15 + this.tilesetIndex);
            this.fullRedraw = true;
            this.clearMarkers();
            this.clearBoard();
            savedMode = this.screenSize[0];
            this.screenSize[0] = 4;
            this.loadPercent = 70;
            this.flushScreen();
            this.screenSize[0] = savedMode;
         }
      } catch (Throwable ignored) {
      }

      if (this.currentTrack() == 3) {
         this.playSound(3, 2);
      }

   }

   private void releaseImages() {
      // Clears image slots 15 to 20 and 24 to 54 before the collector runs, and marks state[41]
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
      this.state[41] = -1;
   }

   // reads big-endian bit fields from a byte array
   private static final class BitReader {
      private byte[] data;
      private int pos;

      /**
       * bitsUsed counts the bits of current already consumed, so 8 means none remain and the next
       * read fetches a byte.
       */
      private byte bitsUsed;
      private byte current;

      {
         this.setData(null);
      }

      public final void setData(byte[] bytes) {
         this.pos = 0;
         this.bitsUsed = 8;
         this.current = 0;
         this.data = bytes;
      }

      public final int readBits(int count) {
         int result = 0;

         // Takes the rest of the current byte into the high end of the result and loads the next
         // byte until fewer bits are needed than remain. Reading 3 bits from a fresh 0xB4
         // (10110100) loads it and then returns 101, which is 5.
         while (count >= 8 - this.bitsUsed) {
            count -= 8 - this.bitsUsed;
            result |= this.currentBits() << count;
            this.current = this.data[this.pos++];
            this.bitsUsed = 0;
         }

         this.bitsUsed += count;
         // The shift works on the sign-extended byte, and the mask keeps only the requested low
         // bits.
         return result | maskBits(count, this.current >> 8 - this.bitsUsed);
      }

      private static int maskBits(int count, int value) {
         return value & (1 << count) - 1;
      }

      private int currentBits() {
         // Gives the bits of current not yet consumed.
         return this.current & (1 << 8 - this.bitsUsed) - 1;
      }
   }

   /**
    * col and row hold a tile position; slot 0 of units is the player, whose hp and mp come from
    * state at load.
    */
   private class Unit {
      public int type;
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
      public int dir;
      public int px;
      public int py;
      public int startCol;
      public int startRow;
      public boolean fromMap;
      public int hitTimer;
      public int pose;
      public int reachShape;
      public boolean dead;
      public int width;
      public int height;
      public int patrolPhase;
      public int animDelay;
      public int damageShown;
      public int hitValue;
   }
}
