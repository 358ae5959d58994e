import java.util.function.BooleanSupplier;

/** Plays the shipped game as a person would: keys with the pauses a hand leaves between them. */
public final class Person {
    public final Phone phone;

    private Person(Phone phone) {
        this.phone = phone;
    }

    /** Starts the MIDlet, turns down the payment offer (right soft key) and waits for the title. */
    public static Person toTitle() {
        Person p = new Person(Phone.start("WizFan_7610"));
        // the offer takes keys once its first frame is drawn (its state 1)
        p.waitFor("the payment offer", () -> p.phone.current() instanceof PaymentCanvas && WizFan_7610.gameCanvas.state == 1);
        p.phone.key(Phone.SOFT_RIGHT);
        p.waitFor("the title menu", () -> p.atTitle());
        return p;
    }

    public boolean atTitle() {
        int[] s = WizFan_7610.screen.state;
        return s != null && s[40] == 1 && s[3] == 1 && WizFan_7610.screen.dialogCount == 0;
    }

    /** Presses and releases a key, leaving the game loop a few frames for each. */
    public Person key(int... codes) {
        for (int code : codes) {
            phone.press(code);
            sleep(120);
            phone.release(code);
            sleep(150);
        }
        return this;
    }

    /** On the map: waits until the turn is over, then presses the key (a move, a turn, an attack). */
    public Person act(int... codes) {
        for (int code : codes) {
            waitFor("the turn to end", () -> WizFan_7610.screen.battleState == 0);
            key(code);
        }
        waitFor("the turn to end", () -> WizFan_7610.screen.battleState == 0);
        return this;
    }

    /** On the map: steps towards (col, row), columns first, as far as the way is open. */
    public Person walkTo(int col, int row) {
        for (int i = 0; i < 60; i++) {
            int c = (Integer) Game.unit(0, "col"), r = (Integer) Game.unit(0, "row");
            if (c == col && r == row) return this;
            act(c < col ? Phone.RIGHT : c > col ? Phone.LEFT : r < row ? Phone.DOWN : Phone.UP);
        }
        throw new AssertionError("could not walk to " + col + "," + row);
    }

    /** The coins PaymentCanvas keeps in record store lifedata9 (one record, 4 bytes little-endian). */
    public static int coinsInStore() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("lifedata9", false);
        byte[] data = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        return (data[0] & 255) | (data[1] & 255) << 8 | (data[2] & 255) << 16 | (data[3] & 255) << 24;
    }

    public int[] state() {
        return WizFan_7610.screen.state;
    }

    public Person waitFor(String what, BooleanSupplier condition) {
        phone.waitFor(what, condition, 15000);
        return this;
    }

    /** Moves the title cursor (left/right) until the entry shown is the one asked for. */
    public Person titleEntry(int entry) {
        for (int i = 0; i < 8 && WizFan_7610.screen.titleChoice != entry; i++) key(Phone.RIGHT);
        if (WizFan_7610.screen.titleChoice != entry) throw new AssertionError("title entry " + entry + " not reached");
        return this;
    }

    /** The music channel's player state (Player.STARTED …), or -1 without a player. */
    public int musicState() {
        Object channel = ((Object[]) Game.get("channels"))[0];
        javax.microedition.media.Player player = (javax.microedition.media.Player) Game.get(channel, "player");
        return player == null ? -1 : player.getState();
    }

    public int musicTrack() {
        return ((int[]) Game.get("channelTracks"))[0];
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
