/*
 * Walks one player into the town shop once, and the tests then run in name order on that same open
 * menu. Each test's gold and bag build on the last one: 200 gold becomes 170, then 150, then 156,
 * and the bag goes from [2] to [1, 2] to [1]. Tests a to c end back at the shop's menu, and d
 * leaves to the map.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7, the shop at (21, 1) of the town (gold starts at 200), and job 2 from the shop: buying
 * short of gold opens the payment offer, whose SMS fails here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Shared by all tests. The menu they are in carries over from one test to the next.
     */
    static Person p;

    @BeforeClass
    public static void toTheShop() {
        // Reaches (20, 1), left of the shop door at (21, 1), then steps right into it and waits
        // for the shop's menu.
        p = Play.toTown().walkTo(20, 2).walkTo(20, 1);
        Play.step(p, Phone.RIGHT, "购买|出售|从店出来。");
    }

    @Test
    public void a_sellingWithAnEmptyBagGetsTheCodesAnswer() {
        // Entry 1 is 出售 (sell), chosen while the bag is still empty.
        Play.choose(p, 1);
        p.waitFor("the answer", () -> Play.top().equals("你没有可以卖的东西。|"));
        assertEquals(200, GameScreen.gold);
        p.key(Phone.FIRE);
        p.waitFor("the shop's menu", () -> Play.top().startsWith("购买"));
    }

    @Test
    public void b_buyingLowersTheGoldAndSavesIt() throws Exception {
        Play.choose(p, 0);
        p.waitFor("the buy list", () -> Play.top().startsWith("药草(20G)|魔法水(30G)|"));
        // Entry 1 is 魔法水 at 30G, so 200 becomes 170 and the bag holds item 2.
        Play.choose(p, 1);
        p.waitFor("the confirm", () -> Play.top().equals("是|不|"));
        // The panel two below the top one holds the item's text.
        String[] asked = (String[]) Game.panel(WizFan_7610.screen.dialogCount - 2, "lines");
        assertEquals("the item's buy-confirm text", "魔法水：MP恢复20。", asked[0]);
        p.key(Phone.FIRE);
        p.waitFor("the thanks", () -> Play.top().startsWith("谢谢惠顾"));
        assertEquals(170, GameScreen.gold);
        assertEquals("[2]", Play.bag());
        p.key(Phone.FIRE, Phone.FIRE);
        p.waitFor("the confirm", () -> Play.top().equals("是|不|"));
        p.key(Phone.FIRE);
        p.waitFor("the thanks", () -> Play.top().startsWith("谢谢惠顾"));
        // The second purchase cost 20G, 170 - 20 = 150, and item 1 is listed ahead of item 2.
        assertEquals(150, GameScreen.gold);
        assertEquals("[1, 2]", Play.bag());
        assertEquals("the payment store keeps the gold", 150, Person.coinsInStore());
        p.key(Phone.FIRE);
    }

    @Test
    public void c_buyingShortOfGoldOpensThePaymentOffer() {
        // Entry 4 is an item that the 150 gold cannot pay for.
        Play.choose(p, 4);
        p.waitFor("the payment offer", () -> p.phone.current() instanceof PaymentCanvas && WizFan_7610.gameCanvas.state == 1);
        // The left soft key sends the SMS, which fails and brings up phase 3. The right soft key
        // then returns to the game.
        p.key(Phone.SOFT_LEFT);
        p.waitFor("the failure page", () -> WizFan_7610.gameCanvas.phase == 3 && WizFan_7610.gameCanvas.state == 1);
        p.key(Phone.SOFT_RIGHT);
        p.waitFor("the game", () -> p.phone.current() == WizFan_7610.screen);
        p.waitFor("the answer", () -> Play.top().equals("金钱不够。|"));
        assertEquals(150, GameScreen.gold);
        assertEquals("[1, 2]", Play.bag());
        // Closes the message, then the left soft key leaves the buy list.
        p.key(Phone.FIRE, Phone.SOFT_LEFT);
        p.waitFor("the shop's menu", () -> Play.top().startsWith("购买"));
    }

    @Test
    public void d_sellingGivesAFifthOfThePriceBack() {
        Play.choose(p, 1);
        p.waitFor("the sell list", () -> Play.top().equals("药草(4G)|魔法水(6G)|"));
        Play.choose(p, 1);
        p.waitFor("the confirm", () -> Play.top().equals("是|不|"));
        p.key(Phone.FIRE);
        p.waitFor("the thanks", () -> Play.top().startsWith("谢谢"));
        // 30 / 5 = 6, so 150 + 6 = 156.
        assertEquals("the chosen 魔法水 (30G) sold for 6", 156, GameScreen.gold);
        assertEquals(156, WizFan_7610.gameCanvas.coins);
        assertEquals("[1]", Play.bag());
        p.key(Phone.FIRE, Phone.SOFT_LEFT);
        // A dialog count of 0 means the shop has closed back onto the map.
        p.waitFor("the map", () -> WizFan_7610.screen.dialogCount == 0);
    }
}
