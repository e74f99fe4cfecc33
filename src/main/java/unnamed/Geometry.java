package unnamed;

/**
 * Integer geometry: direction and distance between points, and a segment crossing test.
 */
public final class Geometry {

    /**
     * Direction from point 1 to point 2 in whole degrees, screen coordinates (y down): 0 = +x,
     * 90 = up, counter-clockwise, in -179..180.
     */
    public static int angleTo(long x1, long y1, long x2, long y2) {
        long dx = x2 - x1;
        // Flips y so that up on screen is a positive direction.
        long dy = y1 - y2;
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        // First angle a in 0..90 with ay * cos(a) <= ax * sin(a), then the nearer of a - 1 and a.
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // Compares ay/ax with tan(mid) by cross-multiplying, so there is no division and ax of
            // 0 needs no special case.
            if (ay * TrigTable.cos(mid) > ax * TrigTable.sin(mid)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Steps back to lo - 1 when its residual is smaller, which rounds to the nearest degree.
        if (lo > 0 && ay * TrigTable.cos(lo - 1) - ax * TrigTable.sin(lo - 1) < ax * TrigTable.sin(lo) - ay * TrigTable.cos(lo)) {
            lo--;
        }
        // Mirrors the first-quadrant angle into the left half.
        int a = dx < 0 ? 180 - lo : lo;
        // 180 keeps its sign, so the result stays in -179..180. Equal points give 0.
        return (dy < 0 && a != 180) ? -a : a;
    }

    /** Euclidean distance, rounded down. */
    public static long distanceBetween(long x1, long y1, long x2, long y2) {
        // Integer square root of the squared distance, found one result bit per pass. For n = 10
        // the result is 3.
        long n = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        long root = 0;
        long bit = 1L << 62;
        // Starts from the highest power of four that is not above n.
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Whether segment (x1,y1)-(x2,y2) crosses or touches segment (x3,y3)-(x4,y4). When out is not
     * null and they do, out[0], out[1] get a common point.
     */
    public static boolean quadsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] out) {
        int s1 = side(x1, y1, x2, y2, x3, y3);
        int s2 = side(x1, y1, x2, y2, x4, y4);
        int s3 = side(x3, y3, x4, y4, x1, y1);
        int s4 = side(x3, y3, x4, y4, x2, y2);
        if (s1 == 0 && s2 == 0 && s3 == 0 && s4 == 0) {
            // Collinear: they share a point if an end of one lies inside the other.
            int px;
            int py;
            if (inside(x1, y1, x3, y3, x4, y4)) {
                px = x1;
                py = y1;
            } else if (inside(x2, y2, x3, y3, x4, y4)) {
                px = x2;
                py = y2;
            } else if (inside(x3, y3, x1, y1, x2, y2)) {
                px = x3;
                py = y3;
            } else {
                return false;
            }
            if (out != null) {
                out[0] = px;
                out[1] = py;
            }
            return true;
        }
        // Both ends strictly on one side means no contact. A 0 (an end touching the line) still
        // counts as overlap.
        if (s1 * s2 > 0 || s3 * s4 > 0) {
            return false;
        }
        if (out != null) {
            long den = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
            long num = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
            // t is the fraction along the first segment where the lines meet. The point is
            // truncated toward zero.
            double t = (double) num / den;
            out[0] = x1 + (int) ((x2 - x1) * t);
            out[1] = y1 + (int) ((y2 - y1) * t);
        }
        return true;
    }

    /** Sign of the cross product (b - a) x (p - a): which side of line a-b point p is on. */
    private static int side(int ax, int ay, int bx, int by, int px, int py) {
        long c = (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
        return c > 0 ? 1 : (c < 0 ? -1 : 0);
    }

    /** Whether p lies in the bounding box of a-b (for a point already on the line a-b). */
    private static boolean inside(int px, int py, int ax, int ay, int bx, int by) {
        return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
    }
}
