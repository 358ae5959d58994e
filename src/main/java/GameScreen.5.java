/*
 * Runs a grid battle on a canvas: each unit has a pixel position (px, py), a grid cell (col, row),
 * a facing and an action code, and cells are 9 pixels square. runBattleStep drives a turn state
 * machine through the values of battleState, and each frame it calls applyUnitAction. cursorY2
 * serves as the tick counter inside each phase. Damage goes from calcDamage to applyDamage, which
 * mirrors unit 0's hp into the shared state array. That array also holds the level, the points
 * spent by tryLevelUp and the HUD values. drawUnit and drawHud draw from images at double scale,
 * offset by the 9x9-cell screen chosen by cursorCol and cursorRow.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    public Graphics backBuffer2 = this.backBuffer.getGraphics();
    public Graphics graphics;
    public static int gold = 200;
    public int dialogStep = 0;
    public boolean paused = false;
    public boolean repaintNeeded = false;
    public int selectedIndex = -1;
    public boolean busy = false;
    public static int[][][] levelData2;
    public static int[][] moveDeltas;
    public static int[][] animTable;
    public static int[] bounceOffsets;
    public static int[][] animTable2;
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
    public int mapWidth;
    public int mapHeight;
    public int cursorCol;
    public int cursorRow;
    public int lastDay;
    public short[] levelData;
    public boolean[] cellDirty;
    public byte[] rawBytes;
    public int elapsed;
    public int unitCount;
    public int eventIndex;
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
    public int cursorY2;
    /**
     * Unit whose attack or death is being resolved. It is -1 when findReadyUnit finds no attacking
     * unit.
     */
    public int activeUnit;
    /**
     * Picks the follow-up phase once attacks finish. With 0, play goes on to the walk phase 7;
     * with 1, it goes to the end-of-turn phase 8, or to phase 5 while attacks are still pending.
     */
    public int autoMode;
    public int mode;
    /**
     * countEquipped() value stored at the end of each turn. In phase 0, a lower current count
     * makes unit 0 skip its plan.
     */
    public int lastAdvantage;
    /**
     * Set when unit 0 finishes a walk that tryMoveTo accepts, and consumed at the end of phase 7
     * to switch to phase 2.
     */
    public boolean musicPlaying;
    public boolean active;
    public int fadeTimer;
    public int resultX;
    public int pauseTimer;
    public boolean choosing;
    /**
     * Shared values read by fixed index: 19/20 are the maxima and 31/32 the current values in the
     * HUD bars, 21 the level, 22 the points tryLevelUp spends, 33 unit 0's status (0, 1 or 2), 45
     * a value from 0 to 3 redrawn every 30 turns, and 46 its turn counter.
     */
    public int[] state;
    public byte[] code;
    private int[] screenSize;
    /**
     * Index 0 is the HUD sheet, 23 the attack effect, 24 unit 0's sprites, and 24 + type the
     * sprites of other unit types.
     */
    public Image[] images;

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
            if (this.cursorY2 == 0) {
                if (this.units[unit].dir == 3) {
                    Unit u = this.units[unit];
                    u.py -= 3;
                } else if (this.units[unit].dir == 0) {
                    Unit u2 = this.units[unit];
                    u2.py += 3;
                } else if (this.units[unit].dir == 1) {
                    Unit u3 = this.units[unit];
                    u3.px -= 3;
                } else if (this.units[unit].dir == 2) {
                    Unit u4 = this.units[unit];
                    u4.px += 3;
                }
            } else if (this.units[unit].dir == 3) {
                Unit u5 = this.units[unit];
                u5.py -= 2;
            } else if (this.units[unit].dir == 0) {
                Unit u6 = this.units[unit];
                u6.py += 2;
            } else if (this.units[unit].dir == 1) {
                Unit u7 = this.units[unit];
                u7.px -= 2;
            } else if (this.units[unit].dir == 2) {
                Unit u8 = this.units[unit];
                u8.px += 2;
            }
            // On the last walk tick the action ends. For unit 0, the flag is raised only when
            // state[3] is 1, the unsigned byte of code at state[0] minus 19 equals 17, and
            // tryMoveTo accepts the cell.
            if (this.cursorY2 >= 3) {
                this.units[unit].action = 0;
                if (unit == 0 && this.state[3] == 1 && (this.code[this.state[0]] & 255) - 19 == 17 && tryMoveTo(unit, this.units[unit].col, this.units[unit].row)) {
                    this.musicPlaying = true;
                }
            }
            return true;
        } else if (action == 4) {
            if (this.cursorY2 == 0) {
                this.activeUnit = findReadyUnit();
                if (this.activeUnit != -1) {
                    applyDamage(this.activeUnit, calcDamage(unit, this.activeUnit), getDamageModifier(unit, this.activeUnit));
                }
            }
            this.units[unit].dir = (this.units[unit].dir + 1) % 4;
            return true;
        } else if (action == 8) {
            if (this.cursorY2 < 4) {
                this.units[unit].dir = 1;
            } else if (this.cursorY2 < 8) {
                this.units[unit].dir = 2;
            } else {
                if (this.cursorY2 == 10) {
                    assignSprite(unit);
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
     * Only unit 0 may do this. The target cell is always stored in resultX/pauseTimer, even on
     * refusal. Tile kinds 39, 15 and 14 are refused. Otherwise the action becomes 2 and the tile
     * kind is kept in fadeTimer, which phase 2 later tests.
     */
    private boolean tryMoveTo(int unit, int col, int row) {
        int tile;
        if (unit != 0) {
            return false;
        }
        this.resultX = col;
        this.pauseTimer = row;
        if ((tile = getTileKind(col, row)) == 39 || tile == 15 || tile == 14) {
            return false;
        }
        this.units[unit].action = 2;
        this.fadeTimer = 0 + tile;
        return true;
    }

    /**
     * Accepts only tile kinds 15 and 14, the reverse of tryMoveTo's refusal of those kinds, and
     * sets action 1 with the kind in fadeTimer.
     */
    private boolean tryAttackTile(int unit, int col, int row) {
        int tile;
        if (unit != 0) {
            return false;
        }
        this.resultX = col;
        this.pauseTimer = row;
        if ((tile = getTileKind(col, row)) == 15 || tile == 14) {
            this.units[unit].action = 1;
            this.fadeTimer = 0 + tile;
            return true;
        }
        return false;
    }

    /**
     * A cell counts as blocked if it is not walkable or if any living unit stands on it, unit 0
     * included.
     */
    private boolean isBlocked2(int col, int row) {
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
    private boolean applyDamage(int unit, int damage, int showValue) {
        Unit u = this.units[unit];
        u.hp -= damage;
        this.units[unit].damageShown = damage;
        this.units[unit].hitTimer = 8;
        this.units[unit].hitValue = showValue;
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
     * Unit 0 deals 40% of its stat to units of its own side, 200% when isDirectionBefore holds,
     * and 120% otherwise, minus the target's defense. Other attackers always use 120% minus
     * state[27 + side]. Example: stat 10 against defense 4 gives 12 - 4 = 8, then 8*3 + 5 = 29.
     * The spread is clamp(2, 1, 5) = 2, so the result is 28 to 30.
     */
    private int calcDamage(int attacker, int target) {
        int atkStat = getHealth(this.units[attacker].type);
        int defStat = getDefense(this.units[target].type);
        int side = this.units[attacker].side;
        int targetSide = this.units[target].side;
        int raw;
        if (attacker == 0) {
            if (side == targetSide) {
                raw = ((atkStat * 40) / 100) - defStat;
            } else if (isDirectionBefore(attacker, target)) {
                raw = ((atkStat * 200) / 100) - defStat;
            } else {
                raw = ((atkStat * 120) / 100) - defStat;
            }
        } else {
            raw = ((atkStat * 120) / 100) - this.state[27 + side];
        }
        int dmg = (raw * 3) + 5;
        // The isSelected bonus scales by 3/2 in integer maths, so 29 becomes 43. The terrain bonus
        // then doubles the value.
        if (attacker == 0 && isSelected(attacker)) {
            dmg = (dmg * 3) / 2;
        }
        if (isOnTerrain(attacker)) {
            dmg *= 2;
        }
        // The spread is 10% of the damage, bounded 1 to 5. The lower bound of 1 keeps the modulo
        // divisor from being zero.
        int range = clamp((dmg * 10) / 100, 1, 5);
        // The random spread may be negative as well as positive
        return clamp(dmg + (this.random.nextInt() % range), 1, 999);
    }

    /**
     * Returns 1 when any of calcDamage's bonus conditions holds. It becomes hitValue, the style
     * drawNumber uses for the popup. isSelected is tested here for every attacker, while
     * calcDamage applies it only to unit 0.
     */
    private int getDamageModifier(int attacker, int target) {
        if (isDirectionBefore(attacker, target)) {
            return 1;
        }
        if (isOnTerrain(attacker)) {
            return 1;
        }
        if (isSelected(attacker)) {
            return 1;
        }
        return 0;
    }

    /**
     * Example: state[23 + side] = 9 gives 3 + 9/4 = 5.
     */
    private int calcMoveRange() {
        return 3 + (this.state[23 + this.units[0].side] / 4);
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
            w = clamp(w, 15, 999999);
            h = clamp(h, 30, 999999);
        }
        // When state[33] is non-zero, the box also reaches 8 px left and up. This covers the
        // status flag that drawUnit draws 8 to 10 px above and to the left of unit 0.
        int off = this.state[33] != 0 ? 8 : 0;
        int left = (((this.units[unit].px + 4) - (w / 2)) - off) / 9;
        int right = ((this.units[unit].px + 4) + (w / 2)) / 9;
        int top = (((this.units[unit].py + 6) - h) - off) / 9;
        int bottom = (this.units[unit].py + 6) / 9;
        int left2 = clamp(left, 0, this.mapWidth - 1);
        int right2 = clamp(right, 0, this.mapWidth - 1);
        int top2 = clamp(top, 0, this.mapHeight - 1);
        int bottom2 = clamp(bottom, 0, this.mapHeight - 1);
        for (int col = left2; col <= right2; col++) {
            for (int row = top2; row <= bottom2; row++) {
                setMarker(col, row, true);
            }
        }
    }

    /**
     * Returns false when there are no units. Dead units other than unit 0 always count as outside.
     * Other units count as outside when their cell box lies beyond the current screen cell with a
     * one-cell margin, or when both their bottom row and right column are at most maxRow/maxCol.
     */
    private boolean isOutsideView(int unit, int maxCol, int maxRow) {
        if (this.units == null) {
            return false;
        }
        if (this.units[unit].type == 0 || !this.units[unit].dead) {
            int w = this.units[unit].width;
            int h = this.units[unit].height;
            if (((this.units[unit].px + 4) - (w / 2)) / 9 >= ((this.cursorCol + 1) * 9) + 1 || ((this.units[unit].py + 6) - h) / 9 >= ((this.cursorRow + 1) * 9) + 1 || ((this.units[unit].px + 4) + (w / 2)) / 9 < (this.cursorCol * 9) - 1 || (this.units[unit].py + 6) / 9 < (this.cursorRow * 9) - 1) {
                return true;
            }
            if (((this.units[unit].py + 6) - 1) / 9 <= maxRow && ((this.units[unit].px + 4) + (w / 2)) / 9 <= maxCol) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Screen position subtracts the screen origin (cursorCol*81 px) and adds 9, then is doubled
     * for 2x scale and shifted 32 px down. For unit 0, a dead unit uses a 9-px strip, status 2
     * holds one still frame, and otherwise the walk frame alternates every 3 ticks.
     */
    private void drawUnit(Graphics g, int unit) {
        int type = this.units[unit].type;
        int w = this.units[unit].width;
        int h = this.units[unit].height;
        int x = (this.units[unit].px - (((this.cursorCol * 9) * 9) / 1)) + 9;
        int y = (this.units[unit].py - (((this.cursorRow * 9) * 9) / 1)) - h;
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
            // In mode 1, units that unit 0 can reach blink every 5 ticks with a marker in place of
            // their sprite.
            if (this.mode == 1 && (this.animTick / 5) % 2 == 0 && unitOccupies(0, this.units[unit].col, this.units[unit].row)) {
                int selx = this.units[unit].px - ((this.cursorCol * 9) * 9);
                int sely = this.units[unit].py - ((this.cursorRow * 9) * 9);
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
        // During attack phases 4 and 5 the effect is drawn over the active unit. Its column is
        // cursorY2/4 (0 to 2 over 12 ticks) and its row is animRow - 4.
        if ((this.battleState == 5 || this.battleState == 4) && this.activeUnit == unit) {
            int ay = this.units[unit].animRow - 4;
            int ax = this.units[unit].px - ((this.cursorCol * 9) * 9);
            int ay2 = this.units[unit].py - ((this.cursorRow * 9) * 9);
            drawClipped(g, this.images[23], ((ax * 2) + 9) - 2, ((ay2 * 2) - 15) + 32, 18, 36, 18 * (this.cursorY2 / 4) * 2, (18 * ay) * 2);
        }
        // The popup's height comes from bounceOffsets indexed by hitTimer, which applyDamage sets
        // to 8, so the table is read at indices 1 to 8.
        if (this.units[unit].hitTimer > 0) {
            int ox = 9 + (this.units[unit].px - ((this.cursorCol * 9) * 9));
            int oy = 4 + (this.units[unit].py - ((this.cursorRow * 9) * 9));
            drawNumber(g, this.units[unit].damageShown, ox - 1, ((oy + 3) - bounceOffsets[this.units[unit].hitTimer]) + 16, this.units[unit].hitValue, 3);
        }
    }

    /**
     * The screen cell is unit 0's grid position divided by 9. When it changes, every unit outside
     * unit 0's cell is reset. Present units get facing 0, hp from getAttack of their type and
     * their home cell. Non-present ones shrink unitCount by eventIndex. busy2 is then raised.
     */
    private void updateViewport() {
        int col = this.units[0].col / 9;
        int row = this.units[0].row / 9;
        if (this.cursorCol != col || this.cursorRow != row) {
            this.cursorCol = col;
            this.cursorRow = row;
            for (int other = 0; other < this.unitCount; other++) {
                if (!isInPlayerCell(other)) {
                    if (this.units[other].present) {
                        this.units[other].dir = 0;
                        this.units[other].hitTimer = 0;
                        this.units[other].hp = getAttack(this.units[other].type);
                        placeUnit(other, this.units[other].homeCol, this.units[other].homeRow);
                        if (!isFlying(other)) {
                            this.units[other].dead = false;
                        }
                    } else {
                        this.unitCount -= this.eventIndex;
                        this.eventIndex = 0;
                    }
                }
            }
            this.busy2 = true;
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
            int[] iArr = this.state;
            iArr[22] = iArr[22] - getLevelCost();
            this.state[21] = this.state[21] + 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps state[32] between 0 and the maximum in state[20].
     */
    private void addSecondaryResource(int amount) {
        this.state[32] = clamp(this.state[32] + amount, 0, this.state[20]);
    }

    // Advances the turn state machine until it has to wait for another frame; false while inactive.
    private boolean runBattleStep() {
        // continue runs the next phase in the same frame. break is reached only when a phase must
        // wait a frame (phase 0 without a plan, mid-walk, mid-animation) or the phase is unknown.
        // Only then is the viewport updated.
        while (true) {
            if (!this.active) {
                return false;
            }
            if (this.battleState == 0) {
                // With status 2, unit 0 cannot plan. Every 20 frames the other units plan and the
                // walk phase starts.
                if (this.state[33] == 2) {
                    this.cursorY++;
                    if (this.cursorY >= 20) {
                        this.cursorY = 0;
                        for (int idx = 1; idx < this.unitCount; idx++) {
                            planAction(idx);
                        }
                        this.cursorY2 = 0;
                        this.battleState = 7;
                        this.autoMode = 1;
                        continue;
                    }
                } else if (countEquipped() < this.lastAdvantage) {
                    clearBoard();
                    this.mode = 0;
                    for (int idx2 = 1; idx2 < this.unitCount; idx2++) {
                        planAction(idx2);
                    }
                    this.cursorY2 = 0;
                    this.battleState = 7;
                    this.autoMode = 1;
                    continue;
                } else if (this.units[0].hp == 0) {
                    this.activeUnit = 0;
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
                        this.cursorY2 = 0;
                        this.autoMode = 0;
                        checkCollisions(0);
                    } else if (this.units[0].action == 5) {
                        this.battleState = 7;
                        this.cursorY2 = 0;
                        this.autoMode = 1;
                    } else if (this.units[0].action == 1) {
                        // Action 1 starts phase 1 only under the same state[3] and code test as in
                        // applyUnitAction.
                        if (this.state[3] == 1 && (this.code[this.state[0]] & 255) - 19 == 17) {
                            this.battleState = 1;
                            this.cursorY2 = 0;
                            this.autoMode = 1;
                        }
                    } else if (this.units[0].action == 7) {
                        if (hasPendingAction()) {
                            this.battleState = 5;
                            this.cursorY2 = 0;
                            this.autoMode = 0;
                        } else {
                            this.battleState = 7;
                            this.cursorY2 = 0;
                            this.autoMode = 1;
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
                // fadeTimer holds the tile kind from tryMoveTo. Kinds 10, 11 and 18 to 37 end the
                // turn at once.
                if (this.fadeTimer == 10 || this.fadeTimer == 11 || (18 <= this.fadeTimer && this.fadeTimer <= 37)) {
                    this.battleState = 8;
                } else if (this.autoMode == 1 && hasPendingAction()) {
                    this.battleState = 5;
                } else {
                    this.battleState = 8;
                }
                continue;
            } else if (this.battleState == 7) {
                // All units take a walk tick. After the fourth tick the next phase is chosen: the
                // tryMoveTo flag leads to phase 2, pending attacks with autoMode 1 to phase 5, and
                // otherwise to phase 8.
                for (int idx4 = 0; idx4 < this.unitCount; idx4++) {
                    applyUnitAction(idx4, 5);
                }
                this.cursorY2++;
                if (this.cursorY2 >= 4) {
                    this.cursorY2 = 0;
                    if (this.musicPlaying) {
                        this.musicPlaying = false;
                        this.battleState = 2;
                        tryTrapTile(this.units[0].col, this.units[0].row);
                    } else if (this.autoMode == 1 && hasPendingAction()) {
                        this.battleState = 5;
                    } else {
                        this.battleState = 8;
                    }
                    continue;
                }
            } else if (this.battleState == 4) {
                // Unit 0's 12-tick attack. If the target survives and another unit is attacking,
                // cursorY2 is back at 0 and the next continue starts a new attack cycle. When no
                // attacker is left, the follow-up phase is chosen.
                applyUnitAction(0, 4);
                this.cursorY2++;
                if (this.cursorY2 >= 12) {
                    this.units[this.activeUnit].animRow = 8;
                    this.cursorY2 = 0;
                    if (this.units[this.activeUnit].hp != 0) {
                        this.activeUnit = findReadyUnit();
                        if (this.activeUnit == -1) {
                            clearBoard();
                            this.units[0].action = 0;
                            this.units[0].animRow = 8;
                            if (hasPendingAction()) {
                                this.battleState = 5;
                            } else if (this.autoMode == 0) {
                                this.battleState = 7;
                            } else {
                                this.battleState = 8;
                            }
                        }
                        continue;
                    } else {
                        // A killed target adds getRange of its type to the points in state[22],
                        // and phase 6 then resolves the death.
                        this.battleState = 6;
                        this.units[this.activeUnit].dead = true;
                        int[] iArr2 = this.state;
                        iArr2[22] = iArr2[22] + getRange(this.units[this.activeUnit].type);
                        if (findReadyUnit() == -1) {
                            clearBoard();
                        }
                    }
                }
            } else if (this.battleState == 5) {
                // On tick 0, collisions are checked for the first living unit that is attacking.
                // Each tick then plays the first unit whose action 4 or 8 step applies.
                if (this.cursorY2 == 0) {
                    this.activeUnit = 0;
                    for (int idx5 = 0; idx5 < this.unitCount; idx5++) {
                        if (!this.units[idx5].dead && this.units[idx5].action == 4) {
                            checkCollisions(idx5);
                            break;
                        }
                    }
                }
                int idx6 = 0;
                while (idx6 < this.unitCount && !applyUnitAction(idx6, 4) && !applyUnitAction(idx6, 8)) {
                    idx6++;
                }
                this.cursorY2++;
                if (this.cursorY2 >= 12) {
                    clearBoard();
                    this.units[idx6].action = 0;
                    this.units[idx6].animRow = 8;
                    this.units[this.activeUnit].action = 0;
                    this.units[this.activeUnit].animRow = 8;
                    this.cursorY2 = 0;
                    // If the active unit died, every unit's action is cleared before the death is
                    // scripted. The follow-up phase is then chosen from pending actions and
                    // autoMode.
                    if (this.units[this.activeUnit].hp == 0) {
                        for (int other = 0; other < this.unitCount; other++) {
                            this.units[other].action = 0;
                            this.units[other].animRow = 8;
                        }
                        this.battleState = 6;
                        this.units[this.activeUnit].dead = true;
                        this.state[33] = 0;
                        runScript();
                    }
                    if (hasPendingAction()) {
                        this.battleState = 5;
                    } else if (this.autoMode == 0) {
                        this.battleState = 7;
                    } else {
                        this.battleState = 8;
                    }
                    continue;
                }
            } else if (this.battleState == 6) {
                // The death of unit 0 ends the turn. Any other death hands play to the next
                // attacking unit or, if none remains, to the follow-up phase.
                if (this.activeUnit == 0) {
                    this.battleState = 8;
                } else {
                    this.activeUnit = findReadyUnit();
                    if (this.activeUnit != -1) {
                        this.battleState = 4;
                    } else {
                        clearBoard();
                        this.units[0].action = 0;
                        this.units[0].animRow = 8;
                        if (hasPendingAction()) {
                            this.battleState = 5;
                        } else if (this.autoMode == 0) {
                            this.battleState = 7;
                        } else {
                            this.battleState = 8;
                        }
                    }
                }
                continue;
            } else if (this.battleState == 8) {
                // Turn end: actions are cleared and the countEquipped snapshot is taken. Every 30
                // turns state[45] is redrawn from 0 to 3, and the do-while guarantees the new
                // value differs from the old one. cursorY3 counts the turns.
                for (int idx7 = this.unitCount - 1; idx7 >= 0; idx7--) {
                    this.units[idx7].action = 0;
                }
                runScript();
                this.battleState = 0;
                this.lastAdvantage = countEquipped();
                int[] iArr3 = this.state;
                iArr3[46] = iArr3[46] + 1;
                if (this.state[46] >= 30) {
                    this.state[46] = 0;
                    int weather;
                    do {
                        weather = absValue(this.random.nextInt()) % 4;
                    } while (weather == this.state[45]);
                    this.state[45] = weather;
                }
                this.cursorY3++;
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
     * Returns the lowest-index unit for which isAttacking holds, so units attack in array order.
     */
    private int findReadyUnit() {
        for (int unit = 0; unit < this.unitCount; unit++) {
            if (isAttacking(unit)) {
                return unit;
            }
        }
        return -1;
    }

    /**
     * Switching to mode 1 marks unit 0's reach, which drawUnit then blinks. Switching back clears
     * the board.
     */
    private void toggleMode() {
        this.mode = 1 - this.mode;
        if (this.mode == 0) {
            clearBoard();
        } else {
            markUnitReach(0);
        }
    }

    /**
     * Draws a black 24-px strip with grey lines at y 0 and 22. Warning icons are computed only
     * when state[40] is 3.
     */
    private void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenSize[1], 24);
        g.setColor(8947848);
        g.drawLine(0, 0, this.screenSize[1], 0);
        g.drawLine(0, 22, this.screenSize[1], 22);
        drawClipped(g, this.images[0], 0, 0, 24, 24, 48, 48);
        boolean risk = false;
        boolean risk2 = false;
        boolean attacking = false;
        if (this.state[40] == 3) {
            if (isSelected(0)) {
                risk = true;
            }
            if (isOnTerrain(0)) {
                risk2 = true;
            }
            if (this.battleState == 4 && isDirectionBefore(0, this.activeUnit)) {
                attacking = true;
            }
        }
        if (this.animTick % 7 == 0 && risk) {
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
        int hpHide = 52 - (((this.state[31] * 52) / this.state[19]) * 1);
        int mpHide = 52 - (((this.state[32] * 52) / this.state[20]) * 1);
        g.setColor(0);
        g.fillRect(26, 6, hpHide, 8);
        g.fillRect(150 - mpHide, 6, mpHide, 8);
        drawNumber(g, this.state[31], 13, 5, 0, 20);
        drawNumber(g, this.state[32], 75, 5, 0, 24);
        // The lower icons flash every 2 ticks during an isDirectionBefore attack, or every 7 ticks
        // under the terrain condition. The early return skips the normal second icon on that
        // flashing frame.
        if (this.state[40] == 3 && !this.choosing && this.state[43] == 0) {
            if (this.animTick % 2 == 0 && attacking) {
                drawClipped(g, this.images[0], 140, 180, 24, 24, 72, 120);
            } else {
                drawClipped(g, this.images[0], 140, 180, 24, 24, 24, (24 + (((this.state[35] + 3) % 4) * 12)) * 2);
            }
            if (this.animTick % 7 == 0 && risk2) {
                drawClipped(g, this.images[0], 150, 170, 24, 24, 72, 120);
                return;
            }
            drawClipped(g, this.images[0], 150, 170, 24, 24, 24, (24 + (this.state[35] * 12)) * 2);
        }
    }
}
