/*
 * Opens the title once and runs each title entry on that one Person in name order, returning to
 * the title after each. The exit test is named with z so it runs last, because it ends the MIDlet
 * that the other tests use. The title choice runs from 0 to 6 and wraps at both ends.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 3 and 3a-3d: the title menu and the entries that stay on it; exit ends the MIDlet last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * Shared by all tests. Each test leaves the player back at the title for the next one.
     */
    static Person p;

    @BeforeClass
    public static void toTitle() {
        p = Person.toTitle();
    }

    @Test
    public void a_leftAndRightCycleTheSevenEntries() {
        assertEquals("the title opens on entry 6", 6, WizFan_7610.screen.titleChoice);
        p.key(Phone.RIGHT);
        assertEquals("right wraps from 6 to 0", 0, WizFan_7610.screen.titleChoice);
        p.key(Phone.LEFT);
        assertEquals("left wraps back", 6, WizFan_7610.screen.titleChoice);
        // Starting from 6, the first '6' wraps to 0 and the second moves to 1.
        p.key('6', '6');
        assertEquals("6 is right too", 1, WizFan_7610.screen.titleChoice);
        p.key('4');
        assertEquals("4 is left", 0, WizFan_7610.screen.titleChoice);
        assertEquals("the title track plays", 0, p.musicTrack());
        assertEquals(javax.microedition.media.Player.STARTED, p.musicState());
    }

    @Test
    public void b_musicEntryTurnsTheMusicOffAndOn() {
        // Entry 2 switches the music. The '5' key chooses the entry still highlighted, switching
        // the music back on.
        p.titleEntry(2).key(Phone.FIRE);
        assertEquals(false, Game.get("musicOn"));
        assertNotEquals("music stopped", javax.microedition.media.Player.STARTED, p.musicState());
        p.key('5');
        assertEquals(true, Game.get("musicOn"));
        assertEquals("music restarted", javax.microedition.media.Player.STARTED, p.musicState());
        assertTrue(p.atTitle());
    }

    @Test
    public void c_helpIsPagedAndTheLeftSoftKeyReturns() {
        p.titleEntry(3).key(Phone.FIRE);
        // Register 40 reads 11 while help is showing and 10 while the credits are showing.
        p.waitFor("the help pages", () -> p.state()[40] == 11);
        // Two presses of right go from page 0 to page 2.
        p.key(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, Game.get("helpPage"));
        p.key(Phone.LEFT);
        assertEquals(1, Game.get("helpPage"));
        p.key(Phone.SOFT_LEFT);
        p.waitFor("the title again", () -> p.atTitle());
    }

    @Test
    public void d_aboutShowsTheCreditsAndTheLeftSoftKeyReturns() {
        p.titleEntry(4).key(Phone.FIRE);
        p.waitFor("the credits page", () -> p.state()[40] == 10);
        p.key(Phone.SOFT_LEFT);
        p.waitFor("the title again", () -> p.atTitle());
    }

    @Test
    public void z_exitEndsTheMidlet() {
        // Entry 5 exits, which ends the MIDlet rather than coming back to the title.
        p.titleEntry(5).key(Phone.FIRE);
        p.waitFor("the MIDlet to end", () -> p.phone.ended());
    }
}
