/*
 * Runs a tile game on a MIDP canvas in which units share one array, with unit 0 acting as the
 * player, and the map is split into 9-by-9 rooms selected by cursorCol and cursorRow. drawBoard
 * renders the current room and its border row by row, and interleaves the units that
 * sortVisibleUnits has ordered by position so that later units overlap earlier ones. planAction
 * picks each unit's next action, from the input flags for the player and from a behaviour type for
 * every other unit. Moves go through tryMove or tryStep, which both ask canStep and isBlocked2.
 * Unit stats come from gridItems, which holds 13 ints per unit type, scaled by a level taken from
 * state[41].
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener
{
    public Graphics backBuffer2 = backBuffer.getGraphics();
    public Graphics graphics;
    public static int gold = 200;
    public int vsSpecialCount = 0;
    public boolean paused = false;
    public boolean repaintNeeded = false;
    public int pauseIndex = -1;
    public boolean busy = false;
    public int spriteCount = 0;
    public static int[] spriteIds;
    public static int[][][] levelData2;
    /**
     * planAction applies moveDeltas[k] and then calls tryStep with direction k, so row k is
     * expected to hold the delta for direction k (0 down, 1 left, 2 right, 3 up, as in tryStep).
     */
    public static int[][] moveDeltas;
    public static int[][] animTable;
    public static int[] bounceOffsets;
    public static int[][] animTable2;
    public boolean actionPending;
    public Random random;
    public boolean busy2;
    public boolean gameOver;
    public int frameTimer;
    public int stageIndex;
    public int animTick;
    public int cursorY3;
    public int menuCursor;
    public int menuTop;
    public int scrollX;
    public int scrollY;
    public int messageTimer;
    public Effect[] effects;
    public int[] counters;
    public int mapWidth;
    public int mapHeight;
    /**
     * Room coordinates of the view; a room's first world tile is cursorCol * 9, so cursorCol 2
     * starts at column 18.
     */
    public int cursorCol;
    public int cursorRow;
    public int lastDay;
    public short[] levelData;
    public byte[] tileAttributes;
    /**
     * Holds how many entries of drawOrder sortVisibleUnits filled this frame; drawBoard reads
     * drawOrder only up to this count.
     */
    public int elapsed;
    /**
     * Fixed at 30 slots, so sortVisibleUnits assumes at most 30 units qualify in one frame.
     */
    public int[] drawOrder;
    public int unitCount;
    /**
     * Index 0 is treated as the player throughout: isInPlayerCell, canStep and the stat getters
     * all compare against units[0] or type 0.
     */
    public Unit[] units;
    public int cursorY2;
    public int mode;
    public boolean active;
    /**
     * Shared game values indexed by fixed slots, for example 19 for player attack, 23 to 26 for
     * per-kind health, 27 to 30 for per-kind defense, 32 for the resource planAction spends, and
     * 35 for the player's kind.
     */
    public int[] state;
    /**
     * Flat table of 13 ints per unit type: offset 1 attack, 2 health, 3 defense, 4 kind, 5 range,
     * 6 scaling percent, 7 sprite frame count and 8 behaviour type.
     */
    public int[] gridItems;
    public Image[] images;
    /**
     * Two 64-bit input masks; planAction tests bits of flags[1], and tryMove requires a bit to be
     * set in both flags[0] and flags[1].
     */
    public long[] flags = new long[2];

    /**
     * Collects the units to draw, meaning every living unit in the player's room plus any type-0
     * unit even if dead, and sorts them by the key pixelY * mapWidth + pixelX. With mapWidth 40, a
     * unit at pixel (18, 9) has key 378 and one at (0, 18) has key 720, so the first is drawn
     * earlier.
     */
    private void sortVisibleUnits() {
        elapsed = 0;
        // Resets every slot so that entries past the new count never keep stale indices from the
        // previous frame.
        for (int i = 0; i < 30; i++) {
            drawOrder[i] = -1;
        }
        for (int i = 0; i < unitCount; i++) {
            if (isInPlayerCell(i) || units[i].type == 0) {
                drawOrder[elapsed++] = i;
            }
        }
        // Simple insertion sort by stage position (y * width + x)
        for (int i = 1; i < elapsed; i++) {
            for (int j = i; j > 0; j--) {
                // Breaking on less-or-equal stops as soon as the element is in place and keeps
                // units with equal keys in their collection order, so the sort is stable.
                if (units[drawOrder[j - 1]].pixelY * mapWidth + units[drawOrder[j - 1]].pixelX <= units[drawOrder[j]].pixelY * mapWidth + units[drawOrder[j]].pixelX) {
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
                // The scan starts one tile above and left of the room: with cursorCol 2 and tileX
                // 0, worldX is 17, one left of the room's first column 18.
                int worldX = cursorCol * 9 + tileX - 1;
                int worldY = cursorRow * 9 + tileY - 1;
                // The current room with a one-tile border, plus one more row below
                if (worldX < cursorCol * 9 + 9 + 2 && worldY < cursorRow * 9 + 9 + 2 + 1) {
                    // Any cell that is not blocked and whose board value is not 8 becomes visible,
                    // which decides which branch below draws it.
                    if (boardValueAt(worldX, worldY) != 8 && !isBlocked(worldX, worldY)) {
                        setMarker(worldX, worldY, true);
                    }
                    // Unmarked cells draw only a wall that faces a visible cell above; when busy2
                    // is set, every cell goes to the full drawing branch instead.
                    if (!getMarker(worldX, worldY) && !busy2) {
                        // Render wall tile above when accessible
                        if (getMarker(worldX, worldY - 1) && !isOutOfBounds(worldX, worldY) && isBlocked(worldX, worldY)) {
                            int tile = getTileType(worldX, worldY);
                            // Two tile values share one 18-pixel column of the tileset chosen by
                            // lastDay: tile 5 gives 5 / 2 = 2, so source x is 36.
                            drawClipped(graphics, images[15 + lastDay],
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
                                    // With lastDay 0 the blocked edge is drawn 36 high from row 0
                                    // and shifted up one cell; any other tileset draws an 18-high
                                    // piece from row 18.
                                    if (lastDay == 0) {
                                        drawClipped(graphics, images[15 + lastDay],
                                            -9 + tileX * 9 * 2 - 2,
                                            -9 + (tileY * 9 - 9) * 2 + 32,
                                            18, 36, tile / 2 * 9 * 2, 0);
                                        // continue moves to the next tileX, so the unit loop at
                                        // the end of this cell does not run here and those units
                                        // wait for a later cell.
                                        continue;
                                    }
                                    drawClipped(graphics, images[15 + lastDay],
                                        -9 + tileX * 9 * 2 - 2,
                                        -9 + tileY * 9 * 2 + 32,
                                        18, 18, tile / 2 * 9 * 2, 18);
                                    continue;
                                }
                                drawClipped(graphics, images[15 + lastDay],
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
                                drawClipped(graphics, images[15 + lastDay],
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
                                    drawClipped(graphics, images[15 + lastDay],
                                        -9 + tileX * 9 * 2 - 2,
                                        -9 + tileY * 9 * 2 + 32,
                                        18, 36, tile / 2 * 9 * 2, 36);
                                }
                                // A board value of 8 means there is no overlay; any other value
                                // selects a row of images[22], and the column switches every 3
                                // animTicks, giving 0 for ticks 0 to 2 and 18 for ticks 3 to 5.
                                if (boardValueAt(worldX, worldY) != 8) {
                                    int anim = boardValueAt(worldX, worldY) - 0;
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
                // Draws every pending unit for which isOutsideView holds at this cell, advancing
                // the cursor, so units are interleaved with terrain in scan order.
                while (unitCursor < elapsed && isOutsideView(drawOrder[unitCursor], worldX, worldY)) {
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
    private void spawnUnit(int unitType, int x, int y, boolean isEnemy) {
        units[unitCount].type = unitType;
        units[unitCount].attack = getAttack(unitType);
        units[unitCount].col = x;
        units[unitCount].row = y;
        units[unitCount].pixelX = x * 9;
        units[unitCount].pixelY = y * 9;
        units[unitCount].direction = 0;
        units[unitCount].action = 0;
        units[unitCount].pose = 8;
        units[unitCount].animFrame = 0;
        units[unitCount].animDelay = 0;
        units[unitCount].flashTimer = 0;
        units[unitCount].dead = false;
        units[unitCount].enemy = isEnemy;
        units[unitCount].startCol = x;
        units[unitCount].startRow = y;
        units[unitCount].patrolPhase = 0;
        // A table kind of 4 means a random kind from 0 to 3 is rolled on each spawn.
        if (getKind(unitType) == 4) {
            units[unitCount].kind = absValue(random.nextInt()) % 4;
        } else {
            units[unitCount].kind = getKind(unitType);
        }
        if (unitType == 0) {
            // Copies the player's kind back into state[35] so that getKind(0) keeps returning it.
            state[35] = units[unitCount].kind;
        }
        // Sprite images begin at index 24, one per unit type; ensureSprite has to run first
        // because the width and height are read from the image on the next lines.
        int spriteIdx = 18 + 6 + (unitType - 0);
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
            if (gameOver) {
                units[unitCount].width /= 2;
                units[unitCount].height /= 2;
            }
        }
        // The count is raised before assignSprite and updateViewport so that both see the new unit
        // at index unitCount - 1.
        unitCount++;
        assignSprite(unitCount - 1);
        updateViewport();
    }

    /**
     * Clamps the target into the map and snaps the pixel position to the tile, so any movement
     * that was in progress is dropped.
     */
    private void placeUnit(int idx, int x, int y) {
        units[idx].col = clamp(x, 0, mapWidth - 1);
        units[idx].row = clamp(y, 0, mapHeight - 1);
        units[idx].pixelX = units[idx].col * 9;
        units[idx].pixelY = units[idx].row * 9;
    }

    private int getStat(int unitType, int k) {
        return gridItems[unitType * 13 + k];
    }

    /**
     * Other types scale the base value as base + base * n * l / 100 in integer maths: base 50,
     * findValue returning 4 (so n is 3) and l 20 give 50 + 3000 / 100 = 80. When findValue returns
     * 1, n is 0 and the base stays unchanged.
     */
    private int getAttack(int unitType) {
        if (unitType == 0) {
            return state[19];
        }
        int n = findValue(state[41]) - 1;
        int l = getStat(unitType, 6);
        return gridItems[unitType * 13 + 1] + gridItems[unitType * 13 + 1] * n * l / 100;
    }

    private int getKind(int unitType) {
        if (unitType == 0) {
            return state[35];
        }
        return gridItems[unitType * 13 + 4];
    }

    /**
     * Uses the same scaling as getAttack on offset 2; the player reads health from the state slot
     * for its current kind.
     */
    private int getHealth(int unitType) {
        if (unitType == 0) {
            return state[23 + units[0].kind];
        }
        int n = findValue(state[41]) - 1;
        int l = getStat(unitType, 6);
        return gridItems[unitType * 13 + 2] + gridItems[unitType * 13 + 2] * n * l / 100;
    }

    /**
     * Uses the same scaling as getAttack on offset 3; the player reads defense from the state slot
     * for its current kind.
     */
    private int getDefense(int unitType) {
        if (unitType == 0) {
            return state[27 + units[0].kind];
        }
        int n = findValue(state[41]) - 1;
        int l = getStat(unitType, 6);
        return gridItems[unitType * 13 + 3] + gridItems[unitType * 13 + 3] * n * l / 100;
    }

    /**
     * Returns the behaviour type that planAction switches on for non-player units.
     */
    private int getType(int unitType) {
        return gridItems[unitType * 13 + 8];
    }

    /**
     * Uses the same scaling on offset 5; the player always gets 0.
     */
    private int getRange(int unitType) {
        if (unitType == 0) {
            return 0;
        }
        int n = findValue(state[41]) - 1;
        int l = getStat(unitType, 6);
        return gridItems[unitType * 13 + 5] + gridItems[unitType * 13 + 5] * n * l / 100;
    }

    /**
     * Direction 1 steps left and 2 steps right; up and down leave the column as it is. Together
     * with nextY this gives the tile in front of the unit.
     */
    private int nextX(int unitIdx) {
        if (units[unitIdx].direction == 1) {
            return units[unitIdx].col - 1;
        } else if (units[unitIdx].direction == 2) {
            return units[unitIdx].col + 1;
        }
        return units[unitIdx].col;
    }

    private int nextY(int unitIdx) {
        if (units[unitIdx].direction == 3) {
            return units[unitIdx].row - 1;
        } else if (units[unitIdx].direction == 0) {
            return units[unitIdx].row + 1;
        }
        return units[unitIdx].row;
    }

    /**
     * Poses 4 to 7 are the 4 + kind values that checkCollisions gives to a unit that was hit; a
     * dead unit never counts.
     */
    private boolean isAttacking(int unitIdx) {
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
    private boolean isSelected(int enemyIdx) {
        if (units == null) {
            return true;
        }
        if (state[45] == units[enemyIdx].kind) {
            return true;
        }
        return false;
    }

    /**
     * Only tile kinds 0 to 3 can match, and they must equal the unit's kind; any other tile kind
     * returns false.
     */
    private boolean isOnTerrain(int enemyIdx) {
        int mapVal;
        if (units == null) {
            return true;
        }
        if ((mapVal = getTileKind(units[enemyIdx].col, units[enemyIdx].row)) == 0 || mapVal == 1 || mapVal == 2 || mapVal == 3) {
            mapVal += 0;
            if (mapVal == units[enemyIdx].kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true exactly when the first unit's kind is one more than the second's, wrapping
     * around, so kind 0 against kind 3 also counts.
     */
    private boolean isDirectionBefore(int enemyIdx, int playerIdx) {
        if (units[enemyIdx].kind == 0 && units[playerIdx].kind == 3) {
            return true;
        }
        if (units[enemyIdx].kind == 1 && units[playerIdx].kind == 0) {
            return true;
        }
        if (units[enemyIdx].kind == 2 && units[playerIdx].kind == 1) {
            return true;
        }
        if (units[enemyIdx].kind == 3 && units[playerIdx].kind == 2) {
            return true;
        }
        return false;
    }

    /**
     * Both the player and table-driven units use sprite = kind * 3 + bracket, where the bracket is
     * health / 20 clamped to 0..2: kind 2 with health 45 gives 6 + 2 = 8. Non-player units take
     * the unscaled table health. Types 1 and 2 roll random sprites instead.
     */
    private void assignSprite(int idx) {
        if (units[idx].type == 0) {
            int k = units[idx].kind;
            int hp = state[23 + k];
            units[idx].sprite = k * 3 + clamp(hp / 20, 0, 2);
            return;
        }
        if (getType(units[idx].type) == 1) {
            int prev = units[idx].sprite;
            do {
                // Re-rolls in the range 12 to 17 until the value differs from the previous one, so
                // a unit never keeps its sprite across two calls.
                units[idx].sprite = 12 + absValue(random.nextInt()) % 6;
            } while (prev == units[idx].sprite);  // prevent same sprite twice in a row
            return;
        }
        if (getType(units[idx].type) == 2) {
            int prev = units[idx].sprite;
            do {
                // Uses the same re-roll, this time in the range 12 to 20.
                units[idx].sprite = 12 + absValue(random.nextInt()) % 9;
            } while (prev == units[idx].sprite);
            return;
        }
        int spriteKey = gridItems[units[idx].type * 13 + 4];
        int hpBracket = gridItems[units[idx].type * 13 + 2];
        units[idx].sprite = spriteKey * 3 + clamp(hpBracket / 20, 0, 2);
    }

    /**
     * Two units share a room when integer division by 9 gives the same room: columns 20 and 25 are
     * both in room 2. Dead units never count.
     */
    private boolean isInPlayerCell(int enemyIdx) {
        if (units[enemyIdx].dead) {
            return false;
        }
        if (units[0].col / 9 == units[enemyIdx].col / 9 && units[0].row / 9 == units[enemyIdx].row / 9) {
            return true;
        }
        return false;
    }

    /**
     * Types 14 to 16 and every type from 25 upward count as flying, which canStep uses to keep the
     * player inside the room.
     */
    private boolean isFlying(int enemyIdx) {
        if (13 < units[enemyIdx].type && units[enemyIdx].type < 17 || units[enemyIdx].type >= 25) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the unit has an action to carry out. An existing action is kept, and units
     * outside the player's room are skipped but still return true. For the player in mode 0, a
     * held direction moves at once. In other modes, the first press turns the unit and a second
     * press in the same direction ends the turn and moves.
     */
    private boolean planAction(int idx) {
        if (units[idx].action != 0) {
            return true;
        }
        if (!isInPlayerCell(idx)) {
            return true;
        }
        if (units[idx].dead) {
            units[idx].action = 7;
            return true;
        }
        if (units[idx].type == 0) {
            if (active) {
                if (mode == 0) {
                    // Keypad-based movement for player
                    if ((flags[1] & 2L) != 0L || (flags[1] & 0x4000000000000L) != 0L) {
                        tryMove(idx, 3);  // up
                    } else if ((flags[1] & 0x40L) != 0L || (flags[1] & 0x100000000000000L) != 0L) {
                        tryMove(idx, 0);  // down
                    } else if ((flags[1] & 4L) != 0L || (flags[1] & 0x10000000000000L) != 0L) {
                        tryMove(idx, 1);  // left
                    } else if ((flags[1] & 0x20L) != 0L || (flags[1] & 0x40000000000000L) != 0L) {
                        tryMove(idx, 2);  // right
                    } else if (isSelectPressed()) {
                        endAction();
                    }
                } else if (isCancelPressed()) {
                    if (units[idx].direction == 3) { endAction(); tryMove(idx, 3); }
                    else { units[idx].direction = 3; markUnitReach(idx); }
                } else if (isLeftPressed()) {
                    if (units[idx].direction == 0) { endAction(); tryMove(idx, 0); }
                    else { units[idx].direction = 0; markUnitReach(idx); }
                } else if (isPrevPressed()) {
                    if (units[idx].direction == 1) { endAction(); tryMove(idx, 1); }
                    else { units[idx].direction = 1; markUnitReach(idx); }
                } else if (isNextPressed()) {
                    if (units[idx].direction == 2) { endAction(); tryMove(idx, 2); }
                    else { units[idx].direction = 2; markUnitReach(idx); }
                } else if (isSelectPressed()) {
                    // Select cycles the player's kind 0 to 3 and stores it in state[35], then
                    // refreshes the sprite, which depends on the kind.
                    units[idx].kind = (units[idx].kind + 1) % 4;
                    state[35] = units[idx].kind;
                    assignSprite(idx);
                    markUnitReach(idx);
                }
                if (units[idx].action == 0 && isConfirmPressed()) {
                    // Check whether another unit is within reach
                    for (int j = 0; j < unitCount; j++) {
                        // Confirm looks for another living unit in the room that unitOccupies
                        // reports inside the player's reach.
                        if (!units[j].dead && isInPlayerCell(j) && idx != j
                                && unitOccupies(idx, units[j].col, units[j].row)) {
                            units[idx].action = 4;
                            break;
                        }
                    }
                    if (units[idx].action != 4) {
                        endAction();
                    } else if (state[32] >= calcMoveRange()) {
                        addSecondaryResource(-calcMoveRange());
                        mode = 0;
                    } else {
                        units[idx].action = 7; // Not enough resources
                        if (mode == 1) {
                            endAction();
                        }
                    }
                }
            }
        } else {
            int type;
            // Type 8 skips every even value of cursorY3, so it acts on alternate ticks.
            if ((type = getType(units[idx].type)) == 8 && cursorY3 % 2 == 0) {
                units[idx].action = 7;
                return true;
            }
            // Because nextInt() % 5 is 0 for about one value in five, negative values included,
            // types 1 and 2 idle with action 8 roughly a fifth of the time.
            if (random.nextInt() % 5 == 0 && (type == 1 || type == 2)) {
                if (getKind(units[idx].type) == 4) {
                    units[idx].kind = absValue(random.nextInt()) % 4;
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
                    units[idx].kind = absValue(random.nextInt()) % 4;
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
                        if (!isBlocked2(units[idx].col + moveDeltas[k][0], units[idx].row + moveDeltas[k][1])) {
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
                tryStep(idx, absValue(random.nextInt()) % 4);
            }
        }
        // False means no action was set this tick, so the unit stays idle.
        if (units[idx].action != 0) {
            return true;
        }
        return false;
    }

    /**
     * Changes only col and row and sets action 5; pixelX and pixelY are left as they are. When a
     * move is refused, the target tile goes to tryAttackTile and the method still returns false.
     * force_move skips both the room-edge check and the blocking check.
     */
    private boolean tryMove(int idx, int direction) {
        units[idx].direction = direction;
        boolean force_move = actionPending && (flags[0] & flags[1] & 0x1000000000000L) != 0L;
        if (direction == 3) {
            if (force_move || (canStep(idx, direction) && !isBlocked2(units[idx].col, units[idx].row - 1))) {
                units[idx].row--;
                units[idx].action = 5;
                return true;
            }
            tryAttackTile(idx, units[idx].col, units[idx].row - 1);
        } else if (direction == 0) {
            if (force_move || (canStep(idx, direction) && !isBlocked2(units[idx].col, units[idx].row + 1))) {
                units[idx].row++;
                units[idx].action = 5;
                return true;
            }
            tryAttackTile(idx, units[idx].col, units[idx].row + 1);
        } else if (direction == 1) {
            if (force_move || (canStep(idx, direction) && !isBlocked2(units[idx].col - 1, units[idx].row))) {
                units[idx].col--;
                units[idx].action = 5;
                return true;
            }
            tryAttackTile(idx, units[idx].col - 1, units[idx].row);
        } else if (direction == 2) {
            if (force_move || (canStep(idx, direction) && !isBlocked2(units[idx].col + 1, units[idx].row))) {
                units[idx].col++;
                units[idx].action = 5;
                return true;
            }
            tryAttackTile(idx, units[idx].col + 1, units[idx].row);
        }
        return false;
    }

    /**
     * Works like tryMove without the forced move and without the attack, which suits non-player
     * units. The direction is set even when the step fails, so the unit still turns.
     */
    private boolean tryStep(int idx, int direction) {
        units[idx].direction = direction;
        if (direction == 3) {
            if (canStep(idx, direction) && !isBlocked2(units[idx].col, units[idx].row - 1)) {
                units[idx].row--;
                units[idx].action = 5;
                return true;
            }
        } else if (direction == 0) {
            if (canStep(idx, direction) && !isBlocked2(units[idx].col, units[idx].row + 1)) {
                units[idx].row++;
                units[idx].action = 5;
                return true;
            }
        } else if (direction == 1) {
            if (canStep(idx, direction) && !isBlocked2(units[idx].col - 1, units[idx].row)) {
                units[idx].col--;
                units[idx].action = 5;
                return true;
            }
        } else if (direction == 2) {
            if (canStep(idx, direction) && !isBlocked2(units[idx].col + 1, units[idx].row)) {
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
                if (isFlying(j) && !units[j].dead && isInPlayerCell(j)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean checkCollisions(int idx) {
        if (units[idx].dead) {
            // A dead unit sets cursorY2 to 11, clears its action and reports no collision.
            cursorY2 = 11;
            units[idx].action = 0;
            return false;
        }
        boolean collided = false;
        for (int j = 0; j < unitCount; j++) {
            if (!units[j].dead && isInPlayerCell(j) && idx != j
                    && unitOccupies(idx, units[j].pixelX / 9, units[j].pixelY / 9)) {
                // Only contacts involving the player count: the unit hit gets pose 4 + the mover's
                // kind, which is the pose range isAttacking looks for.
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
}
