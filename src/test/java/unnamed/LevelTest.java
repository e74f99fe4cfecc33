/*
 * Loads mapa0.lev once through Race.loadLevel and checks the tables it fills on ScreenRenderer and
 * Race. Block records in tileCoords are triples of block index, x and y. tileAt's look-up is
 * compared with a plain linear scan over those triples, and Race.binarySearch and findBlock are
 * checked at the block edges. The racing line, the detour line and the first start place must lie
 * on road tiles, and far grass must read as tile 170. sortTriples must order triples by key,
 * descending, with -1 keys last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loads mapa0.lev and checks the tile, block and sort look-ups the game runs on it. */
public class LevelTest {

    @BeforeClass
    public static void load() {
        Race.loadLevel("mapa0.lev");
    }

    /**
     * Two tiles in each group of 16 starting at 4 (4 and 5, 20 and 21, up to 148 and 149) count as
     * off-road, plus the ranges below.
     */
    private static boolean offRoad(int t) { // Kart.isOffRoad's list
        for (int g = 4; g < 149; g += 16) {
            if (t == g || t == g + 1) {
                return true;
            }
        }
        return (t >= 74 && t <= 79) || (t >= 90 && t <= 95) || (t >= 161 && t <= 164) || (t >= 169 && t <= 207) || (t >= 212 && t <= 223) || (t >= 285 && t <= 287);
    }

    private static int scanTile(int x, int y) { // first block record holding (x, y), plain scan
        short[] c = ScreenRenderer.tileCoords;
        for (int i = 0; i < c.length; i += 3) {
            int b = c[i];
            if (c[i + 1] <= x && x < c[i + 1] + ScreenRenderer.blockWidths[b] && c[i + 2] <= y && y < c[i + 2] + ScreenRenderer.blockHeights[b]) {
                // Tiles are 8 units square. The offset inside the block divided by 8 gives the
                // column and the row, and the row times blockColumns indexes blockTiles row by
                // row.
                return ScreenRenderer.blockTiles[b][(x - c[i + 1]) / 8 + ScreenRenderer.blockColumns[b] * ((y - c[i + 2]) / 8)];
            }
        }
        // A point that no block holds reads as 170.
        return 170;
    }

    @Test
    public void linesAndStartsAreOnTheRoad() {
        short[] a = ScreenRenderer.racingLine;
        for (int i = 0; i < a.length; i += 2) {
            // racingLine and detourLine hold x, y pairs and are the same length, so one index
            // walks both.
            assertFalse("main point " + i / 2, offRoad(ScreenRenderer.tileAt(a[i], a[i + 1])));
            assertFalse("detour point " + i / 2, offRoad(ScreenRenderer.tileAt(ScreenRenderer.detourLine[i], ScreenRenderer.detourLine[i + 1])));
        }
        // startPlaces[0] and [1] are the x and y of the first start place.
        assertFalse(offRoad(ScreenRenderer.tileAt(Race.startPlaces[0], Race.startPlaces[1])));
    }

    @Test
    public void grassFarFromTheRoadIs170() {
        assertEquals(170, ScreenRenderer.tileAt(20, 20));
        assertEquals(170, ScreenRenderer.tileAt(960, 800));
    }

    @Test
    public void blockEdgesMatchAPlainScan() {
        short[] c = ScreenRenderer.tileCoords;
        for (int i = 3; i < c.length; i += 3) {
            int x = c[i + 1];
            int y = c[i + 2];
            int w = ScreenRenderer.blockWidths[c[i]];
            int h = ScreenRenderer.blockHeights[c[i]];
            // binarySearch reads the y field, at offset 2, of each 3-short record. The check on
            // the preceding record's y, c[found - 1], shows that records run in descending y and
            // that the result is the first record whose y is at most the target.
            int found = Race.binarySearch(c, 2, 3, y);
            assertTrue(c[found + 2] <= y && (found == 0 || c[found - 1] > y));
            // findBlock walks from that record to one holding (x, y). The result may be an earlier
            // record (seg <= i) whose origin lies at or above and to the left of the point.
            int seg = Race.findBlock(c, found, x, y);
            assertTrue("block record " + i, seg >= 0 && seg <= i && c[seg + 1] <= x && c[seg + 2] <= y);
            // The corner, the points just left of and above it, the far inside corner, and the
            // points just past the right and bottom edges. The fast and the plain look-up must
            // agree on both sides of every edge.
            int[][] points = {{x, y}, {x - 1, y}, {x, y - 1}, {x + w - 1, y + h - 1}, {x + w, y}, {x, y + h}};
            for (int p = 0; p < points.length; p++) {
                assertEquals("record " + i + " point " + p, scanTile(points[p][0], points[p][1]), ScreenRenderer.tileAt(points[p][0], points[p][1]));
            }
        }
        // No block holds (20, 20), so findBlock gives -1.
        assertEquals(-1, Race.findBlock(c, Race.binarySearch(c, 2, 3, 20), 20, 20));
        // A y below every record yields the last record, c.length - 3, rather than a not-found
        // value. A y above all of them yields record 0.
        assertEquals(c.length - 3, Race.binarySearch(c, 2, 3, -5));
        assertEquals(0, Race.binarySearch(c, 2, 3, 32000));
    }

    @Test
    public void sortTriplesPutsKeysDescendingAndEmptiesLast() {
        // Triples of (a, 0, key) with keys 5, -1, 9, 7, -1, 7. Sorted, the keys run 9, 7, 7, 5 and
        // then the two -1 triples. Equal keys keep their input order: 4 before 6, and 2 before 5.
        short[] a = {1, 0, 5, 2, 0, -1, 3, 0, 9, 4, 0, 7, 5, 0, -1, 6, 0, 7};
        // The same array object comes back, so the sort works in place.
        assertTrue(a == Race.sortTriples(a, 2, 3, 2, a.length - 1));
        short[] sorted = {3, 0, 9, 4, 0, 7, 6, 0, 7, 1, 0, 5, 2, 0, -1, 5, 0, -1};
        assertTrue(java.util.Arrays.equals(sorted, a));
    }

    @Test
    public void arrayShapes() {
        // Each gate is five shorts and there are at least 8 gates. Each start place is three
        // shorts.
        assertEquals(0, ScreenRenderer.gates.length % 5);
        assertTrue(ScreenRenderer.gates.length >= 40);
        assertEquals(ScreenRenderer.racingLine.length, ScreenRenderer.detourLine.length);
        assertEquals(0, Race.startPlaces.length % 3);
    }
}
