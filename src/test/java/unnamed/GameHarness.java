package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs RaceMIDlet in a headless MicroEmulator (once per JVM) and drives its Race canvas. */
public class GameHarness {
    /**
     * Static, so the emulator boots only once per JVM, and every test class shares the same game
     * and its static state.
     */
    private static Race race;

    /** Boots the game on the first call; returns the Race canvas once it is the current screen. */
    public static synchronized Race start() {
        if (race == null) {
            // The system class loader lets the tests see the game's own Race class and its statics.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "unnamed.RaceMIDlet"});
            // The emulator gets 10 s to show the Race canvas. After that the test fails and names
            // the screen that was current.
            long end = System.currentTimeMillis() + 10000;
            while (race == null) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                // A missing MIDlet counts as no screen yet, so polling goes on.
                Displayable current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
                if (current instanceof Race) {
                    race = (Race) current;
                } else if (System.currentTimeMillis() > end) {
                    Assert.fail("the Race canvas was not shown; current screen: " + current);
                } else {
                    sleep(20);
                }
            }
        }
        return race;
    }

    /** Boots the game and answers the start-up screens (sound YES, splash, title, cover) up to the main menu. */
    public static Race mainMenu() {
        Race r = start();
        // States 1, 2, 4 and 6 each wait for FIRE (-5) before the game moves on.
        int[] screens = {1, 2, 4, 6};
        for (int i = 0; i < screens.length; i++) {
            waitState(screens[i], 10000);
            press(-5);
        }
        // State 5 is the main menu; the last FIRE should reach it within 2 s.
        waitState(5, 2000);
        return r;
    }

    /** Presses and releases a key on the canvas (codes as MicroEmulator sends them, e.g. -5 FIRE). */
    public static void press(int keyCode) {
        Race r = start();
        // Press and release come together, so no key stays held into the game's next tick.
        r.keyPressed(keyCode);
        r.keyReleased(keyCode);
    }

    /** Waits until Race.state equals state; fails naming the actual state after timeoutMs. */
    public static void waitState(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Race.state is read without the game's lock and polled every 10 ms.
        while (Race.state != state) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("Race.state is " + Race.state + " after " + timeoutMs + " ms, expected " + state);
            }
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
