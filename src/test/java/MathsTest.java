/*
 * Checks that Maths.sqrt gives the floor of the root on exact squares, just below them, and at the
 * top of the int range.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathsTest {
    @Test
    public void sqrtIsExactOnSquaresAndRoundsDownBetween() {
        assertEquals(0, Maths.sqrt(0));
        assertEquals(1, Maths.sqrt(1));
        assertEquals(65536, Maths.sqrt(1L << 32));
        long big = Integer.MAX_VALUE;
        // big * big needs more bits than a double holds, so this result depends on the correction
        // loops and not on Math.sqrt alone.
        assertEquals(Integer.MAX_VALUE, Maths.sqrt(big * big));
        assertEquals(Integer.MAX_VALUE - 1, Maths.sqrt(big * big - 1));
        assertEquals(2, Maths.sqrt(8));
        assertEquals(9, Maths.sqrt(99));
        assertEquals(65535, Maths.sqrt((1L << 32) - 1));
    }
}
