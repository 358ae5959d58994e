/*
 * Starts the MIDlet, tries to pay twice with the left soft key, then leaves the offer with the
 * right one. Throughout, the 200 coins stay the same in the record store, in the offer and in
 * GameScreen.gold.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2 at the start: the SMS cannot be sent here, so the offer fails, may be retried, and is left. */
public class PaymentTest {
    @Test
    public void theOfferFailsCanBeRetriedAndIsLeftWithTheCoinsKept() throws Exception {
        Phone phone = Phone.start("WizFan_7610");
        PaymentCanvas offer = WizFan_7610.gameCanvas;
        // A state of 1 means the offer has drawn its first frame and takes keys.
        phone.waitFor("the payment offer", () -> phone.current() == offer && offer.state == 1, 10000);
        assertEquals("the game's gold is kept in the store", 200, Person.coinsInStore());
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor("the failure page", () -> offer.phase == 3 && offer.state == 1, 10000);
        assertEquals("nothing was paid", 200, offer.coins);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor("the retry", () -> offer.phase == 1, 5000);
        phone.waitFor("the failure page again", () -> offer.phase == 3 && offer.state == 1, 10000);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor("the game", () -> phone.current() == WizFan_7610.screen, 5000);
        assertEquals(200, Person.coinsInStore());
        assertEquals(200, GameScreen.gold);
    }
}
