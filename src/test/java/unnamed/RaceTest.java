/*
 * Plays single races on mapa0.lev through the shared headless game. The path runs from the main
 * menu through track select (30), set-up (31), loading (3), countdown (60) and racing (61), then
 * the pause (62) with its confirmations, the finish (67) and the results, hint or photo screens.
 * Tests run in name order and stop wherever their checks end; the @After method home then presses
 * whatever key leads from each known state back to the main menu. Reads and writes that must see
 * several Race fields consistently are made while holding the Race object's monitor. Several tests
 * shorten a race by setting checkpointHits to the gate count, so that rider's next gate crossing
 * ends its race.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The single race on mapa0.lev, keyed into one game: track select, set-up, race, pause, finish, modes, gallery. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * SOFT_LEFT opens the pause during a race, and SOFT_RIGHT acts as back or NO.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The Race canvas shared by every test, taken once the game has booted to the main menu.
     */
    static Race race;

    @BeforeClass
    public static void boot() {
        race = mainMenu();
    }

    /**
     * Polls c every 10 ms and fails with the message what once ms have passed.
     */
    static void until(String what, long ms, BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void keys(int... codes) {
        for (int c : codes) press(c);
    }

    static void choose(int id) { // main menu entry by text id
        waitState(5, 2000);
        while (Race.menu.selectedChild().id != id) press(DOWN);
        press(FIRE);
    }

    /** Single race on track 0 (mode, laps index, opponents index), automatic, easy; returns in the countdown 60. */
    static void startRace(int mode, int laps, int opponents) {
        // The main menu entry with text id 4 opens track select, state 30.
        choose(4);
        waitState(30, 1000);
        synchronized (race) {
            // Set directly instead of keyed. As the set-up tests show, index 0 is the track, 4 the
            // mode, 2 the laps and 3 the opponents; 5 and 6 are zeroed too.
            Race.pageIndex = Race.optionIndices[0] = 0;
            Race.optionIndices[4] = mode;
            Race.optionIndices[2] = laps;
            Race.optionIndices[3] = opponents;
            Race.optionIndices[5] = Race.optionIndices[6] = 0;
        }
        // FIRE on track select opens set-up 31. FIRE there starts loading, which ends in the
        // countdown 60.
        press(FIRE);
        waitState(31, 1000);
        press(FIRE);
        waitState(60, 5000);
    }

    @After
    public void home() throws InterruptedException { // to the main menu from wherever a test stopped
        // Releases every arrow key and FIRE (codes -1 down to -5), so a key still held by a
        // stopped test does not keep driving.
        for (int k = UP; k >= FIRE; k--) race.keyReleased(k);
        // At most 40 steps of 100 ms each, pressing the key that leaves the current state.
        for (int n = 0; n < 40 && Race.state != 5; n++) {
            int s = Race.state;
            // In the countdown or the race, SOFT_LEFT pauses. In the pause, the cursor moves to
            // row 3, MAIN MENU, and FIRE picks it. States 63, 65 and 66 are left with SOFT_RIGHT.
            // Results 32, photo 28, hint 29 and the other states above 60 take FIRE. Loading, 3,
            // is waited out, and any other state takes SOFT_RIGHT.
            if (s == 60 || s == 61) {
                press(SOFT_LEFT);
            } else if (s == 62) {
                while (race.listCursor != 3) press(race.listCursor < 3 ? DOWN : UP);
                press(FIRE);
            } else if (s == 63 || s == 65 || s == 66) {
                press(SOFT_RIGHT);
            } else if (s > 60 || s == 32 || s == 28 || s == 29) {
                press(FIRE);
            } else if (s != 3) {
                press(SOFT_RIGHT);
            }
            Thread.sleep(100);
        }
        // Fails when 40 steps did not reach the main menu.
        assertEquals(5, Race.state);
    }

    static int gates() {
        // Each gate takes five shorts in ScreenRenderer.gates.
        return ScreenRenderer.gates.length / 5;
    }

    @Test
    public void a_trackSelectPagesUpToUnlockedAndRowsChangeOptions() {
        choose(4);
        waitState(30, 1000);
        // With no page unlocked, RIGHT on the track row stays on page 0. With one unlocked, two
        // RIGHTs stop at page 1.
        press(RIGHT); // track row, no page unlocked yet
        assertEquals(0, Race.pageIndex);
        Race.unlockedPages = 1;
        keys(RIGHT, RIGHT);
        assertEquals(1, Race.pageIndex);
        assertEquals(1, Race.optionIndices[0]);
        keys(DOWN, RIGHT, RIGHT, RIGHT); // mode row
        assertEquals(2, Race.optionIndices[4]);
        keys(DOWN, RIGHT); // laps row
        assertEquals(1, Race.optionIndices[2]);
        press(DOWN); // opponents row
        int opp = Race.optionIndices[3];
        press(RIGHT);
        assertEquals(opp + 1, Race.optionIndices[3]);
        // DOWN from the opponents row wraps to the track row, where LEFT brings back page 0. UP
        // then wraps to the opponents row.
        keys(DOWN, LEFT); // wraps to the track row
        assertEquals(0, Race.pageIndex);
        keys(UP, LEFT); // wraps to the opponents row
        assertEquals(opp, Race.optionIndices[3]);
        press(SOFT_RIGHT);
        assertEquals(5, Race.state);
        // Puts back the statics this test changed, since later tests read the same ones.
        Race.unlockedPages = 0;
        Race.optionIndices[2] = Race.optionIndices[4] = 0;
    }

    @Test
    public void b_setUpRowsThenLoadingPlacesTheRace() {
        choose(4);
        waitState(30, 1000);
        // Index 2 means three opponents, as the racer count checked below shows.
        Race.optionIndices[3] = 2; // 3 opponents
        press(FIRE);
        assertEquals(31, Race.state);
        press(SOFT_RIGHT); // BACK
        assertEquals(30, Race.state);
        press(FIRE);
        // Difficulty row: RIGHT from EASY reaches HARD and goes no further, then LEFT gives
        // NORMAL, stored as 1 in rowSelection[0].
        keys(RIGHT, RIGHT, RIGHT, LEFT); // difficulty EASY -> HARD, no further, -> NORMAL
        assertEquals(1, Race.rowSelection[0]);
        // On the gearbox row, two RIGHTs leave the value at 1, which the player's mode later shows
        // as MANUAL.
        keys(DOWN, RIGHT, RIGHT); // gearbox
        assertEquals(1, Race.rowSelection[1]);
        // Cleared so the checks below show that loading builds a new map buffer and a new player.
        ScreenRenderer.mapBuffer = null;
        Race.player = null;
        synchronized (race) {
            press(FIRE);
            assertEquals(3, Race.state);
        }
        waitState(60, 5000);
        synchronized (race) {
            assertEquals(1, Race.difficulty);
            assertEquals(1, Race.player.mode); // MANUAL
            assertEquals(3, Race.racerCount);
            assertEquals(3, Race.racers.length);
            short[] p = Race.startPlaces;
            // The player's start x equals scrollX plus its posX, while opponent i starts exactly
            // at start triple i + 1 in map coordinates.
            assertEquals(p[0], ScreenRenderer.scrollX + Race.player.posX);
            for (int i = 0; i < 3; i++) {
                assertEquals(p[3 * i + 3], Race.racers[i].posX);
                assertEquals(p[3 * i + 4], Race.racers[i].posY);
            }
            assertNotNull(ScreenRenderer.mapBuffer);
        }
    }

    @Test
    public void c_countdownThenThrottleMovesWorldAndOpponentsMove() throws Exception {
        startRace(0, 0, 2);
        waitState(61, 6000);
        int sx, sy;
        int[] rx = new int[3];
        synchronized (race) {
            int fc = Race.frameCounter;
            // Racing, state 61, begins within three ticks after GameData.startDelay ticks of
            // countdown.
            assertTrue("61 at tick " + fc, fc > GameData.startDelay && fc <= GameData.startDelay + 3);
            assertEquals(0, Race.player.speed);
            sx = ScreenRenderer.scrollX;
            sy = ScreenRenderer.scrollY;
            // posX * 4096 + posY packs each opponent's position into one int for the change check
            // below.
            for (int i = 0; i < 3; i++) rx[i] = Race.racers[i].posX * 4096 + Race.racers[i].posY;
            race.keyPressed(UP);
        }
        until("player speeds up and the map scrolls", 3000, () -> Race.player.speed > 0
                && (ScreenRenderer.scrollX != sx || ScreenRenderer.scrollY != sy));
        for (int i = 0; i < 3; i++) {
            Racer r = Race.racers[i];
            int at = rx[i];
            until("racer " + i + " moves", 3000, () -> at != r.posX * 4096 + r.posY);
        }
        Racer a = Race.racers[0], b = Race.racers[1];
        int fc;
        synchronized (race) { // b touching a, 4 ahead of it: pushed apart along their line
            // Both face heading 0, with b 4 units further along x. After one tick, the gap must
            // have grown past 4.
            b.heading = a.heading = 0;
            b.posX = a.posX + 4;
            b.posY = a.posY;
            fc = Race.frameCounter;
        }
        until("a tick", 1000, () -> Race.frameCounter > fc);
        synchronized (race) {
            assertTrue("b pushed away from a", b.posX - a.posX > 4);
        }
    }

    @Test
    public void d_pauseContinueRestartAndMainMenu() throws Exception {
        startRace(0, 0, 0);
        waitState(61, 6000);
        press(SOFT_LEFT);
        assertEquals(62, Race.state);
        int fc = Race.frameCounter;
        // frameCounter must stay still for 200 ms while paused.
        Thread.sleep(200);
        assertEquals("race clock stops in the pause", fc, Race.frameCounter);
        while (race.listCursor > 0) press(UP);
        press(FIRE); // CONTINUE
        assertEquals(61, Race.state);
        // SOFT_LEFT pauses again, DOWN moves to row 1, RESTART, and FIRE asks for confirmation in
        // state 63.
        keys(SOFT_LEFT, DOWN, FIRE); // RESTART
        assertEquals(63, Race.state);
        press(SOFT_RIGHT); // NO
        assertEquals(62, Race.state);
        Kart old = Race.player;
        synchronized (race) {
            // RESTART followed by YES reloads through state 3. The new race has a new Kart and a
            // frame counter back inside the countdown.
            keys(FIRE, FIRE); // RESTART, YES
            assertEquals(3, Race.state);
        }
        waitState(60, 5000);
        assertNotSame(old, Race.player);
        assertTrue(Race.frameCounter <= GameData.startDelay);
        // Pausing from the countdown, row 3, MAIN MENU, asks for confirmation (64), and FIRE
        // answers yes.
        press(SOFT_LEFT);
        while (race.listCursor < 3) press(DOWN);
        press(FIRE); // MAIN MENU
        assertEquals(64, Race.state);
        press(FIRE);
        assertEquals(5, Race.state);
    }

    /** Opponents finish first (their last lap set up), then the player: 4th, results filled, hint 29. */
    @Test
    public void e_finishOutsideTop3ShowsHint() throws Exception {
        startRace(0, 0, 2); // 1 lap, 3 opponents
        synchronized (race) {
            // With checkpointHits equal to the gate count, each rider is on its last gate, so its
            // next crossing ends its race.
            Race.player.checkpointHits = gates();
            for (int i = 0; i < 3; i++) Race.racers[i].checkpointHits = gates();
        }
        // The player stays still until all three opponents have finished.
        until("opponents finish", 12000, () -> Race.racers[0].finished && Race.racers[1].finished && Race.racers[2].finished);
        race.keyPressed(UP);
        waitState(67, 10000);
        race.keyReleased(UP);
        // FIRE on the finish state 67 shows the results, 32.
        press(FIRE);
        assertEquals(32, Race.state);
        // Each results row is a place holding a rider id and a time. The player, -1, is 4th, and
        // every opponent ahead of it has a positive time no later than the player's.
        assertEquals(-1, Race.results[3][0]);
        for (int r = 0; r < 3; r++) {
            assertTrue(Race.results[r][0] >= 0);
            assertTrue(Race.results[r][1] > 0 && Race.results[r][1] <= Race.results[3][1]);
        }
        press(FIRE);
        assertEquals(29, Race.state);
        // Finishing outside the top three unlocks no photo and leads to the hint, 29.
        assertEquals(0, Race.pageUnlocked[0]);
    }

    @Test
    public void f_finishFirstListsEveryoneAndUnlocksPhoto() throws Exception {
        startRace(0, 0, 2);
        synchronized (race) {
            Race.player.checkpointHits = gates(); // all gates passed, next is gate 0
        }
        waitState(61, 6000);
        race.keyPressed(UP);
        waitState(67, 10000);
        race.keyReleased(UP);
        boolean[] done = new boolean[3];
        synchronized (race) {
            for (int i = 0; i < 3; i++) done[i] = Race.racers[i].finished;
            press(FIRE);
        }
        assertEquals(32, Race.state);
        assertEquals(-1, Race.results[0][0]);
        // Only the player's gates were preset, so it finishes first, and its time must exceed
        // startDelay.
        assertTrue(Race.results[0][1] > GameData.startDelay);
        assertEquals("YOU", Race.playerName(Race.results[0][0]));
        int seen = 0;
        for (int r = 1; r < 4; r++) {
            int id = Race.results[r][0];
            // Opponent ids 0, 1 and 2 set bits 1, 2 and 4. With three rows, a total of 7 means
            // each appears exactly once.
            seen |= 1 << id;
            // An opponent that had finished when FIRE was pressed shows a positive time, and one
            // still racing shows -1.
            assertTrue("time of rider " + id, done[id] ? Race.results[r][1] > 0 : Race.results[r][1] == -1);
            // playerName gives YOU for -1 and names[7][id] for an opponent.
            assertEquals(Race.names[7][id], Race.playerName(id));
        }
        assertEquals("every opponent listed once", 7, seen);
        press(FIRE);
        // A win leads to the photo screen, 28, and unlocks gallery page 0.
        assertEquals(28, Race.state);
        assertEquals(1, Race.pageUnlocked[0]);
        assertEquals(1, Race.unlockedPages);
    }

    /** Knockout: the last rider crossing the line leaves; riders keep their ids while slots shift. */
    @Test
    public void g_knockoutRemovesLastAndRenumbers() throws Exception {
        startRace(2, 0, 2);
        Racer r1 = Race.racers[1], r2 = Race.racers[2];
        synchronized (race) {
            // The player and riders 1 and 2 are a lap ahead of rider 0, which is on its last gate,
            // so rider 0 is the last over the line and leaves first.
            Race.player.lap = r1.lap = r2.lap = 2; // ahead of racer 0, which is on its last gate
            Race.racers[0].checkpointHits = gates();
            r2.posX -= 80; // keeps rider 2 behind the line until it is set up below
        }
        until("rider 0 knocked out", 8000, () -> Race.racerCount == 2);
        synchronized (race) {
            // knockoutOrder is filled from the end, so the first rider out goes into index 3.
            assertEquals(0, Race.knockoutOrder[3]);
            // racers is compacted: riders 1 and 2 move to slots 0 and 1, and their slot fields
            // follow.
            assertSame(r1, Race.racers[0]);
            assertSame(r2, Race.racers[1]);
            assertEquals(0, r1.slot);
            assertEquals(1, r2.slot);
            assertEquals("rider 2 not yet over the line", 0, r2.checkpointHits);
            r2.lap = 1;
            r2.checkpointHits = gates();
            Race.player.checkpointHits = gates();
        }
        until("rider 2 knocked out", 8000, () -> Race.racerCount == 1);
        assertEquals("rider id, not its new slot", 2, Race.knockoutOrder[2]);
        assertEquals(0, r1.slot);
        race.keyPressed(UP); // the player, alone with one rider, ends it on the line
        waitState(67, 10000);
        // Final order from first to last: the player, rider 1, rider 2, then rider 0.
        assertArrayEquals(new int[] {-1, 1, 2, 0}, Race.knockoutOrder);
    }

    @Test
    public void h_checkpointModeClockGatesAndTimeOut() throws Exception {
        startRace(1, 0, 2);
        // Checkpoint mode runs with no opponents, whatever the opponents index says.
        assertEquals(0, Race.racerCount);
        waitState(61, 6000);
        int t = Race.timeRemaining;
        Thread.sleep(300);
        // timeRemaining falls while the race runs.
        assertTrue(Race.timeRemaining < t);
        race.keyPressed(UP);
        int[] last = {Race.timeRemaining};
        // Samples timeRemaining every 10 ms, and a rise of more than 90 between two samples is
        // taken as a gate's 100-tick bonus.
        until("a flagged gate adds 100 ticks", 15000, () -> {
            int now = Race.timeRemaining;
            boolean up = now > last[0] + 90;
            last[0] = now;
            return up;
        });
        // With two ticks left, the clock runs out within the wait and the race ends in 67.
        Race.timeRemaining = 2;
        waitState(67, 1000);
        press(FIRE);
        assertEquals(32, Race.state);
        press(FIRE);
        // Checkpoint mode leads to the hint, 29, even after the race.
        assertEquals("no photo in checkpoint mode", 29, Race.state);
    }

    @Test
    public void i_tooManyObjectsErrorThenKeyReturns() {
        startRace(0, 0, 0);
        waitState(61, 6000);
        short[] tiles = ScreenRenderer.visibleTiles;
        int prev = 61; // the live race is what the error screen returns to
        synchronized (race) {
            // A three-short buffer leaves room for one object. The game switches to the error
            // state 68 and stores the state it came from in previousState.
            ScreenRenderer.visibleTiles = new short[3]; // room for one object
        }
        waitState(68, 1000);
        assertEquals(prev, Race.previousState);
        synchronized (race) {
            ScreenRenderer.visibleTiles = tiles;
            // The buffer is restored before FIRE, so the race can go on once the state is back to
            // previousState.
            press(FIRE);
            assertEquals(prev, Race.state);
        }
        waitState(61, 1000);
    }

    @Test
    public void i_crashWhileRespawningRidesAgain() throws Exception {
        startRace(0, 0, 0);
        waitState(61, 6000);
        synchronized (race) { // a wall hit while the bike is being put back on the road
            // crashed and respawning are set together, with stateTimer 15 ticks ahead. Both flags
            // must clear and the bike must move while UP is held.
            Race.player.crashed = Race.player.respawning = true;
            Race.player.stateTimer = Race.frameCounter + 15;
        }
        race.keyPressed(UP);
        until("back on the road and riding", 2000, () -> !Race.player.crashed && !Race.player.respawning && Race.player.speed > 0);
    }

    @Test
    public void j_galleryPagesWithUnlockedPhoto() {
        // Set directly, so the gallery check does not depend on the earlier win.
        Race.pageUnlocked[0] = 1; // as job 6 leaves it
        // The main menu entry with text id 15 opens the gallery, state 15.
        choose(15);
        assertEquals(15, Race.state);
        assertEquals(0, Race.pageIndex);
        keys(RIGHT, RIGHT, RIGHT);
        assertEquals(2, Race.pageIndex);
        keys(LEFT, LEFT, LEFT);
        assertEquals(0, Race.pageIndex);
        press(SOFT_RIGHT);
        assertEquals(5, Race.state);
    }
}
