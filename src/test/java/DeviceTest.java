/*
 * Calls Device.range a thousand times with the bounds given both low-high and high-low; every
 * result must lie between 8 and 17 inclusive.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceTest {
    @Test
    public void rangeStaysInBoundsInEitherOrder() {
        for (int i = 0; i < 1000; i++) {
            int up = Device.range(8, 17);
            int down = Device.range(17, 8);
            assertTrue(up >= 8 && up <= 17 && down >= 8 && down <= 17);
        }
    }
}
