/*
 * Runs a game's frame loop on a canvas. Key states in flags drive updateState, which branches on a
 * screen mode in screenSize[0] and a game phase in state[40]; renderFrame then draws the matching
 * screen. Music goes through an array of MusicChannel slots: playSound picks a slot by mode,
 * playOnChannel reloads and starts a MIDI resource there, and musicOn and looping let toggleMusic
 * restart the looping track. initGame must run before any update or draw, because it sizes the
 * shared arrays and relies on loadResources to assign state before state[0] is written.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener
{
    public Graphics backBuffer2 = backBuffer.getGraphics();

    public Graphics graphics;

    public static int frameDelay = 200;
    public int dialogStep = 0;
    public boolean paused = false;
    public boolean suspended = false;
    public int lastKey = -1;
    public boolean keyDown = false;
    public int heldKeys = 0;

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
    /**
     * When false, playOnChannel still records and loads the track but does not start it, so
     * toggleMusic can start it later.
     */
    private boolean musicOn;
    private MusicChannel[] channels;

    public static int[] spriteIds;
    public static int[][][] levelData2;
    public static int[][] moveDeltas;
    public static int[][] tileOffsets;
    public static int[] bounceOffsets;
    public static int[][] animTable2;

    public boolean highlighted;
    public Random random;
    public boolean busy2;
    public boolean gameOver;

    public int cellWidth;
    public int lineHeight;
    public int counter;
    public int cursorCol;
    public int scrollX;
    public int flashTimer;
    public int borderSize;
    public int scrollY;
    public int endDelay;
    public int stage;

    public Effect[] effects;
    public int cursorCol2;
    public int[] battleStats;
    public int gold;
    public int lastDay;
    public int mapWidth;
    public int mapHeight;
    public int selection;
    public short[] levelData;
    public boolean[] tileFlags;
    public byte[] tileTypes;
    public int[] drawOrder;
    public int unitCount;
    public int turn;
    public Unit[] units;
    public int cursorRow;
    public int menuCursor;
    public int activeUnit;
    public boolean choosing;
    public boolean menuOpen;
    public boolean confirming;
    public int programCounter;
    public int[] state;
    public int[] heap;
    public byte[] code;
    public int callDepth;
    public int[] callStack;
    public int indexCount;
    public int[] indexMap;
    public int[] hpValues;
    public int[] flagTable;
    public int attackCount;
    public int[] gridItems;
    public int craftSlotCount;
    public int[] itemIds;
    public int[] itemOffsets;
    public int[] itemFlags;
    public int[] itemNames;
    public Image splashImage;
    public int animStep;

    private static WizFan_7610 midlet;

    private int[] screenSize;
    public Image[] images;
    private Font font;

    // [0] = keys held in the previous frame, [1] = keys held now
    public long[] flags = new long[2];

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
         * Builds a fresh MIDI player from the resource named by trackFiles[track]. On an I/O or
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

                player = Manager.createPlayer(getClass().getResourceAsStream(trackFiles[track]), "audio/midi");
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
        public final void start(int loop)
        {
            try
            {
                if (loop == 0)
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
        // ~flags[0] & flags[1] keeps only the keys held now but not last frame; a hit in either
        // mask counts.
        return (((~flags[0] & flags[1]) & 256L) != 0L || ((~flags[0] & flags[1]) & 9007199254740992L) != 0L);
    }

    /**
     * Uses a single mask, so only one key triggers it; a held key reports false after its first
     * frame.
     */
    private boolean isUpPressed()
    {
        if (((~flags[0] & flags[1]) & 1152921504606846976L) == 0L)
        {
            return false;
        }

        return true;
    }

    private boolean isDownPressed()
    {
        if (((~flags[0] & flags[1]) & 2305843009213693952L) == 0L)
        {
            return false;
        }

        return true;
    }

    private boolean isSelectPressed()
    {
        return (((~flags[0] & flags[1]) & 2251799813685248L) != 0L || ((~flags[0] & flags[1]) & 144115188075855872L) != 0L);
    }

    private boolean isCancelPressed()
    {
        return (((~flags[0] & flags[1]) & 2L) != 0L || ((~flags[0] & flags[1]) & 1125899906842624L) != 0L);
    }

    private boolean isLeftPressed()
    {
        return (((~flags[0] & flags[1]) & 64L) != 0L || ((~flags[0] & flags[1]) & 72057594037927936L) != 0L);
    }

    private boolean isPrevPressed()
    {
        return (((~flags[0] & flags[1]) & 4L) != 0L || ((~flags[0] & flags[1]) & 4503599627370496L) != 0L);
    }

    private boolean isNextPressed()
    {
        return (((~flags[0] & flags[1]) & 32L) != 0L || ((~flags[0] & flags[1]) & 18014398509481984L) != 0L);
    }

    /**
     * Requires an exact match with twice cellWidth. For example, a wide glyph 11 pixels wide gives
     * cellWidth 12, so only characters 24 pixels wide pass.
     */
    private boolean fitsFontWidth(char c)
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
     * Takes coordinates in half units and doubles them. Anchor 17 is HCENTER|TOP, and shifting up
     * by half the font height centres the text vertically. For example, (44, 80) centres on x 88
     * and y 160.
     */
    private void drawCenteredText(Graphics graphics, String text, int centerX, int y)
    {
        graphics.drawString(text, centerX * 2, y * 2 - (font.getHeight() >> 1), 17);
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
        int key = loadInt(1);

        if (key != 5)
        {
            saveInt(1, 5);
            saveInt(6, 0);
            saveInt(4, 0);
        }

        gameOver = true;

        // cellWidth is one pixel wider than a wide glyph. lineHeight halves the font height plus
        // one and rounds down, matching the doubled drawing coordinates; a font height of 17 gives
        // 9.
        cellWidth = font.charWidth('阿') + 1;
        lineHeight = (font.getHeight() + 1) / 2;

        getWidth();
        getHeight();

        counter = 0;
        cursorCol = 0;
        borderSize = 0;
        stage = 0;

        effects = new Effect[15];

        for (int i2 = 0; i2 < 15; i2++)
        {
            effects[i2] = new Effect();
        }

        cursorCol2 = 0;
        gold = 0;
        lastDay = 0;
        mapWidth = 0;
        mapHeight = 0;

        // A 92 by 92 grid stored row after row, 8464 entries.
        levelData = new short[92 * 92];
        tileFlags = new boolean[121];
        drawOrder = new int[30];
        tileTypes = new byte[121];
        units = null;
        programCounter = 0;

        state = null;
        heap = null;
        code = null;

        callDepth = 0;
        callStack = new int[20];

        // loadResources must assign state, because it is still null here and the next lines write
        // into it.
        loadResources();

        state[0] = 0;
        state[3] = 0;

        cursorRow = 0;
        activeUnit = -1;
        menuCursor = 0;
        choosing = false;
        menuOpen = false;
        confirming = false;
        indexCount = 0;
        indexMap = new int[10];
        hpValues = new int[10];
        flagTable = new int[10];
        battleStats = new int[10];
        attackCount = 0;
        gridItems = new int[403];
        craftSlotCount = 0;
        itemIds = new int[30];
        itemOffsets = new int[30];
        itemFlags = new int[30];
        itemNames = new int[30];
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
            if (flags[1] != 0L)
            {
                stopAllPlayers();

                midlet.quit();
            }

            return;
        }

        // Mode 6 waits for any held key, then moves to mode 5 if slot 6 holds 0 and to mode 0
        // otherwise.
        if (screenSize[0] == 6)
        {
            if (flags[1] == 0L)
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
            // Quits when the key tested by isDownPressed is newly pressed, unless the key tested
            // by isUpPressed was released in the same frame.
            if (((flags[0] & ~flags[1]) & 1152921504606846976L) == 0L && ((~flags[0] & flags[1]) & 2305843009213693952L) != 0L)
            {
                stopAllPlayers();

                midlet.quit();
            }

            return;
        }

        if (screenSize[0] == 8)
        {
            // Mode 8 quits on a new press of the key tested by isUpPressed.
            if (((~flags[0] & flags[1]) & 1152921504606846976L) == 0L)
            {
                return;
            }

            stopAllPlayers();

            midlet.quit();
            return;
        }

        // Reset every game-mode update before the phase logic runs; counter counts these updates.
        highlighted = false;
        state[56] = 0;

        counter++;

        // While flashTimer is positive, each update sets busy2, forcing a full redraw until it
        // reaches 0.
        if (flashTimer > 0)
        {
            flashTimer--;

            busy2 = true;
        }

        if (state[40] == 1)
        {
            if (isPrevPressed())
            {
                // Adding 7 before taking the remainder keeps the index non-negative, so moving
                // back from 0 wraps to 6, and 6 forward wraps to 0.
                endDelay = (endDelay - 1 + 7) % 7;
            }
            else
            {
                if (isNextPressed())
                {
                    endDelay = (endDelay + 1) % 7;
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
                    refreshScriptTarget(unitIndex);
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
            busy2 = true;
        }

        if (screenSize[0] == 4)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(43775);
            graphics.drawString("数据读取中…", screenSize[1] / 2, screenSize[2] / 2 - 25 - (font.getHeight() >> 1), 17);
            graphics.drawString(new StringBuffer().append(animStep).append("%").toString(), screenSize[1] / 2, screenSize[2] / 2 + 20 - (font.getHeight() >> 1), 17);
            // Progress bar width is animStep*153/100, so 50 percent gives 76 pixels inside the
            // 157-wide frame drawn below.
            graphics.fillRect(10, 105 + (screenSize[2] - 208) / 2, animStep * 153 / 100, 3);
            graphics.setColor(16777215);
            graphics.drawRect(8, 101 + (screenSize[2] - 208) / 2, 157, 10);

            return;
        }

        if (screenSize[0] == 5)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
            graphics.setColor(43775);
            graphics.drawString("数据读取中…", screenSize[1] / 2, screenSize[2] / 2 - 25 - (font.getHeight() >> 1), 17);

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
            graphics.drawString("数据读取中…", screenSize[1] / 2, screenSize[2] / 2 - 25 - (font.getHeight() >> 1), 17);

            return;
        }

        // busy2 clears the whole screen first; otherwise only the parts each phase redraws change.
        if (busy2)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenSize[1], screenSize[2]);
        }

        if (state[40] == 0)
        {
            if (busy2 && state[0] > 0)
            {
                graphics.setColor(0);

                if (!choosing)
                {
                    drawPanel(graphics);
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
                    drawMenu(graphics);
                }
                else
                {
                    if (state[40] == 1)
                    {
                        drawClipped(graphics, images[7], 0, 0, screenSize[1], screenSize[2], 0, 0);
                        drawClipped(graphics, images[0], 16, 151, 8, 15, 124, 160);
                        drawClipped(graphics, images[0], 152, 151, 8, 15, 132, 160);
                        graphics.setColor(0);

                        // Label of the title menu item chosen by endDelay (0 to 6). While item 0
                        // is shown, state[31] is set to 50 on each frame.
                        if (endDelay == 0)
                        {
                            state[31] = 50;

                            drawCenteredText(graphics, "开始游戏", 44, 80);
                        }
                        else if (endDelay == 1)
                        {
                            drawCenteredText(graphics, "继续", 44, 80);
                        }
                        else if (endDelay == 2)
                        {
                            drawMusicOption(graphics, musicOn);
                        }
                        else if (endDelay == 3)
                        {
                            drawCenteredText(graphics, "游戏帮助", 44, 80);
                        }
                        else if (endDelay == 4)
                        {
                            drawCenteredText(graphics, "关于游戏", 44, 80);
                        }
                        else if (endDelay == 5)
                        {
                            drawCenteredText(graphics, "退出游戏", 44, 80);
                        }
                        else if (endDelay == 6)
                        {
                            drawCenteredText(graphics, "下载专区", 44, 80);
                        }
                    }
                    else
                    {
                        if (state[40] == 2)
                        {
                            if (busy2 && !choosing)
                            {
                                drawPanel(graphics);
                                drawHud(graphics);
                            }
                        }
                        else
                        {
                            if (state[40] == 4)
                            {
                                drawMapName(graphics);
                                drawHud(graphics);
                            }
                            else
                            {
                                if (state[40] == 3)
                                {
                                    if (!choosing)
                                    {
                                        if (busy2 || stage == 0)
                                        {
                                            drawBoard(graphics);
                                            drawPanel(graphics);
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
        // skipped while choosing.
        drawGoldBadge(graphics);

        if (!choosing)
        {
            drawPanels(graphics);
        }

        drawFlash(graphics);
        drawBorders(graphics);

        // Cleared after drawing, so the next frame only repaints fully if an update sets busy2
        // again.
        busy2 = false;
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

        // Replaces the shared font with a small, plain, proportional font; drawCenteredText and
        // fitsFontWidth use this font afterwards.
        font = Font.getFont(32, 0, 8);

        graphics.setFont(font);

        for (int lineIndex = 0; lineIndex < creditLines.length; lineIndex++)
        {
            // Lines start 19 pixels apart from y 20 at x 15, anchored at TOP|LEFT (20).
            graphics.drawString(creditLines[lineIndex], 15, 20 + 19 * lineIndex, 20);
        }
    }
}
