import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackTest {
    /**
     * One pixel in the 16-bit fixed point the collider works in.
     */
    private static final int PX = 65536;

    private static int[] trace(int x0, int y0, int x1, int y1, int mode) {
        int[] hit = Track.collider.trace(x0 * PX, y0 * PX, x1 * PX, y1 * PX, mode, false);
        // Only the hit's x and y are compared, and a miss stays null.
        return hit == null ? null : new int[]{hit[0], hit[1]};
    }

    @Test
    public void findsFlatGroundAndSlopesAtTheCrossingAndMissesElsewhere() {
        // A 25-degree rise (13) at column 3 rises from y 32 to y 24 on ground whose top is y 32.
        Constants.load("\n...(_)\n######\n");
        assertArrayEquals(new int[]{8 * PX, 32 * PX}, trace(8, 28, 8, 36, 2));
        // At x 52, 4 px into the rise, y is 32 - 8 * 4 / 16 = 30.
        assertArrayEquals(new int[]{52 * PX, 30 * PX}, trace(52, 20, 52, 40, 2));
        // the probe one pixel above flat ground meets the rise ahead
        assertArrayEquals(new int[]{50 * PX, 31 * PX}, trace(40, 31, 56, 31, 0));
        assertNull(trace(8, 0, 8, 20, 2));
        // ground covered by the slope is not a surface; a segment leaving a surface does not hit it
        assertNull(trace(52, 31, 52, 40, 2));
        assertNull(trace(8, 32, 20, 32, 0));
        assertNull(trace(8, 32, 8, 20, 2));
        // the short probe across the surface finds it from below only in mode 0
        assertArrayEquals(new int[]{8 * PX, 32 * PX}, trace(8, 33, 8, 31, 0));
        assertNull(trace(8, 33, 8, 31, 2));
    }

    @Test
    public void aWallFaceIsFoundOnlyByModeThreeFromTheLeft() {
        Constants.load("\n..|\n###\n");
        // The wall's cell is column 2, so its left face is at x 32.
        assertArrayEquals(new int[]{32 * PX, 24 * PX}, trace(20, 24, 40, 24, 3));
        assertNull(trace(20, 24, 40, 24, 0));
        assertNull(trace(20, 24, 40, 24, 2));
        assertNull(trace(40, 24, 20, 24, 3));
        assertNull(trace(8, 28, 8, 36, 3));
        // its top is ground, and belongs to the empty cell above
        assertArrayEquals(new int[]{36 * PX, 16 * PX}, trace(36, 10, 36, 20, 2));
        assertEquals(2, Constants.locate(36 * PX, 16 * PX));
        assertEquals(16 * PX, Constants.trackAt(2)[Constants.TRACK_Y2]);
        assertEquals(270, Constants.trackAt(5)[Constants.SEGMENT_ANGLE]);
    }

    @Test
    public void aRacerOnASurfaceOrOnePixelAboveLocatesToThatSurface() {
        Constants.load("\n.../\n####\n");
        int wt = Constants.worldTiles;
        assertEquals(2 * wt, Constants.locate(8 * PX, 32 * PX));
        // One pixel above the ground still locates to the same surface.
        assertEquals(2 * wt, Constants.locate(8 * PX, 31 * PX));
        assertEquals(1, Constants.tileAt(8 * PX, 31 * PX));
        // the 45-degree rise at column 3 passes through (60, 20)
        assertEquals(15, Constants.tileAt(60 * PX, 20 * PX));
        assertEquals(15, Constants.tileAt(60 * PX, 19 * PX));
        assertEquals(0, Constants.tileAt(8 * PX, 20 * PX));
        assertEquals(45, Constants.trackAt(Constants.locate(60 * PX, 19 * PX))[Constants.SEGMENT_ANGLE]);
    }

    @Test
    public void aCeilingIsHitFromBelowAndBouncesTheRacer() {
        // The ceiling in row 0 has its underside at y 16, above ground in row 2.
        Constants.load("^\n\n#\n");
        assertArrayEquals(new int[]{8 * PX, 16 * PX}, trace(8, 20, 8, 10, 2));
        assertNull(trace(8, 4, 8, 20, 2));
        assertEquals(0, Constants.locate(8 * PX, 16 * PX));
        assertEquals(true, Constants.isLanding(0) && Constants.isUp(0));
    }
}
