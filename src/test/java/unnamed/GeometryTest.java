/*
 * Checks the integer trigonometry and geometry helpers against hand-worked values. TrigTable.sin
 * and cos take whole degrees, including angles outside 0..359, and return values scaled so that 1
 * is 1024. Geometry.angleTo returns degrees with y growing downward, and distanceBetween returns
 * whole lengths. quadsOverlap reports whether two segments cross and, given an out array, writes
 * the crossing point into it. TrigTable.replace substitutes every occurrence of a token in a text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests for TrigTable and Geometry.
 */
public class GeometryTest {

    @Test
    public void sinAndCos() {
        assertEquals(0, TrigTable.sin(0));
        assertEquals(512, TrigTable.sin(30));
        assertEquals(1024, TrigTable.sin(90));
        assertEquals(0, TrigTable.sin(180));
        assertEquals(-1024, TrigTable.sin(270));
        // -90 and 450 must give the same results as 270 and 90, so out-of-range angles are brought
        // back into 0..359 before the look-up.
        assertEquals(-1024, TrigTable.sin(-90));
        assertEquals(1024, TrigTable.sin(450));
        assertEquals(1024, TrigTable.cos(0));
        assertEquals(512, TrigTable.cos(60));
        assertEquals(-1024, TrigTable.cos(180));
        assertEquals(0, TrigTable.cos(-90));
        assertEquals(0, TrigTable.cos(450));
    }

    @Test
    public void angleTo() {
        assertEquals(0, Geometry.angleTo(10, 10, 20, 10));
        // Smaller y lies above, so (10, 0) seen from (10, 10) is 90 degrees, straight up.
        assertEquals(90, Geometry.angleTo(10, 10, 10, 0));
        // Due left may come back as 180 or as -180, so only the size is compared.
        assertEquals(180, Math.abs(Geometry.angleTo(10, 10, 0, 10)));
        // Adding 360 shows that straight down is expected as -90, not 270.
        assertEquals(270, Geometry.angleTo(10, 10, 10, 20) + 360);
        assertEquals(45, Geometry.angleTo(0, 0, 100, -100));
        assertEquals(-135, Geometry.angleTo(0, 0, -100, 100));
        // (866, -500) is 1000 times (cos 30, sin 30) with y flipped, so the result must be exactly
        // 30.
        assertEquals(30, Geometry.angleTo(0, 0, 866, -500));
    }

    @Test
    public void distance() {
        // dx 3 and dy 4 give a length of 5.
        assertEquals(5, Geometry.distanceBetween(1, 2, 4, 6));
        assertEquals(0, Geometry.distanceBetween(7, 7, 7, 7));
    }

    @Test
    public void segmentsCrossing() {
        // Points are written as multiples of 1024, so the crossing of the square's diagonals lands
        // exactly on 5 * 1024.
        int k = 1024;
        int[] out = new int[2];
        assertTrue(Geometry.quadsOverlap(0, 0, 10 * k, 10 * k, 0, 10 * k, 10 * k, 0, out));
        assertEquals(5 * k, out[0]);
        assertEquals(5 * k, out[1]);
        // Two horizontal segments one unit apart never meet.
        assertFalse(Geometry.quadsOverlap(0, 0, 10 * k, 0, 0, k, 10 * k, k, null));
        // Meeting only at the end point (10k, 0) still counts as a crossing.
        assertTrue(Geometry.quadsOverlap(0, 0, 10 * k, 0, 10 * k, 0, 10 * k, 5 * k, null));
        assertTrue(Geometry.quadsOverlap(0, 0, 10 * k, 0, 5 * k, 0, 20 * k, 0, null));
        // On the same line, 0..4k and 5k..20k leave a gap, so there is no crossing.
        assertFalse(Geometry.quadsOverlap(0, 0, 4 * k, 0, 5 * k, 0, 20 * k, 0, null));
        assertFalse(Geometry.quadsOverlap(0, 0, k, k, 5 * k, 0, 6 * k, -3 * k, null));
        // Differences here reach 8000 * 1024, so the product of two of them is beyond the int
        // range. The vertical and horizontal segments must still be found crossing at (4000k,
        // 2000k).
        assertTrue(Geometry.quadsOverlap(4000 * k, 0, 4000 * k, 4300 * k, 0, 2000 * k, 8000 * k, 2000 * k, null));
    }

    @Test
    public void replace() {
        // Every occurrence is replaced, and a text without the token comes back unchanged.
        assertEquals("LAPPED 3 RIDERS", TrigTable.replace("LAPPED $x$ RIDERS", "$x$", "3"));
        assertEquals("1-2-3", TrigTable.replace("1ab2ab3", "ab", "-"));
        assertEquals("NONE", TrigTable.replace("NONE", "$x$", "3"));
    }
}
