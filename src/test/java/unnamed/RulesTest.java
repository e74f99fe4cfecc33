/*
 * Checks three rules on a plain JVM without the emulator. Race.slotForRank picks the results row
 * for a place from the rider ids already written in Race.results. Race.pointsFor maps places 0..7
 * to points, and ScreenRenderer's private formatTimeShort, reached by reflection, formats a tick
 * count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Test;

/** Plain-JVM rules behind the results table and the championship points. */
public class RulesTest {

    @Test
    public void slotForRankGivesTheNextFreeRowOnTies() {
        // -2 in column 0 marks a free row, while a rider id or the player's -1 marks a taken one.
        Race.results = new int[][] {{-2, -1}, {-2, -1}, {-2, -1}, {-2, -1}};
        assertEquals(1, Race.slotForRank(1));
        Race.results[1][0] = 0; // a rider already took 2nd place
        assertEquals(2, Race.slotForRank(1));
        Race.results[2][0] = 1;
        Race.results[3][0] = -1;
        // With rows 1 to 3 taken, the rank falls back to the nearest free row before its own,
        // which is row 0.
        assertEquals("rows after taken: the nearest free one before", 0, Race.slotForRank(1));
        Race.results[0][0] = 2;
        assertEquals(3, Race.slotForRank(3)); // all taken: its own row
    }

    @Test
    public void pointsForPlaces() {
        int[] points = {25, 18, 15, 12, 10, 8, 0, 0};
        for (int place = 0; place < points.length; place++) {
            assertEquals("place " + place, points[place], Race.pointsFor(place));
        }
    }

    @Test
    public void resultTimesShowTenthsOfASecond() throws Exception {
        Method format = ScreenRenderer.class.getDeclaredMethod("formatTimeShort", int.class);
        format.setAccessible(true);
        // 19 twentieths is 0.95 s, and the shown .9 means tenths are cut off, not rounded.
        assertEquals("00:00.9", format.invoke(null, 19)); // 19 ticks of 1/20 s
    }
}
