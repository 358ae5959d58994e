/*
 * Plays one new game through the town room's events, with the tests running in name order. Each
 * test starts where the one before left the player, so reordering or skipping a test breaks the
 * later ones. p and s are made once for the class. s is the screen's live state array, so every
 * read sees the game's current values without fetching them again.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6, the map events of map 0: teleport pair, chest, trap, inn (which saves) and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest {
    static Person p;
    static int[] s;

    @BeforeClass
    public static void toTheTown() {
        p = Play.toTown();
        s = p.state();
    }

    @Test
    public void a_theTeleportsLeadBothWays() {
        // Steps off and back onto the town's teleport, which lands at (7, 1) in the first room,
        // then off and back onto that room's teleport to return to column 19.
        p.act(Phone.DOWN, Phone.UP);
        assertEquals("back in the first room", 7, Play.col());
        assertEquals(1, Play.row());
        p.act(Phone.LEFT, Phone.RIGHT);
        assertEquals("in the town again", 19, Play.col());
    }

    @Test
    public void b_theChestPutsAHerbInTheBagOnce() {
        p.act(Phone.DOWN);
        Play.step(p, Phone.DOWN, "打开宝箱，|得到了药草。");
        assertEquals("[1]", Play.bag());
        // Opening the chest changes its tile kind; test e checks for the same 15 after leaving the
        // map and coming back.
        assertEquals("the chest is open", 15, Game.call("getTileKind", 19, 3));
        Play.closeAll(p);
        Play.step(p, Phone.DOWN, "宝箱是空的。");
        Play.closeAll(p);
        assertEquals("[1]", Play.bag());
    }

    @Test
    public void c_aTrapHurtsAndThenShows() {
        assertEquals("hidden", false, Game.call("isTileSeen", 22, 4));
        p.walkTo(22, 3);
        Play.step(p, Phone.DOWN, "踩到陷阱了！");
        // HP drops from 100 to 60, so the trap takes 40.
        assertEquals(60, s[31]);
        assertEquals("seen", true, Game.call("isTileSeen", 22, 4));
        Play.closeAll(p);
    }

    @Test
    public void d_theInnRefillsHpAndMpAndSaves() throws Exception {
        p.walkTo(24, 2);
        Play.step(p, Phone.UP, "住宿|从家出来。");
        Play.choose(p, 0);
        p.waitFor("the answer", () -> Play.top().startsWith("HP和MP都恢复了"));
        assertEquals(100, s[31]);
        assertEquals(30, s[32]);
        RecordStore store = RecordStore.openRecordStore("5", false);
        byte[] saved = store.getRecord(5);
        store.closeRecordStore();
        // Each register from 15 on takes four bytes starting at (r - 15) * 4, and the last of the
        // four is read: HP at 31 is byte 67, and the bag's first slot at 47 is byte 131, which
        // holds the herb from test b.
        assertEquals("registers 15.. are saved: HP (31)", 100, saved[(31 - 15) * 4 + 3]);
        assertEquals("the bag (47)", 1, saved[(47 - 15) * 4 + 3]);
        Play.closeAll(p);
    }

    @Test
    public void e_theExitLeadsToTheWorldMapAndTheChestStaysOpen() {
        p.walkTo(25, 7);
        p.key(Phone.RIGHT);
        p.waitFor("the world map", () -> s[40] == 4 && s[3] == 1);
        p.key(Phone.FIRE);
        p.waitFor("map 0", () -> s[40] == 3 && s[3] == 1);
        assertEquals(4, Play.col());
        assertEquals(15, Game.call("getTileKind", 19, 3));
    }
}
