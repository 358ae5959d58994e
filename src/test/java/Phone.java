import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A phone for tests: MicroEmulator headless in this JVM, on the device of
 * stubs/org/microemu/device/default/softkeys.xml (soft keys -21 and -22), record stores in
 * memory, the MIDlet loaded by the system class loader (tests see its own classes and objects).
 * MicroEmulator keeps static state: one phone per JVM (surefire forks one per test class).
 */
public final class Phone {
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static Phone started;
    private static volatile Throwable crash;

    /** Starts the MIDlet (startApp runs on this thread) and waits until it shows a Displayable. */
    public static synchronized Phone start(String midletClass) {
        if (started != null) throw new IllegalStateException("one phone per JVM");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (crash == null) crash = new AssertionError("thread " + t.getName() + " died: " + e, e);
            e.printStackTrace();
        });
        Headless.main(new String[] {"--device", "org/microemu/device/default/softkeys.xml",
            "--rms", "memory", "--appclassloader", "system", midletClass});
        boolean softKeys = false;
        for (Object b : DeviceFactory.getDevice().getSoftButtons())
            softKeys |= ((J2SEButton) b).getKeyCode() == SOFT_LEFT;
        if (!softKeys) throw new AssertionError("softkeys.xml did not load (is stubs/ on the test classpath?)");
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new AssertionError("MIDlet " + midletClass + " did not start (see the log above)");
        started = new Phone();
        return started.waitFor("a Displayable to be current", () -> started.current() != null, 10000);
    }

    /** The MIDlet running now: after notifyDestroyed it is MicroEmulator's launcher. */
    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** True once the started MIDlet has called notifyDestroyed (the launcher runs instead). */
    public boolean ended() {
        return midlet() == null || midlet().getClass().getName().startsWith("org.microemu.");
    }

    /** The current Displayable of the running MIDlet, or null. */
    public Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Presses a key as the device does (keyPressed runs on the event thread) and waits for it. */
    public Phone press(int keyCode) {
        if (ended()) return this;
        display().keyPressed(keyCode);
        return sync();
    }

    /** After the MIDlet has ended, MicroEmulator's launcher would take the key: it is not sent. */
    public Phone release(int keyCode) {
        if (ended()) return this;
        display().keyReleased(keyCode);
        return sync();
    }

    public Phone key(int keyCode) {
        return press(keyCode).release(keyCode);
    }

    /** Waits until every event queued so far (keys, paints, callSerially) has run. */
    public Phone sync() {
        return onEventThread(() -> { });
    }

    /** Runs r on MicroEmulator's event thread, after the events queued so far, and waits. */
    public Phone onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failed = new Throwable[1];
        display().getDisplay().callSerially(() -> {
            try { r.run(); } catch (Throwable e) { failed[0] = e; } finally { done.countDown(); }
        });
        // a key that ends the MIDlet leaves its display behind: nothing runs there any more
        waitFor("the event thread", () -> done.getCount() == 0 || ended(), 10000);
        if (failed[0] != null) throw new AssertionError(failed[0].toString(), failed[0]);
        return this;
    }

    /** Fails if an exception escaped any thread (the event thread dies of one; paint's are only printed). */
    public void checkAlive() {
        if (crash != null) throw new AssertionError(crash.getMessage(), crash);
    }

    /** Waits until the condition holds, checking every 20 ms; fails after timeoutMillis. */
    public Phone waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            checkAlive();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            LockSupport.parkNanos(20_000_000L);
        }
        return this;
    }

    /** The screen as last painted, 176x220: a full-screen Canvas fills it, others start at y 22. */
    public BufferedImage screen() {
        BufferedImage[] copy = new BufferedImage[1];
        onEventThread(() -> {
            J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            if (img == null) return;
            BufferedImage src = (BufferedImage) img.getImage();
            copy[0] = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy[0].getGraphics().drawImage(src, 0, 0, null);
        });
        if (copy[0] == null) throw new AssertionError("nothing painted yet");
        return copy[0];
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}
