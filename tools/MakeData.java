import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources: script.wfb (the script, put together by the
 * small assembler below), string.wfb (its texts), 0.map (the first map), blank placeholder
 * images and one-note MIDI tracks. Run from the project folder: java tools/MakeData.java
 */
public class MakeData {
    static final String OUT = "src/main/resources/";

    // ---- a tiny assembler: operands are registers (0..9999), c(v) constants, s(t) strings,
    // ---- or a String naming a label (a 16-bit code offset)
    static ByteArrayOutputStream code = new ByteArrayOutputStream();
    static List<Integer> consts = new ArrayList<>();
    static List<String> texts = new ArrayList<>();
    static List<String> entries = new ArrayList<>();
    static Map<String, Integer> labels = new HashMap<>();
    static List<Object[]> fixups = new ArrayList<>();

    static int c(int v) {
        if (!consts.contains(v)) consts.add(v);
        return 10000 + consts.indexOf(v);
    }

    static int s(String text) {
        if (!texts.contains(text)) texts.add(text);
        return texts.indexOf(text);
    }

    static void label(String name) { labels.put(name, code.size()); }

    static int entry(String name) { label(name); entries.add(name); return entries.size() - 1; }

    static void op(int opcode, Object... args) {
        code.write(opcode);
        for (Object a : args) {
            if (a instanceof String) { fixups.add(new Object[] {code.size(), a}); a = 0; }
            int v = (Integer) a;
            code.write(v >> 8);
            code.write(v);
        }
    }

    /** An opcode of runScriptOp: byte 19 + its case number. */
    static void x(int caseNo, Object... args) { op(19 + caseNo, args); }
    static void jmp(String l) { op(3, l); }
    static void pause() { op(4); }
    static void set(int r, int v) { op(7, r, v); }
    static void jne(int a, int b, String l) { op(13, a, b, l); }
    static void jeq(int a, int b, String l) { op(14, a, b, l); }
    static void jlt(int a, int b, String l) { op(15, a, b, l); }
    static void jle(int a, int b, String l) { op(17, a, b, l); }
    static void jge(int a, int b, String l) { op(18, a, b, l); }
    static void say(String text) { x(26, s(text)); }     // a message, closed by a key

    // registers (data.md); 57..60 are this script's own: saved flag, saved column and row,
    // chest opened
    static final int R_PC_ENTRY = 1, R15 = 15, R16 = 16, R17 = 17, MAXHP = 19, MAXMP = 20,
        LEVEL = 21, EXP = 22, HP = 31, MP = 32, COL = 37, ROW = 38, MAP = 41, SAVED = 57,
        SCOL = 58, SROW = 59, CHEST = 60;
    // tile kinds (object type - 31) the exploration wait reports, and where they are on 0.map
    static final int TRAP = 4, SHOP = 10, INN = 11, BOX = 14, OPEN_BOX = 15, GATE = 18, EXIT = 28;
    static final int[][] EVENTS = {{GATE, 7, 1}, {GATE, 19, 1}, {SHOP, 21, 1}, {INN, 24, 1},
        {BOX, 19, 3}, {TRAP, 22, 4}, {EXIT, 26, 7}};
    static final int EXPLORE = 2, HALT = 3; // entry numbers (checked below)

    static void script() {
        entry("BOOT");                                   // entry 0: runs once
        // unit types: 0 player, 1 slime (weak, wanders), 2 bat (strong, chases). Columns: id,
        // hp, attack, defence, kind, EXP, scaling %, frames in its strip, behaviour, 4 unused
        int[][] units = {{0, 0, 0, 0, 0, 0, 0, 1, 0}, {1, 60, 4, 2, 3, 60, 0, 2, 3},
                         {2, 200, 12, 2, 1, 120, 0, 2, 7}};
        for (int[] u : units) {
            Object[] a = new Object[13];
            a[0] = u[0];
            for (int i = 1; i < 13; i++) a[i] = c(i < u.length ? u[i] : 0);
            x(8, a);                                     // loadUnitTypeTable
        }
        x(9, c(0), c(0), c(1), s("梅蒂斯"));             // map 0: floor 0, difficulty 1
        // items 0..9 (0 none; 1..4 potions): name, buy-confirm text, price
        String[][] items = {{"", "", "0"}, {"药草", "药草：HP恢复30。", "20"},
            {"魔法水", "魔法水：MP恢复20。", "30"}, {"大药草", "大药草：HP恢复100。", "80"},
            {"万灵药", "万灵药：HP和MP全恢复。", "200"}, {"铁剑", "铁剑：锋利的剑。", "300"},
            {"皮甲", "皮甲：结实的护甲。", "250"}, {"银戒指", "银戒指：闪闪发光。", "400"},
            {"魔法书", "魔法书：写满了咒语。", "600"}, {"宝石", "宝石：很值钱。", "1000"}};
        for (String[] it : items) x(7, s(it[0]), s(it[1]), c(Integer.parseInt(it[2])));
        set(R_PC_ENTRY, c(1));
        jmp("TITLE");

        entry("TITLE");                                  // entry 1: title, new game, world map
        x(11, c(1));                                     // setState(1)
        x(159, c(0));                                    // title music
        label("TWAIT");
        x(12);                                           // title wait: r15 = entry chosen
        jeq(R15, c(0), "NEW");
        jeq(R15, c(1), "CONT");
        jeq(R15, c(5), "EXIT");
        jmp("TWAIT");                                    // -2: back from help/about
        label("EXIT");
        set(R_PC_ENTRY, c(HALT));
        x(1);                                            // stop music, end the MIDlet
        label("CONT");
        set(SAVED, c(0));
        x(4);                                            // load
        jne(SAVED, c(0), "ENTER");
        say("没有存档。");
        x(144);
        jmp("TWAIT");

        label("NEW");
        set(MAXHP, c(100));
        set(MAXMP, c(30));
        x(109, c(999));                                  // HP full (opSet skips register 31)
        set(MP, c(30));
        set(LEVEL, c(1));
        set(EXP, c(0));
        for (int k = 0; k < 4; k++) { set(23 + k, c(10)); set(27 + k, c(2)); }
        for (int r : new int[] {33, 34, 35, 42, 45, 46, 47, 48, 49, 50, 51, 52}) set(r, c(0));
        x(11, c(2));                                     // story screen
        x(140, c(1));                                    // picture 9
        x(142, c(1));                                    // portrait 0
        x(159, c(2));
        say("很久以前，魔王被封印在森林深处。\\n如今封印松动，魔物四起。");
        say("魔女帕蒂娜为了寻找大魔导士，\\n踏上了旅途。");
        x(144);
        set(CHEST, c(0));
        label("WORLD");
        x(11, c(4));                                     // world map
        x(159, c(1));
        label("WWAIT");
        x(13);                                           // world map wait: r15 = place
        jeq(R15, c(0), "GO");
        say("这里还去不了。");
        x(144);
        jmp("WWAIT");
        label("GO");
        set(MAP, c(0));
        set(SCOL, c(4));
        set(SROW, c(4));
        label("ENTER");                                  // map r41, player at (r58, r59)
        x(11, c(3));
        x(138, MAP);                                     // loadLevel(r41, true)
        x(117, SCOL, SROW);
        jeq(CHEST, c(0), "CLOSED");
        x(134, c(OPEN_BOX), c(EVENTS[4][1]), c(EVENTS[4][2])); // EVENTS[4], the chest, stays open
        label("CLOSED");
        x(159, c(3));
        set(R_PC_ENTRY, c(EXPLORE));
        jmp("EXPLORE");

        if (entry("EXPLORE") != EXPLORE) throw new IllegalStateException();
        x(17);                                           // exploration wait
        jeq(R15, c(-1), "MENU");                         // right soft key
        jeq(R15, c(999), "TURN");                        // a turn ended
        jge(R15, c(400), "DIED");                        // 400 + kind: a unit died
        jeq(R15, c(SHOP), "SHOP");                       // else a tile kind stepped on or bumped
        jeq(R15, c(INN), "INN");
        jeq(R15, c(BOX), "BOX");
        jeq(R15, c(OPEN_BOX), "EMPTY");
        jeq(R15, c(EXIT), "EXIT_MAP");
        jlt(R15, c(4), "DONE");
        jle(R15, c(7), "TRAP");
        jlt(R15, c(18), "DONE");
        jle(R15, c(27), "GATE");
        pause();
        label("TURN");
        x(110, c(1));                                    // MP +1 a turn
        label("LV");
        x(116);                                          // tryLevelUp
        jeq(R15, c(0), "DONE");
        x(111, c(10));                                   // max HP +10, max MP +5
        x(112, c(5));
        for (int k = 0; k < 4; k++) { x(114, c(2), c(k)); x(115, c(1), c(k)); }
        x(109, c(999));
        x(110, c(999));
        x(37, s("升级了！等级"));
        x(39, LEVEL);
        x(16);                                           // any key
        x(144);
        jmp("LV");
        label("DONE");
        pause();
        label("DIED");
        jne(HP, c(0), "DONE");                           // a monster: its EXP is already added
        x(162);
        say("你倒下了……\\n游戏结束");
        x(144);
        set(R_PC_ENTRY, c(1));
        jmp("TITLE");
        label("TRAP");
        x(126, c(40), c(0));                             // 40 damage; the trap now shows
        say("踩到陷阱了！\\nHP减少了40。");
        x(144);
        pause();
        label("GATE");
        x(127);                                          // to the other tile of the pair
        pause();
        label("EXIT_MAP");
        set(R_PC_ENTRY, c(1));
        jmp("WORLD");
        label("BOX");
        x(101, c(1));                                    // giveItem: a herb into the bag
        jne(R15, c(0), "FULL");
        x(134, c(OPEN_BOX), R16, R17);
        set(CHEST, c(1));
        say("打开宝箱，\\n得到了药草。");
        jmp("CLEAR");
        label("FULL");
        say("包满了，拿不下。");
        jmp("CLEAR");
        label("EMPTY");
        say("宝箱是空的。");
        jmp("CLEAR");
        label("INN");
        x(75, s("住宿"), s("从家出来。"));               // keep-open choice; left soft leaves
        jne(R15, c(0), "CLEAR");
        x(109, c(999));                                  // HP and MP full
        x(110, c(999));
        set(SCOL, COL);
        set(SROW, ROW);
        set(SAVED, c(1));
        x(2);                                            // save registers 15.. to record store 5
        x(144);
        say("HP和MP都恢复了。\\n已存档。");
        jmp("CLEAR");
        label("SHOP");
        x(24);                                           // show the gold
        label("SHOPM");
        x(76, s("购买"), s("出售"), s("从店出来。"));
        jeq(R15, c(0), "BUY");
        jeq(R15, c(1), "SELL");
        x(25);
        jmp("CLEAR");
        label("BUY");
        x(18);                                           // a panel over the shop's menu
        label("BUYL");
        x(107, c(1), c(2), c(3), c(4), c(5), c(6), c(0), c(0), c(0), c(0)); // buyFromList
        jeq(R15, c(-1), "BACK");
        jne(R15, c(0), "BUY1");
        say("谢谢惠顾！");
        jmp("BUYL");
        label("BUY1");
        jne(R15, c(1), "BUY2");
        say("金钱不够。");
        jmp("BUYL");
        label("BUY2");
        say("包已经满了。");
        jmp("BUYL");
        label("SELL");
        x(18);
        x(108);                                          // sellFromList: 0 sold, 1 nothing to sell
        jeq(R15, c(-1), "BACK");
        jeq(R15, c(0), "SOLD");
        say("你没有可以卖的东西。");
        jmp("BACK");
        label("SOLD");
        say("谢谢！");
        label("BACK");
        x(22);
        jmp("SHOPM");

        label("MENU");                                   // in-game menu: showDialog fills it in
        x(90, s("物品"), s("状态"), s("音乐"), s("游戏帮助"), s("退出"), s("主菜单"), 0, 0, 0, 0);
        jeq(R15, c(0), "ITEMS");
        jeq(R15, c(1), "STATUS");                        // status, or help (helpRequested)
        jeq(R15, c(2), "QUIT_APP");
        jeq(R15, c(3), "QUIT");
        jeq(R15, c(4), "MENU");                          // music switched
        label("CLEAR");
        x(144);
        pause();
        label("STATUS");
        x(14);                                           // left soft key returns
        jmp("MENU");
        label("QUIT_APP");
        set(R_PC_ENTRY, c(HALT));
        x(1);
        label("ITEMS");
        x(18);
        x(98);                                           // items held
        jne(R15, c(0), "BAG");
        say("包里什么都没有。");
        jmp("BAG_X");
        label("BAG");
        x(105);                                          // chooseBagItem: the bag listed
        jeq(R15, c(-1), "BAG_X");
        x(99);                                           // potions held
        jne(R15, c(0), "POTION");
        x(22);                                           // a fresh panel for the message
        x(18);
        say("没有可以使用的药水。");
        jmp("BAG_X");
        label("POTION");
        x(18);
        x(106);                                          // choosePotion: potion 0..3
        x(22);
        jeq(R15, c(-1), "BAG");
        int[][] potions = {{30, 0}, {0, 20}, {100, 0}, {999, 999}};
        for (int p = 0; p < 4; p++) {
            label("P" + p);
            jne(R15, c(p), "P" + (p + 1));
            if (potions[p][0] > 0) x(109, c(potions[p][0]));
            if (potions[p][1] > 0) x(110, c(potions[p][1]));
            x(102, c(p + 1));                            // removeItem: used up
            x(22);
            x(18);
            say(new String[] {"HP恢复了。", "MP恢复了。", "HP恢复了。", "HP和MP全恢复了。"}[p]);
            jmp("BAG_X");
        }
        label("P4");
        label("BAG_X");
        x(22);
        jmp("MENU");
        label("QUIT");
        x(144);
        set(R_PC_ENTRY, c(1));
        jmp("TITLE");

        if (entry("HALT") != HALT) throw new IllegalStateException();
        x(16);                                           // after exit: wait for ever
        jmp("HALT");
    }

    static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >> 24); o.write(v >> 16); o.write(v >> 8); o.write(v);
    }

    static void writeScript() throws IOException {
        script();
        byte[] b = code.toByteArray();
        for (Object[] f : fixups) {
            int at = (Integer) f[0], to = labels.get((String) f[1]);
            b[at] = (byte) (to >> 8);
            b[at + 1] = (byte) to;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("WFB1".getBytes("US-ASCII"));
        int32(o, 64);                                    // registers
        while (o.size() < 40) o.write(0);
        int32(o, texts.size());
        for (int i = 0; i < texts.size(); i++) o.write(0); // skipped names: left empty
        int32(o, consts.size());
        for (int v : consts) int32(o, v);
        int32(o, entries.size());
        for (String e : entries) int32(o, labels.get(e));
        int32(o, b.length);
        o.write(b);
        write("script.wfb", o.toByteArray());

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0xFF); t.write(0xFE);                    // the two bytes the reader skips
        for (String s : texts) t.write((s + "\r\n").getBytes("UTF-16LE"));
        write("string.wfb", t.toByteArray());
    }

    /** 0.map: 3x2 rooms of 9x9, 1 bit a tile (1 floor, 0 wall), then the objects; room (2, 0)
     *  is the town (EVENTS), reached by the teleport in the first room. */
    static void writeMap() throws IOException {
        String[] rows = {
            "###########################",
            "#.......##.......##.......#",
            "#.#.....##.......##.......#",
            "#.......##.......##.......#",
            "#................##.......#",
            "#.......##.......##.......#",
            "#.....#.##.......##.......#",
            "#.......##.......##........",
            "####.########.#############",
            "####.########.#############",
            "#.......##.......##########",
            "#.......##.......##########",
            "#..##...##..###..##########",
            "#................##########",
            "#.......##.......##########",
            "#.......##.......##########",
            "#.......##.......##########",
            "###########################"};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {0, 0, 0, 0, 0, 1, 3, 2});   // tileset 0, 1 bit, 3x2 rooms
        int acc = 0, n = 0;
        for (String r : rows) if (r.length() != 27) throw new IllegalStateException(r);
        for (String r : rows) for (char ch : r.toCharArray()) {
            acc = acc << 1 | (ch == '.' ? 1 : 0);
            if (++n % 8 == 0) { o.write(acc); acc = 0; }
        }
        if (n % 8 != 0) o.write(acc << (8 - n % 8));
        // type, column, row: 1 slime, 2 bat, 48 the player's start (4,4), in room (0,0)
        // then the tile kinds of EVENTS (type = kind + 31)
        int[][] objs = {{1, 12, 2}, {1, 15, 6}, {2, 2, 12}, {2, 6, 15}, {1, 11, 15}, {2, 15, 11},
                        {48, 4, 4}};
        o.write(0); o.write(objs.length + EVENTS.length);
        for (int[] ob : objs) { o.write(ob[0] - 1); o.write(ob[1]); o.write(ob[2]); }
        for (int[] ev : EVENTS) { o.write(ev[0] + 31 - 1); o.write(ev[1]); o.write(ev[2]); }
        write("0.map", o.toByteArray());
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        if (name.matches("1[5-9]|20")) {                 // tilesets: walls above, floor below
            g.setColor(new Color(0xB8A888));
            g.fillRect(0, 36, w, h - 36);
        }
        if (name.equals("21")) {                         // tile glyphs 0..15: a mark on each
            g.setColor(Color.BLACK);
            String marks = "    ^    @$H  Cc";                // 4 trap, 9 teleport, 10 shop, 11 inn, 14/15 chest
            for (int k = 0; k < 16; k++) g.drawString(marks.substring(k, k + 1), k % 8 * 18 + 5, k / 8 * 18 + 14);
        }
        ImageIO.write(img, "png", new File(OUT + name + ".png"));
    }

    /** 6.png: digits 0-9 of 10x14, rows by style (white, yellow, red), seven segments. */
    static void digits() throws IOException {
        BufferedImage img = new BufferedImage(100, 42, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int[] segs = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] r = {{2, 0, 6, 2}, {7, 1, 2, 6}, {7, 7, 2, 6}, {2, 12, 6, 2}, {1, 7, 2, 6},
                     {1, 1, 2, 6}, {2, 6, 6, 2}};       // a..g as x, y, w, h
        int[] colors = {0xFFFFFF, 0xFFFF00, 0xFF4040};
        for (int row = 0; row < 3; row++) {
            g.setColor(new Color(colors[row]));
            for (int d = 0; d < 10; d++)
                for (int k = 0; k < 7; k++)
                    if ((segs[d] >> k & 1) != 0) g.fillRect(d * 10 + r[k][0], row * 14 + r[k][1], r[k][2], r[k][3]);
        }
        ImageIO.write(img, "png", new File(OUT + "6.png"));
    }

    static void writeImages() throws IOException {
        // slot, width, height, colour: the sizes the code cuts (data.md)
        int[][] slots = {
            {0, 140, 338, 0x40A040}, {1, 20, 204, 0x203060}, {2, 176, 4, 0x6070A0},
            {3, 4, 204, 0x6070A0}, {4, 146, 10, 0x806040}, {5, 15, 78, 0x806040},
            {7, 176, 204, 0xE0D0A0}, {8, 176, 180, 0x90C080}, {9, 146, 58, 0x6080A0},
            {10, 146, 58, 0x60A080}, {11, 146, 58, 0xA08060}, {12, 146, 58, 0x8060A0},
            {13, 146, 58, 0xA0A060}, {14, 174, 174, 0xD0A080}, {15, 18, 72, 0x605040},
            {16, 18, 72, 0x605040}, {17, 18, 72, 0x605040}, {18, 18, 72, 0x605040},
            {19, 18, 72, 0x605040}, {20, 18, 72, 0x605040}, {21, 144, 36, 0x8080FF},
            {22, 36, 72, 0xFF9090}, {23, 108, 144, 0xFFFF60}, {24, 96, 72, 0x3050FF},
            {25, 48, 24, 0x30C030}, {26, 48, 24, 0xA040A0}};
        for (int[] sl : slots) png("" + sl[0], sl[1], sl[2], sl[3]);
        digits();
        png("box", 120, 60, 0x404040);
    }

    /** A one-note type 0 MIDI file (the player loops it). */
    static void writeMidi(int track, int note) throws IOException {
        byte[] events = {0, (byte) 0x90, (byte) note, 64, (byte) 0x83, 0x00, (byte) 0x80, (byte) note, 0,
                         0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("MThd".getBytes("US-ASCII"));
        int32(o, 6);
        o.write(new byte[] {0, 0, 0, 1, 0, 96});         // format 0, 1 track, 96 ticks a beat
        o.write("MTrk".getBytes("US-ASCII"));
        int32(o, events.length);
        o.write(events);
        write(String.format("%02d.mid", track), o.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) { f.write(data); }
    }

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        writeScript();
        writeMap();
        writeImages();
        int[] notes = {60, 64, 67, 57};                  // 00 title, 01 world map, 02 story, 03 map
        for (int t = 0; t < notes.length; t++) writeMidi(t, notes[t]);
        System.out.println("script " + code.size() + " code bytes, " + texts.size() + " strings, "
            + consts.size() + " constants, " + entries.size() + " entries");
    }
}
