/*
 * Opens the in-game menu of a new game and tries every entry, with the tests running in name
 * order. The menu stays open from one test to the next. Test f leaves for the title, and z, sorted
 * last, starts another game so that exit can end the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: the right soft key on the map opens the in-game menu; each entry does what it says. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The menu as Play.top joins it, with '|' after each entry; the third entry's text changes
     * with the music switch.
     */
    static final String MENU = "物品|状态|音乐 开|游戏帮助|退出|主菜单|";
    static Person p;

    @BeforeClass
    public static void newGame() {
        p = Play.newGame();
    }

    static void openMenu() {
        p.key(Phone.SOFT_RIGHT);
        p.waitFor("the in-game menu", () -> Play.top().equals(MENU));
    }

    @Test
    public void a_itemsWithAnEmptyBagSaysSo() {
        openMenu();
        Play.choose(p, 0);
        p.waitFor("the answer", () -> Play.top().equals("包里什么都没有。|"));
        p.key(Phone.FIRE);
        p.waitFor("the menu again", () -> Play.top().equals(MENU));
    }

    @Test
    public void b_statusShowsTheStatusScreen() {
        Play.choose(p, 1);
        p.waitFor("the status screen", () -> (Boolean) Game.get("statusShown"));
        // Gives the game loop time to paint a frame; the pixel is masked to drop its alpha byte
        // before the comparison.
        Person.sleep(300);
        assertEquals("its background is painted", 0x442222, p.phone.screen().getRGB(2, 120) & 0xFFFFFF);
        p.key(Phone.SOFT_LEFT);
        p.waitFor("the menu again", () -> !(Boolean) Game.get("statusShown") && Play.top().equals(MENU));
    }

    @Test
    public void c_musicSwitchesOffAndOn() {
        Play.choose(p, 2);
        p.waitFor("music off", () -> Play.top().equals("物品|状态|音乐 关|游戏帮助|退出|主菜单|"));
        assertEquals(false, Game.get("musicOn"));
        p.key(Phone.FIRE);
        p.waitFor("music on", () -> Play.top().equals(MENU));
        assertEquals(true, Game.get("musicOn"));
    }

    @Test
    public void d_helpShowsTheHelpPages() {
        Play.choose(p, 3);
        p.waitFor("the help pages", () -> p.state()[40] == 11);
        p.key(Phone.SOFT_LEFT);
        p.waitFor("the menu again", () -> p.state()[40] == 3 && Play.top().equals(MENU));
    }

    @Test
    public void e_theLeftSoftKeyClosesTheMenu() {
        p.key(Phone.SOFT_LEFT);
        p.waitFor("the map", () -> WizFan_7610.screen.dialogCount == 0);
        p.act(Phone.LEFT);
        // A move to column 3 shows that keys reach the map again.
        assertEquals("exploring again", 3, Play.col());
    }

    @Test
    public void f_mainMenuGoesToTheTitle() {
        openMenu();
        Play.choose(p, 5);
        p.waitFor("the title", () -> p.atTitle());
    }

    @Test
    public void z_exitEndsTheMidlet() {
        // Starts another new game from the title that test f left the player on.
        Play.newGame(p);
        openMenu();
        Play.choose(p, 4);
        p.waitFor("the MIDlet to end", () -> p.phone.ended());
    }
}
