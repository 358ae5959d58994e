import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the MIDlet starts, GameScreen runs, and the payment offer is the first screen. */
public class StartTest {
    @Test
    public void startShowsThePaymentOfferWhileGameScreenWaits() {
        Phone phone = Phone.start("WizFan_7610");
        phone.waitFor("the payment offer", () -> phone.current() instanceof PaymentCanvas, 10000);
        assertSame(WizFan_7610.gameCanvas, phone.current());
        assertNotNull("GameScreen was created", WizFan_7610.screen);
        assertEquals("the offer is phase 0", 0, WizFan_7610.gameCanvas.phase);
        assertTrue("GameScreen is still loading behind the offer", WizFan_7610.screen.loading);
    }
}
