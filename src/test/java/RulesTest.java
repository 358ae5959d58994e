/*
 * Starts the MIDlet and waits until the payment offer is showing, then calls GameScreen's rules
 * directly through the Game helpers on a map built and written here as 99.map. The class setup
 * runs initGame, writes the map, overwrites the unit type stats and loads level 99. Before each
 * test, both units are revived at 50 HP and put back on their start cells. All tests share the
 * static register array, so a value one test writes to it, such as the level or the bag slots,
 * stays there for later tests.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running GameScreen while the payment offer holds
 * its thread: the game is set up by its own initGame (the shipped script) and a map made here.
 */
public class RulesTest {
    /**
     * The register array from Game.state(). Indexes used here: 15 is a result, 21 the level, 22
     * the EXP, 31 the HUD HP, 41 the map number and 47..52 the bag slots.
     */
    static int[] state;

    @BeforeClass
    public static void startAndLoadTestMap() throws Exception {
        Phone phone = Phone.start("WizFan_7610");
        phone.waitFor("the payment offer", () -> phone.current() instanceof PaymentCanvas, 10000);
        // paint sets the font before the game loop runs initGame
        Game.set("font", javax.microedition.lcdui.Font.getFont(0, 0, 8));
        // Runs before the unitTypeStats writes below, so those writes go into the table that
        // initGame has set up.
        Game.call("initGame");
        state = Game.state();
        // 18 x 9 tiles (two rooms), 8 bits a tile: all type 1 (walkable) but a wall at (4, 4);
        // objects: the player's start (48) at (2, 4), monster type 1 at (6, 4), a trap (kind 5) at (3, 3).
        byte[] map = new byte[8 + 18 * 9 + 2 + 9];
        // Header bytes 5..7 give 8 bits a tile and 2 rooms across by 1 down. With 9x9 rooms that
        // makes 18 x 9 tiles.
        map[5] = 8;
        map[6] = 2;
        map[7] = 1;
        for (int i = 0; i < 18 * 9; i++) {
            map[8 + i] = 1;
        }
        // Byte 8 + 4 * 18 + 4 = 84 is the tile at row 4, column 4, and 0 makes it a wall.
        map[8 + 4 * 18 + 4] = 0;
        int o = 8 + 18 * 9;
        // The object section starts at 8 + 162 = 170. The count's high byte stays 0 and its low
        // byte is 3.
        map[o + 1] = 3;
        // Each type is stored one less than its value: 47 is type 48, the player's start; 0 is
        // monster type 1; 35 is type 36, which is kind 36 - 31 = 5.
        byte[] objects = {47, 2, 4, 0, 6, 4, 35, 3, 3};
        System.arraycopy(objects, 0, map, o + 2, objects.length);
        // The folder that the "/" resource resolves to, so 99.map lands beside the test classes.
        File dir = new File(RulesTest.class.getResource("/").toURI());
        FileOutputStream out = new FileOutputStream(new File(dir, "99.map"));
        // a 2-byte prefix (its size in byte 0) that loadLevel strips before reading the map
        out.write(new byte[] {2, 0});
        out.write(map);
        out.close();
        // The unit type rows the script's loadUnitTypeTable fills: 13 ints a unit type, type 0 the player.
        int[] unitTypes = (int[]) Game.get("unitTypeStats");
        // Types 0..2 all get the same values in columns 1..4, 7 and 8. The damage range checked
        // below rests on these values.
        for (int type = 0; type < 3; type++) {
            unitTypes[type * 13 + 1] = 5;
            unitTypes[type * 13 + 2] = 10;
            unitTypes[type * 13 + 3] = 2;
            unitTypes[type * 13 + 4] = 1;
            unitTypes[type * 13 + 7] = 1;
            unitTypes[type * 13 + 8] = 3;
        }
        // Sets the HUD HP to 50, the same value reviveUnits gives each unit.
        state[31] = 50;
        Game.call("loadLevel", 99, true);
    }

    @Before
    public void reviveUnits() {
        // Tests kill, move and hurt the units, so each one starts from both units alive at 50 HP
        // on their map cells.
        for (int i = 0; i < 2; i++) {
            Game.unit(i, "dead", false);
            Game.unit(i, "hp", 50);
        }
        Game.call("placeUnit", 0, 2, 4);
        Game.call("placeUnit", 1, 6, 4);
    }

    @Test
    public void loadLevelReadsTheTestMap() {
        // Two 9-wide rooms side by side give 18 columns.
        assertEquals(18, Game.get("mapWidth"));
        assertEquals(9, Game.get("mapHeight"));
        assertEquals(99, state[41]);
        assertEquals("player and one monster", 2, Game.get("unitCount"));
        assertEquals(1, Game.unit(1, "type"));
        // The trap object of type 36 shows up as tile kind 5.
        assertEquals(5, Game.call("getTileKind", 3, 3));
        assertEquals("traps stay hidden", false, Game.call("isTileSeen", 3, 3));
        assertEquals("plain floor stays hidden", false, Game.call("isTileSeen", 5, 5));
        assertEquals(true, Game.call("isWalkable", 5, 4));
        assertEquals(false, Game.call("isWalkable", 4, 4));
    }

    @Test
    public void wallsUnitsAndRoomEdgesBlock() {
        assertEquals("wall", true, Game.call("isBlockedOrOccupied", 4, 4));
        assertEquals("monster", true, Game.call("isBlockedOrOccupied", 6, 4));
        assertEquals("outside the map", true, Game.call("isBlockedOrOccupied", -1, 4));
        assertEquals(false, Game.call("isBlockedOrOccupied", 5, 4));
        Game.unit(1, "dead", true);
        assertEquals("a dead monster no longer blocks", false, Game.call("isBlockedOrOccupied", 6, 4));
        Game.unit(1, "dead", false);
        Game.call("placeUnit", 1, 8, 4);
        // Column 8 is the last of the first room's columns 0..8. Direction 2 would step into
        // column 9 of the next room, which a monster may not do.
        assertEquals("a monster stays in its room", false, Game.call("canStep", 1, 2));
        assertEquals(true, Game.call("canStep", 1, 1));
        Game.call("placeUnit", 0, 8, 2);
        assertEquals("the player may leave the room", true, Game.call("canStep", 0, 2));
    }

    @Test
    public void reachShapesTurnWithTheFacing() {
        int[][] deltas = (int[][]) Game.get("moveDeltas");
        // Reach shape 1 covers the two cells straight ahead. Facing (1, 0) from (2, 4) that means
        // (3, 4) and (4, 4), but not (1, 4).
        Game.unit(0, "reachShape", 1);
        for (int dir = 0; dir < 4; dir++) {
            Game.unit(0, "dir", dir);
            assertEquals("facing " + dir + " reaches the cell ahead", true,
                Game.call("unitOccupies", 0, 2 + deltas[dir][0], 4 + deltas[dir][1]));
            assertEquals("and two ahead", true,
                Game.call("unitOccupies", 0, 2 + 2 * deltas[dir][0], 4 + 2 * deltas[dir][1]));
            assertEquals("but not behind", false,
                Game.call("unitOccupies", 0, 2 - deltas[dir][0], 4 - deltas[dir][1]));
        }
    }

    @Test
    public void damageFollowsTheStatsAndHpNeverDropsBelowZero() {
        // A monster's attack: health 10 * 120% - the player's defence (state[27 + kind]) 4 = 8,
        // then 8 * 3 + 5 = 29, spread by at most 1 either way.
        state[28] = 4;
        Game.unit(1, "kind", 1);
        for (int i = 0; i < 20; i++) {
            int damage = (Integer) Game.call("calcDamage", 1, 0);
            assertTrue("damage " + damage, damage >= 28 && damage <= 30);
        }
        // 50 HP minus 20 leaves 30.
        assertEquals("not dead yet", false, Game.call("applyDamage", 0, 20, 0));
        assertEquals("the HUD copy follows the player's HP", 30, state[31]);
        // 45 is more than the 30 HP left, so HP stops at 0 and the call reports a death.
        assertEquals("dead", true, Game.call("applyDamage", 0, 45, 0));
        assertEquals(0, Game.unit(0, "hp"));
        assertEquals(0, state[31]);
        assertEquals("the damage number is shown", 8, Game.unit(0, "hitTimer"));
    }

    @Test
    public void levelCostAndLevelUp() {
        state[21] = 10;
        assertEquals(1600, Game.call("getLevelCost"));
        // 1700 EXP pays the 1600 cost and leaves 100 over.
        state[22] = 1700;
        assertEquals(true, Game.call("tryLevelUp"));
        assertEquals(11, state[21]);
        assertEquals(100, state[22]);
        assertEquals("one level a call, and only when paid for", false, Game.call("tryLevelUp"));
        state[21] = 45;
        assertEquals(49950, Game.call("getLevelCost"));
        state[21] = 50;
        state[22] = 99999;
        // At level 50 the call refuses and the EXP register ends at 0.
        assertEquals("no level past 50", false, Game.call("tryLevelUp"));
        assertEquals(0, state[22]);
    }

    @Test
    public void theBagSortsAndBuyingAndSellingFollowTheSlotRules() {
        int[] bag = {0, 5, 3, 0, 2, 0};
        System.arraycopy(bag, 0, state, 47, 6);
        // Non-zero items move to the front in ascending order and the empty slots go last.
        Game.call("sortSlots", 47, 6);
        assertArrayEquals(new int[] {2, 3, 5, 0, 0, 0}, java.util.Arrays.copyOfRange(state, 47, 53));
        // opcode 19 + 97 counts the slots holding its operand (constant 0: 5) and steps past it
        Game.set("code", new byte[] {116, 0x27, 0x10});
        Game.set("constants", new int[] {5});
        state[0] = 0;
        // The operand 0x2710 is 10000, which is constant 0, the value 5. One slot holds 5, so the
        // result is 1, and the program counter moves past 1 opcode byte plus 2 operand bytes to 3.
        Game.call("runScriptOp");
        assertEquals(1, state[15]);
        assertEquals(3, state[0]);
        ((int[]) Game.get("itemPrices"))[4] = 150;
        // Opcode byte 0 is followed by the operand 10000, which is constant 4, so buyItem and
        // sellItem below act on item 4, priced 150.
        Game.set("code", new byte[] {0, 0x27, 0x10});
        Game.set("constants", new int[] {4});
        GameScreen.gold = 100;
        state[0] = 0;
        Game.call("buyItem");
        assertEquals("too little gold", 2, state[15]);
        assertEquals(100, GameScreen.gold);
        GameScreen.gold = 500;
        state[0] = 0;
        // 500 - 150 = 350, and item 4 goes into the bag in sorted order.
        Game.call("buyItem");
        assertEquals(0, state[15]);
        assertEquals(350, GameScreen.gold);
        assertEquals("gold is saved to the payment store", 350, WizFan_7610.gameCanvas.coins);
        assertArrayEquals(new int[] {2, 3, 4, 5, 0, 0}, java.util.Arrays.copyOfRange(state, 47, 53));
        // Filling the last two slots leaves no free slot for the next purchase.
        state[51] = 7;
        state[52] = 8;
        state[0] = 0;
        Game.call("buyItem");
        assertEquals("no free slot", 1, state[15]);
        state[0] = 0;
        // Selling item 4 pays 150 / 5 = 30, so 350 becomes 380, and the later slots move up one
        // place.
        Game.call("sellItem");
        assertEquals(0, state[15]);
        assertEquals("a fifth of the price back", 380, GameScreen.gold);
        assertArrayEquals(new int[] {2, 3, 5, 7, 8, 0}, java.util.Arrays.copyOfRange(state, 47, 53));
        state[0] = 0;
        Game.call("sellItem");
        assertEquals("nothing to sell", 1, state[15]);
        assertEquals(380, GameScreen.gold);
    }

    @Test
    public void panelTextWrapsAtTheWidthAndBreaksAtBackslashN() {
        int cell = (Integer) Game.get("cellWidth");
        // A count of 1 makes panel 0 a live panel for setDialog to fill.
        Game.set("dialogCount", 1);
        // "\\n" in source is a backslash followed by n, which setDialog breaks on. The width is
        // chosen so that a line holds 4 columns, so "cdefghij" wraps into "cdef" and "ghij".
        Game.call("setDialog", 0, 0, "ab\\ncdefghij", -1, 0, 12, 2 * cell + 2, 60, false, false);
        assertEquals(4, Game.panel(0, "columns"));
        assertEquals(3, Game.panel(0, "lineCount"));
        String[] lines = (String[]) Game.panel(0, "lines");
        assertEquals("ab", lines[0]);
        assertEquals("cdef", lines[1]);
        assertEquals("ghij", lines[2]);
        int[] starts = (int[]) Game.panel(0, "lineStarts");
        assertEquals("a wrapped line keeps its entry number", starts[1], starts[2]);
        assertEquals(starts[0] + 1, starts[1]);
        Game.call("refreshDialogText", 0, "k");
        assertEquals("the text grows and keeps its line break", 4, Game.panel(0, "lineCount"));
        lines = (String[]) Game.panel(0, "lines");
        assertEquals("ab", lines[0]);
        assertEquals("k", lines[3]);
        // Set back to 0 so no panel is left open for later tests.
        Game.set("dialogCount", 0);
    }
}
