/*
 * Loads every stage through the Constants constructor, checking its line height, track width and
 * table states, and gathers the ids each stage uses; a second test feeds a tiny map and clears and
 * restores one tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    @Test
    public void everyStageLoadsAndFillsTheSceneTables() throws Exception {
        // Ids are stored with commas on both sides, so ",1," cannot match inside ",12,".
        String kinds = "", scenery = "", blocks = "", triggers = "";
        for (int s = 0; s < Constants.stageTable.length; s++) {
            GameState.stageIndex = s;
            Constants level = new Constants(null);
            assertEquals(13 * Constants.blockHeight, level.lineY);
            assertEquals(Constants.worldWidth << 16, Constants.TRACK_WIDTH);
            for (int i = 0; i < Constants.map.length; i++) {
                kinds += "," + Constants.map[i] + ",";
            }
            for (int i = 0; i < GameScene.tileTypes.length; i++) {
                assertEquals(2, GameScene.tileState[i]);
                scenery += "," + GameScene.tileTypes[i] + ",";
            }
            for (int i = 0; i < GameScene.blockTypes.length; i++) {
                assertEquals(2, GameScene.blockState[i]);
                blocks += "," + GameScene.blockTypes[i] + ",";
            }
            for (int i = 0; i < GameScene.triggerKind.length; i++) {
                assertEquals(2, GameScene.triggerState[i]);
                triggers += "," + GameScene.triggerKind[i] + ",";
            }
        }
        // These checks run after the loop, so each id needs to appear in some stage, not in every
        // stage.
        for (int k : new int[]{0, 1, 2, 3, 12, 13, 14, 15, 17, 18, 24, 28, 53, 54}) {
            assertTrue("tile " + k, kinds.contains("," + k + ","));
        }
        for (int t : new int[]{0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 22}) {
            assertTrue("scenery " + t, scenery.contains("," + t + ","));
        }
        for (int t = 0; t < 4; t++) {
            assertTrue("pickup " + t, blocks.contains("," + t + ","));
            // Pickups 0 to 3 must all appear; trigger kind 3 is exempt.
            assertTrue("trigger " + t, t == 3 || triggers.contains("," + t + ","));
        }
    }

    @Test
    public void aCrumblingTileGoesUnderARacerAndComesBack() {
        // GameScene passes the column's left edge and the racer's feet; the tile comes back as 53
        Constants.load("\n.%\n");
        // spawnEffect with 0 empties the tile, so tileAt reads 0 and a downward ground trace at x
        // 20 from y 10 to 20 finds nothing.
        Constants.spawnEffect(16 << 16, 16 << 16, 0);
        assertEquals(0, Constants.tileAt(16 << 16, 16 << 16));
        assertEquals(null, Track.collider.trace(20 << 16, 10 << 16, 20 << 16, 20 << 16, 2, false));
        // After spawnEffect with 53 and an updateTiles pass, the tile must read 53 again.
        Constants.spawnEffect(16 << 16, 16 << 16, 53);
        Constants.updateTiles();
        assertEquals(53, Constants.tileAt(20 << 16, 15 << 16));
    }
}
