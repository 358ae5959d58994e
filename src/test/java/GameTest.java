/*
 * Plays one new game through tests that run in name order and share p and s. a starts the game and
 * enters map 0, b hides and shows the screen, c walks, d kills two placed slimes, and e walks into
 * room C and lets a bat kill the player. Each test relies on the player's place, level and HP as
 * the test before left them.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4, 5, 11 and 12 on the shipped data: a new game, then exploring and fighting on map 0
 * (start (4, 4) in room A; slimes wander in room B, bats chase in room C, below A), its music,
 * and pause/resume; the player's death ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static Person p;
    static int[] s;

    @BeforeClass
    public static void toTitle() {
        p = Person.toTitle();
    }

    /**
     * Reads the column or row of units[unit]; index 0 is the player.
     */
    static int col(int unit) {
        return (Integer) Game.unit(unit, "col");
    }

    static int row(int unit) {
        return (Integer) Game.unit(unit, "row");
    }

    @Test
    public void a_newGameSetsTheStatsTellsTheStoryAndEntersTheFirstMap() {
        p.titleEntry(0).key(Phone.FIRE);
        s = p.state();
        // s[40] is the screen mode (2 the story, 4 the world map, 3 a map), and a dialogCount of 1
        // is the story panel.
        p.waitFor("the story", () -> s[40] == 2 && WizFan_7610.screen.dialogCount == 1);
        assertEquals("HP", 100, s[31]);
        assertEquals("level", 1, s[21]);
        assertEquals("the story track", 2, p.musicTrack());
        assertEquals(Player.STARTED, p.musicState());
        p.key(Phone.FIRE, Phone.FIRE);
        p.waitFor("the world map", () -> s[40] == 4);
        assertEquals(1, p.musicTrack());
        p.key(Phone.FIRE);
        p.waitFor("map 0", () -> s[40] == 3 && s[41] == 0 && s[3] == 1);
        assertEquals("the map track", 3, p.musicTrack());
        assertEquals(Player.STARTED, p.musicState());
        assertEquals(4, col(0));
        assertEquals(4, row(0));
        assertEquals("player and six monsters", 7, WizFan_7610.screen.unitCount);
    }

    @Test
    public void b_theMusicStopsWhenHiddenAndResumesWhenShown() {
        // Calls the Canvas visibility callbacks on the event thread, as the platform does when the
        // screen is hidden and shown again.
        p.phone.onEventThread(() -> WizFan_7610.screen.hideNotify());
        assertNotEquals(Player.STARTED, p.musicState());
        p.phone.onEventThread(() -> WizFan_7610.screen.showNotify());
        assertEquals(3, p.musicTrack());
        assertEquals(Player.STARTED, p.musicState());
    }

    @Test
    public void c_theArrowsWalkAndAWallBlocks() {
        p.act(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        // The column goes from 4 to 1: the first LEFT only turns, and the next three move.
        assertEquals("turned, then walked three tiles", 1, col(0));
        p.act(Phone.LEFT);
        assertEquals("the room's wall stops the player", 1, col(0));
        assertEquals(4, row(0));
    }

    @Test
    public void d_aKillGivesExpAndEnoughExpALevel() {
        p.act(Phone.RIGHT);
        assertEquals("facing right", 2, Game.unit(0, "dir"));
        int front = col(0) + 1;
        // a slime from room B steps in front of the player
        p.phone.onEventThread(() -> Game.call("placeUnit", 1, front, 4));
        p.act(Phone.FIRE);
        p.waitFor("the slime to die", () -> (Boolean) Game.unit(1, "dead"));
        assertEquals("a slime's EXP", 60, s[22]);
        assertEquals(1, s[21]);
        p.phone.onEventThread(() -> Game.call("placeUnit", 2, front, 4));
        p.act(Phone.FIRE);
        p.waitFor("the level-up message", () -> Play.top().startsWith("升级了！等级"));
        assertEquals(2, s[21]);
        // Two slimes give 60 each, 120 in all; the level costs 106, leaving 14.
        assertEquals("EXP less the level's cost", 120 - 106, s[22]);
        assertEquals("max HP up", 110, s[19]);
        p.key(Phone.FIRE);
        p.waitFor("the message to close", () -> WizFan_7610.screen.dialogCount == 0);
    }

    @Test
    public void e_monstersAttackAndTheDeadPlayerGetsGameOverThenTheTitle() {
        // room C, below A: a bat follows the player's steps and ends up right below
        p.walkTo(4, 4).walkTo(4, 10).walkTo(2, 10);
        assertEquals("a bat below the player", 2, col(3));
        assertEquals(11, row(3));
        p.act(Phone.DOWN);
        assertEquals("the bat blocks the way, the player faces it", 10, row(0));
        // Attacks at most six times, stopping as soon as HP is below its maximum, which shows the
        // bat hit back.
        for (int i = 0; i < 6 && s[31] == s[19]; i++) p.act(Phone.FIRE);
        assertTrue("the bat hit back: HP " + s[31], s[31] < s[19]);
        assertTrue("and was hit", (Integer) Game.unit(3, "hp") < 200);
        assertEquals("the player's HP is the HUD's", s[31], Game.unit(0, "hp"));
        // hitTimer back at 0 is taken to mean the damage number is gone.
        p.waitFor("the damage number to go", () -> (Integer) Game.unit(0, "hitTimer") == 0);
        // Presses FIRE, at most ten times, until HP reaches 0; plain key presses are used here,
        // not act.
        for (int i = 0; i < 10 && s[31] > 0; i++) p.key(Phone.FIRE);
        p.waitFor("game over", () -> Play.top().startsWith("你倒下了"));
        p.key(Phone.FIRE);
        p.waitFor("the title", () -> p.atTitle());
    }
}
