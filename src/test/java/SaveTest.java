import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: 继续 with no save says so; the inn saves, and 继续 on the title brings that game back. */
public class SaveTest {
    @Test
    public void theInnSavesAndContinueBringsTheGameBack() {
        Person p = Person.toTitle();
        int[] s = p.state();
        p.titleEntry(1).key(Phone.FIRE);
        p.waitFor("no save yet", () -> Play.top().startsWith("没有存档。"));
        p.key(Phone.FIRE);
        p.waitFor("the title", () -> p.atTitle());
        // through the teleport at (7, 1) into the town, round the shop door (21, 1) to the inn's (24, 1)
        Play.newGame(p).walkTo(6, 1).act(Phone.RIGHT).walkTo(19, 2).walkTo(24, 2);
        Play.step(p, Phone.UP, "住宿|从家出来。");
        Play.choose(p, 0);
        p.waitFor("saved", () -> Play.top().startsWith("HP和MP都恢复了"));
        Play.closeAll(p);
        // after the save: hurt by the trap, then back to the title through the in-game menu
        Play.hurtByTheTrap(p);
        assertEquals(60, s[31]);
        p.key(Phone.SOFT_RIGHT);
        p.waitFor("the in-game menu", () -> Play.top().startsWith("物品|"));
        Play.choose(p, 5);
        p.waitFor("the title", () -> p.atTitle());
        p.titleEntry(1).key(Phone.FIRE);
        p.waitFor("the saved game", () -> s[40] == 3 && s[3] == 1 && WizFan_7610.screen.dialogCount == 0);
        assertEquals("at the inn door", 24, Play.col());
        assertEquals(1, Play.row());
        assertEquals("HP as saved", 100, s[31]);
        assertEquals(100, Game.unit(0, "hp"));
        assertEquals("the trap is hidden again", false, Game.call("isTileSeen", 22, 4));
    }
}
