/**
 * Key-driving for the shop, in-game menu, items and map-event tests, on top of Person: a new
 * game on map 0, the teleport at (7, 1) to the town room (teleport (19, 1), shop door (21, 1), inn
 * door (24, 1), chest (19, 3), trap (22, 4), exit (26, 7)), and the panels the script shows.
 */
public final class Play {
    public static Person newGame() {
        return newGame(Person.toTitle());
    }

    /** From the title: 开始游戏, the story, place 0 of the world map, map 0. */
    public static Person newGame(Person p) {
        int[] s = p.state();
        p.titleEntry(0).key(Phone.FIRE);
        p.waitFor("the story", () -> s[40] == 2 && WizFan_7610.screen.dialogCount == 1);
        p.key(Phone.FIRE, Phone.FIRE);
        p.waitFor("the world map", () -> s[40] == 4);
        p.key(Phone.FIRE);
        return p.waitFor("map 0", () -> s[40] == 3 && s[41] == 0 && s[3] == 1);
    }

    /** A new game, then through the teleport of the first room into the town. */
    public static Person toTown() {
        Person p = newGame().walkTo(6, 1).act(Phone.RIGHT);
        if (col() != 19 || row() != 1) throw new AssertionError("teleport to (19, 1): at " + col() + "," + row());
        return p;
    }

    /** The last step, onto (or against) an event tile: the script then waits on a panel, not a turn. */
    public static void step(Person p, int key, String panel) {
        p.waitFor("the turn to end", () -> WizFan_7610.screen.battleState == 0);
        p.key(key);
        p.waitFor("the panel " + panel, () -> top().startsWith(panel));
    }

    /** From the town: onto the hidden trap at (22, 4), and its message closed. */
    public static void hurtByTheTrap(Person p) {
        p.walkTo(22, 3);
        step(p, Phone.DOWN, "踩到陷阱了！");
        closeAll(p);
    }

    /** The text of the top panel, lines joined; "" with no panel. */
    public static String top() {
        int top = WizFan_7610.screen.dialogCount - 1;
        if (top < 0) return "";
        String[] lines = (String[]) Game.panel(top, "lines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; lines != null && i < (Integer) Game.panel(top, "lineCount"); i++) b.append(lines[i]).append('|');
        return b.toString();
    }

    /** Moves the top panel's selection to entry n (arrows up and down), then confirms (fire). */
    public static void choose(Person p, int n) {
        for (int i = 0; i < 10 && selection() != n; i++) p.key(selection() < n ? Phone.DOWN : Phone.UP);
        if (selection() != n) throw new AssertionError("entry " + n + " not reached in " + top());
        p.key(Phone.FIRE);
    }

    static int selection() {
        return (Integer) Game.panel(WizFan_7610.screen.dialogCount - 1, "selection");
    }

    /** Closes the message on top with fire and waits until the map runs again with no panel. */
    public static void closeAll(Person p) {
        p.key(Phone.FIRE);
        p.waitFor("no panel", () -> WizFan_7610.screen.dialogCount == 0);
    }

    public static int col() {
        return (Integer) Game.unit(0, "col");
    }

    public static int row() {
        return (Integer) Game.unit(0, "row");
    }

    /** Items in the bag (state 47..52), empty slots left out, e.g. "[1, 2]". */
    public static String bag() {
        StringBuffer b = new StringBuffer("[");
        for (int i = 47; i < 53; i++) {
            int item = WizFan_7610.screen.state[i];
            if (item != 0) b.append(b.length() > 1 ? ", " : "").append(item);
        }
        return b.append(']').toString();
    }
}
