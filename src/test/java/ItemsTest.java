/*
 * Takes the herb from the town chest and loses 40 HP on the trap. It then uses the herb from the
 * in-game menu and checks that it heals 30 and leaves the bag empty.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: 物品 in the in-game menu lists the bag; a potion is used up and its effect applied. */
public class ItemsTest {
    @Test
    public void aHerbFromTheChestHealsTheTrapsDamage() {
        Person p = Play.toTown();
        int[] s = p.state();
        p.act(Phone.DOWN);
        Play.step(p, Phone.DOWN, "打开宝箱");
        Play.closeAll(p);
        Play.hurtByTheTrap(p);
        assertEquals(60, s[31]);
        p.key(Phone.SOFT_RIGHT);
        p.waitFor("the in-game menu", () -> Play.top().startsWith("物品|"));
        Play.choose(p, 0);
        // Each opened panel stacks on the one before: the bag is panel 1 above the menu, and the
        // potion choice is panel 2.
        p.waitFor("the bag", () -> Play.top().equals("药草|") && (Integer) Game.panel(1, "type") == 13);
        p.key(Phone.FIRE);
        p.waitFor("the potions", () -> Play.top().equals("药草|") && (Integer) Game.panel(2, "type") == 14);
        p.key(Phone.FIRE);
        p.waitFor("the answer", () -> Play.top().equals("HP恢复了。|"));
        assertEquals("60 + 30", 90, s[31]);
        assertEquals("and the player's unit", 90, Game.unit(0, "hp"));
        assertEquals("used up", "[]", Play.bag());
        // FIRE closes the answer, and the left soft key closes the menu.
        p.key(Phone.FIRE, Phone.SOFT_LEFT);
        p.waitFor("the map", () -> WizFan_7610.screen.dialogCount == 0);
    }
}
