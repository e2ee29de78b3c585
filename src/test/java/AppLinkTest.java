/*
 * Starts the game twice on the test's own record store: the first launch must write stage "0" into
 * an empty store, and the second must resume at the stage saved between launches.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppLinkTest {
    @Test
    public void writesZeroIntoAnEmptyStoreAndResumesTheSavedStage() throws Exception {
        Phone.start();
        Phone.await(() -> RecordStorage.recordCount() == 1);
        assertEquals("0", new String(RecordStorage.readRecord(0)));
        assertEquals(0, GameState.stageIndex);

        // The only record is overwritten, so the relaunch must read stage 3 without adding a
        // record.
        RecordStorage.writeRecord(0, "3".getBytes());
        Phone.start();
        Phone.await(() -> GameState.stageIndex == 3);
        assertEquals(3, GameState.stageIndex);
        assertEquals(1, RecordStorage.recordCount());
    }
}
