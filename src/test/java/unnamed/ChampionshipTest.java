/*
 * Drives one championship through Race's key handling and shared static state, using GameHarness
 * helpers to press keys and wait for Race.state values. NAME_ASCENDING runs a_ to g_ in order, and
 * each step starts from the state the previous one left: the same season, money, levels and
 * bonuses carry over. Reordering the steps, or running one alone, breaks the later expectations.
 * State and menu ids are the game's own numbers and are matched as they stand.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A championship keyed into one game: set-up, hub, races, results, question 8, shop, training. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    /**
     * Key codes passed to press, keyPressed and keyReleased; all of them are negative.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Moves the cursor of Race.menu to the entry with text id, then presses FIRE. */
    static void choose(int id) {
        // The cursor only moves down, checking the highlighted entry's id each time. The assertion
        // stops the search after nine presses, so the target must be reached within that.
        for (int i = 0; Race.menu.selectedChild().id != id; i++) {
            assertTrue("no entry " + id + " in menu " + Race.menu.id + ", state " + Race.state, i < 9);
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the countdown: the player on its last lap just before the finish gate, throttle held. */
    static void finishRace(Race race) {
        waitState(60, 15000);
        synchronized (race) {
            // The player is put on the final lap with checkpoint progress set so the next gate
            // crossing finishes the race (state 67). These writes are made while holding race's
            // lock.
            Race.player.lap = Race.lapCount;
            Race.player.checkpointHits = ScreenRenderer.gates.length / 5;
            Race.player.checkpointIndex = 0;
        }
        race.keyPressed(UP);
        waitState(67, 15000);
        race.keyReleased(UP);
        // Id -1 is the player, which must stand first in the results.
        assertEquals(-1, Race.results[0][0]);
        synchronized (race) { // opponent i last but i: ids must be sorted against their order
            // Opponent i gets rank 6 - i, so opponent 4 ranks above opponent 0. FIRE is pressed
            // inside the same lock.
            for (int i = 0; i < Race.racerCount; i++) {
                Race.racers[i].rank = (short) (6 - i);
            }
            press(FIRE);
        }
        assertEquals(24, Race.state);
    }

    @Test
    public void a_newChampionshipSetUpThenHub() {
        mainMenu();
        choose(5);
        waitState(22, 1000);
        press(FIRE);
        waitState(20, 1000);
        assertTrue(Race.championship);
        assertEquals(0, Race.raceIndex);
        assertEquals(37, Race.menu.childAt(0).id);
    }

    @Test
    public void b_hubTrainingDialogShopAndStartRace() throws Exception {
        choose(38);
        waitState(9, 2000);
        assertEquals(20, Race.dialogReturnState);
        press(FIRE);
        assertTrue(Race.dialogAccepted);
        Thread.sleep(300);
        assertEquals("accepted: the list, no dialog", 20, Race.state);
        assertEquals(38, Race.menu.id);
        press(SOFT_RIGHT);
        choose(21);
        waitState(33, 1000);
        press(SOFT_LEFT);
        waitState(20, 1000);
        choose(37);
        waitState(23, 1000);
        press(FIRE);
        waitState(60, 15000);
    }

    @Test
    public void c_finishedRaceBooksPointsMoneyAndStandings() {
        Race race = start();
        int money = Race.money;
        finishRace(race);
        int bonus = 0;
        // Each achieved flag adds its matching stepTable amount to the expected prize money.
        for (int i = 0; i < Kart.achieved.length; i++) {
            bonus += Kart.achieved[i] ? Kart.stepTable[i] : 0;
        }
        press(FIRE);
        waitState(25, 1000);
        press(FIRE);
        waitState(26, 1000);
        // Each entry is a triple: an id followed by two point columns, which are equal after the
        // first race. The player comes first with 25, then opponents 4, 3, 2, 1 and 0 in the order
        // their ranks were set.
        int[] want = {-1, 25, 25, 4, 18, 18, 3, 15, 15, 2, 12, 12, 1, 10, 10, 0, 8, 8};
        assertArrayEquals(want, Race.standings());
        // Money grows by first place's points plus the achievement bonus.
        assertEquals(money + Race.pointsFor(0) + bonus, Race.money);
        press(FIRE);
        waitState(20, 1000);
        assertEquals(1, Race.raceIndex);
    }

    @Test
    public void d_questionWhileASeasonIsUnderWay() {
        int money = Race.money;
        // From state 5, choosing new championship (5) during a season raises question 8. Declining
        // with SOFT_RIGHT returns to the hub with the race index and money untouched.
        press(SOFT_RIGHT); // BACK in the hub's own list
        waitState(5, 1000);
        choose(5);
        waitState(8, 1000);
        press(SOFT_RIGHT);
        waitState(20, 1000);
        assertEquals(1, Race.raceIndex);
        assertEquals(money, Race.money);
        choose(40);
        waitState(5, 1000);
        choose(5);
        waitState(8, 1000);
        // Accepting this time resets the season: race 0, no money, and zero points in the first
        // standings row.
        press(FIRE);
        waitState(22, 1000);
        assertEquals(0, Race.raceIndex);
        assertEquals(0, Race.money);
        assertEquals(0, Race.standings()[1]);
        press(FIRE);
        waitState(20, 1000);
    }

    @Test
    public void e_shopSellsLevelsForTwentyUpToLevelTwenty() {
        synchronized (start()) {
            // 45 covers two levels at 20 each. Speed level 1 plus bonus 18 leaves one level before
            // the cap of 20.
            Race.money = 45;
            Race.speedLevel = 1;
            Race.speedBonus = 18;
        }
        choose(21);
        waitState(33, 1000);
        press(FIRE);
        // After two purchases, acceleration is at 2 and money has dropped from 45 to 5, below the
        // price, so no upgrade shows as available.
        press(FIRE);
        assertEquals(2, Race.accelLevel);
        assertEquals(5, Race.money);
        assertFalse(Race.upgradeAvailable);
        press(FIRE);
        assertEquals("no money: refused", 2, Race.accelLevel);
        assertEquals(5, Race.money);
        Race.money = 100;
        press(DOWN); // speed row, level 1 + bonus 18
        // On the speed row, 1 + 18 = 19, so one more level reaches the cap and costs 20 of the
        // 100. Once at 20, the next FIRE changes nothing.
        press(FIRE);
        assertEquals(2, Race.speedLevel);
        assertEquals(80, Race.money);
        assertFalse("level + bonus 20 is the cap", Race.upgradeAvailable);
        press(FIRE);
        assertEquals(2, Race.speedLevel);
        assertEquals(80, Race.money);
        press(SOFT_LEFT);
        waitState(20, 1000);
    }

    @Test
    public void f_trainingScoreBecomesItsBonus() {
        Race race = start();
        choose(38);
        choose(25); // braking
        waitState(44, 15000);
        synchronized (race) { // stopped in the zone after the 0 m gate
            Race.player.checkpointIndex = 45;
        }
        waitState(45, 1000);
        assertEquals(15, Race.brakeScore);
        press(FIRE);
        waitState(46, 1000);
        press(FIRE);
        waitState(20, 1000);
        press(SOFT_RIGHT); // the hub's own list
        // The score of 15 becomes brakeBonus 3. accelBonus stays 0 and speedBonus keeps the 18 set
        // in e_, so this training changes only its own bonus.
        assertEquals(3, Race.brakeBonus);
        assertEquals(0, Race.accelBonus);
        assertEquals(18, Race.speedBonus);
    }

    @Test
    public void g_lastRaceEndsWithSortedHighScores() throws Exception {
        Race race = start();
        // Race index 2 makes the coming race the season's last, so finishing it leads to the
        // high-score table (state 14).
        Race.raceIndex = 2;
        choose(37);
        waitState(23, 1000);
        press(FIRE);
        waitState(60, 15000);
        // the shop's levels and the training bonuses make this race's bike
        assertEquals(7 + (Race.accelLevel + Race.accelBonus) / 4, Race.player.acceleration);
        // The formulas use integer division. With speed level 2 and bonus 18 from e_, maxSpeed is
        // 280 + 20 * 2 = 320, and acceleration level 2 with bonus 0 gives 7 + 2 / 4 = 7.
        assertEquals(280 + (Race.speedLevel + Race.speedBonus) * 2, Race.player.maxSpeed);
        assertEquals(10 + (Race.brakeLevel + Race.brakeBonus) / 2, Race.player.brakeAmount);
        finishRace(race);
        press(SOFT_RIGHT); // SKIP
        waitState(26, 1000);
        press(FIRE);
        waitState(14, 1000);
        // Pairs of id and points: the player first with 25 from this race alone, since d_
        // restarted the season, then the opponents by rank.
        int[] want = {-1, 25, 4, 18, 3, 15, 2, 12, 1, 10, 0, 8};
        int[] got = new int[12];
        for (long end = System.currentTimeMillis() + 1000; // the table's paint sorts it
                !Arrays.equals(want, got) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (int i = 0; i < 12; i++) {
                // highScores holds three ints per entry, and 3 * (i / 2) + i % 2 reads the first
                // two of each of six entries: i = 0..5 reads indexes 0, 1, 3, 4, 6 and 7.
                got[i] = Race.highScores[3 * (i / 2) + i % 2];
            }
        }
        assertEquals(Arrays.toString(want), Arrays.toString(got));
        // The third int of the top entry must be positive.
        assertTrue(Race.highScores[2] > 0);
        press(FIRE);
        waitState(5, 1000);
    }
}
