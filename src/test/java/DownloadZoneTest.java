import org.junit.Test;

/** Job 3e: the download zone asks the platform for the page, then the MIDlet ends. */
public class DownloadZoneTest {
    @Test
    public void downloadZoneEndsTheMidlet() {
        Person p = Person.toTitle();
        p.titleEntry(6).key(Phone.FIRE);
        p.waitFor("the MIDlet to end", () -> p.phone.ended());
    }
}
