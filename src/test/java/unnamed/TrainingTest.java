/*
 * Runs the training tests in the shared game. The class begins at the TRAINING list (13); run
 * picks an entry by text id and waits for its running state, and leave steps through the score
 * screens back to 13. The running states are 41, 44, 48, 52 and 56, and the matching end states
 * are 42, 45, 49, 53 and 57. Tests read and set the scoring fields on Race and Race.player,
 * changing several together inside when, which runs its action while holding the Race object's
 * monitor. The @After method returns to the list from whatever state a test left.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The five training tests, each started from the main menu's TRAINING list (state 13). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6;

    @BeforeClass
    public static void toTheList() {
        mainMenu();
        while (Race.menu.selectedChild().id != 6) press(DOWN);
        press(FIRE);
        waitState(13, 1000);
    }

    /** Back to the list from wherever a test stopped: CONTINUE, or pause -> MAIN MENU -> YES. */
    @After
    public void backToTheList() throws Exception {
        Race race = start();
        race.keyReleased(UP);
        race.keyReleased(DOWN);
        // Up to 50 rounds of 100 ms each. In the pause the cursor is moved to row 3, MAIN MENU. In
        // a running state, SOFT_LEFT pauses, and every other screen, confirmations included, takes
        // FIRE.
        for (int i = 0; i < 50 && Race.state != 13; i++, Thread.sleep(100)) {
            if (Race.state == 62) {
                for (int j = 0; j < 5 && race.listCursor != 3; j++) press(DOWN);
            }
            int s = Race.state;
            press(s == 41 || s == 44 || s == 48 || s == 52 || s == 56 ? SOFT_LEFT : FIRE);
        }
        assertEquals(13, Race.state);
    }

    /** From the TRAINING list: starts test id and waits for its running state. */
    static Race run(int id, int running) {
        for (int i = 0; Race.menu.selectedChild().id != id; i++) {
            // Gives up after nine DOWN presses without finding the entry.
            assertTrue("no entry " + id + ", state " + Race.state, i < 9);
            press(DOWN);
        }
        press(FIRE);
        waitState(running, 15000);
        return start();
    }

    /** Polls cond under the game's lock; when it holds, runs then and returns. */
    static void when(Race race, java.util.concurrent.Callable<Boolean> cond, Runnable then) throws Exception {
        // Checks every 2 ms for up to 15 seconds. cond and then run inside one lock, so then acts
        // on the same state that cond saw.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            synchronized (race) {
                if (cond.call()) {
                    then.run();
                    return;
                }
            }
        }
        fail("condition not met, state " + Race.state);
    }

    /** Score screens: CONTINUE until back at the list. */
    static void leave(int verdict) {
        waitState(verdict, 1000);
        press(FIRE);
        // Acceleration (42) and the mini circuit (57) have one score screen. The others show a
        // second one at verdict + 1.
        if (verdict != 42 && verdict != 57) {
            waitState(verdict + 1, 1000);
            press(FIRE);
        }
        waitState(13, 1000);
    }

    @Test
    public void a_accelerationRatesShiftsByTheMarker() throws Exception {
        final Race race = run(24, 41);
        // The first UP shifts from neutral to 1st and is not rated.
        press(UP); // neutral -> 1st, not rated
        assertEquals(1, Race.player.gearLevel);
        // The y of the flat block on the bar. A marker strictly inside it, more than 2 from either
        // edge, counts as a perfect shift.
        final int flat = Race.barTop + 1 + Race.barStep * 3 + Race.barOffset; // the drawn flat block
        for (int gear = 1; gear <= 5; gear++) {
            // The shift into gear 2 is made with the marker at barTop, which scores 0 and must
            // lose speed. The other four shifts are made inside the block for 2 points each.
            final boolean perfect = gear != 2;
            when(race, () -> perfect ? Race.barMarkerY > flat + 2 && Race.barMarkerY < flat + 2 * Race.barStep - 2
                    : Race.barMarkerY == Race.barTop, () -> {
                    int speed = Race.player.speed;
                    press(UP);
                    assertEquals(perfect ? 2 : 0, Race.shiftRating);
                    assertTrue("speed " + speed + " -> " + Race.player.speed, perfect || Race.player.speed < speed);
                });
        }
        waitState(42, 10000);
        // Five shifts from 1st end in 6th gear, and four perfect shifts at 2 points each give 10.
        assertEquals(6, Race.player.gearLevel);
        assertEquals("shift points 2+0+2+2+2", 10, Race.accelScore);
        leave(42);
    }

    @Test
    public void b_brakingScoresWhereTheBikeStops() throws Exception {
        final Race race = run(25, 44);
        race.keyPressed(UP);
        // Braking from checkpoint index 35 stops the bike at index 45, which scores 15.
        when(race, () -> Race.player.checkpointIndex == 35, () -> {
            race.keyReleased(UP);
            race.keyPressed(DOWN);
        });
        waitState(45, 10000);
        race.keyReleased(DOWN);
        assertEquals(0, Race.player.speed);
        assertEquals(45, Race.player.checkpointIndex);
        assertEquals(15, Race.brakeScore);
        leave(45);
        // Each case puts the bike at an index with a speed; at speed 0 it stops there. Stops at 40
        // and 50 score 10 and one at 20 scores 5, while index 55 at speed 280 scores 0.
        int[][] cases = {{40, 0, 10}, {50, 0, 10}, {20, 0, 5}, {55, 280, 0}}; // index, speed, score
        for (int i = 0; i < cases.length; i++) {
            run(25, 44);
            synchronized (race) {
                Race.player.checkpointIndex = cases[i][0];
                Race.player.speed = cases[i][1];
            }
            waitState(45, 1000);
            assertEquals("stop at " + cases[i][0], cases[i][2], Race.brakeScore);
            leave(45);
        }
        run(25, 44); // braking short of the first gate ends the test too
        race.keyPressed(UP);
        Thread.sleep(1000);
        race.keyReleased(UP);
        race.keyPressed(DOWN);
        waitState(45, 5000);
        race.keyReleased(DOWN);
        // A stop before the first gate, at index 0, still scores 5.
        assertEquals(0, Race.player.checkpointIndex);
        assertEquals(5, Race.brakeScore);
        leave(45);
    }

    @Test
    public void c_wheelieLiftsWhileUpIsHeldAndLoopsAtFrameNine() throws Exception {
        final Race race = run(26, 48);
        final int[] from = new int[1];
        // A condition that is always true presses UP and records testTicks under one lock, so
        // wheelieTicks can be compared with it later.
        when(race, () -> true, () -> {
            race.keyPressed(UP);
            from[0] = Race.testTicks;
        });
        assertTrue(Race.wheelieActive);
        when(race, () -> Race.bikeFrame >= 6, () -> race.keyReleased(UP));
        when(race, () -> Race.bikeFrame <= 4, () -> { // lowered: lift again, long enough to pass
            // wheelieTicks counts from the first UP press and keeps counting while the bike comes
            // down. It is then forced to 150 so the hold is long enough.
            assertEquals(Race.testTicks - from[0], Race.wheelieTicks);
            Race.wheelieTicks = 150;
            race.keyPressed(UP);
        });
        waitState(49, 5000);
        race.keyReleased(UP);
        // Held up, the bike reaches frame 9, and the test ends unpassed with a score of 0.
        assertEquals(9, Race.bikeFrame);
        assertFalse(Race.testPassed);
        assertEquals(0, Race.wheelieScore);
        leave(49);
        run(26, 48);
        race.keyPressed(UP);
        // Second run: released after frame 4 with 150 ticks, the bike lands at frame 0 and passes
        // with a score of 5.
        when(race, () -> Race.bikeFrame >= 4, () -> { // long enough, then let it down
            Race.wheelieTicks = 150;
            race.keyReleased(UP);
        });
        waitState(49, 5000);
        assertEquals(0, Race.bikeFrame);
        assertTrue(Race.testPassed);
        assertEquals(5, Race.wheelieScore);
        leave(49);
    }

    @Test
    public void d_zigZagPassesOnAStopAfterAllGates() throws Exception {
        final Race race = run(27, 52);
        Thread.sleep(300);
        // Standing still does not end the test.
        assertEquals("standing, no gates passed", 52, Race.state);
        race.keyPressed(UP);
        when(race, () -> Race.player.speed >= 60, () -> {
            // Every gate is counted as passed and the index is reset. With UP released, the bike
            // then rolls to a stop, which ends the test with stopReached and 15 points.
            Race.player.checkpointHits = ScreenRenderer.gates.length / 5;
            Race.player.checkpointIndex = 0;
        });
        race.keyReleased(UP);
        waitState(53, 3000); // past the last gate the bike rolls to a stop
        assertTrue(Race.stopReached);
        assertEquals(15, Race.zigzagScore);
        leave(53);
    }

    @Test
    public void e_miniCircuitScoresLapsWhenTheClockRunsOut() throws Exception {
        final Race race = run(29, 56);
        int left = Race.courseTicks;
        Thread.sleep(200);
        assertTrue(Race.courseTicks < left);
        synchronized (race) {
            // Ten ticks left and lap 5, meaning four laps done, must give a score of 10 when the
            // clock runs out.
            Race.courseTicks = 10;
            Race.player.lap = 5; // 4 laps done
        }
        waitState(57, 2000);
        assertEquals(10, Race.circuitScore);
        leave(57);
    }
}
