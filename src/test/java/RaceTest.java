import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    private GameScene scene;
    private int ground;

    @Before
    public void race() throws Exception {
        scene = Phone.race();
        ground = scene.hud.lineY - Constants.blockHeight;
    }

    @After
    public void quit() throws Exception {
        Phone.quit();
    }

    /** Puts a racer on the ground at x while the race is paused. */
    private void place(Hero hero, int x) {
        hero.posX = x << 16;
        hero.posY = ground << 16;
    }

    @Test
    public void aReleasedKeyMakesThePlayerJump() throws Exception {
        Phone.await(() -> scene.player.wasOnGround);
        Phone.key(-5);
        assertTrue(Phone.await(() -> scene.player.state == 15 && scene.player.y < ground - 12));
    }

    @Test
    public void aJumpThatEndsWithinAPixelAboveFlatGroundLandsAndRunsOn() throws Exception {
        int x = scene.player.x;
        Phone.whilePaused(() -> {
            // The jump's last frame: falling, less than a pixel above the ground.
            scene.player.setState(15);
            scene.player.lifted = false;
            scene.player.inputY = 0;
            scene.player.wasOnGround = false;
            scene.player.posY = (ground << 16) - 32768;
            scene.player.velY = 65536;
            return null;
        });
        assertTrue(Phone.await(() -> scene.player.state == 0 && scene.player.x > x + 40));
    }

    @Test
    public void aPlayerJustUpFromAWallThatIsThrownBackLandsAndRunsOn() throws Exception {
        int x = scene.player.x;
        Phone.whilePaused(() -> {
            scene.player.setState(31);
            scene.player.setState(0);
            scene.player.setState(27);
            return null;
        });
        // Still shrugging hits off: it lands running, not knocked down.
        assertTrue(Phone.await(() -> {
            assertNotEquals(21, scene.player.state);
            return scene.player.state == 0 && scene.player.x > x + 40;
        }));
    }

    @Test
    public void aTrapTripsThePlayerUnlessPickup2ProtectsIt() throws Exception {
        Phone.whilePaused(() -> {
            scene.spawnEffect(scene.player.x + 40, ground, 7);
            return null;
        });
        assertTrue(Phone.await(() -> scene.player.state == 23));

        int pickup = 0;
        while (GameScene.blockTypes[pickup] != 2) {
            pickup++;
        }
        int x = GameScene.blockCols[pickup] * Constants.blockWidth;
        Phone.whilePaused(() -> {
            place(scene.player, x - 60);
            scene.spawnEffect(x + 60, ground, 7);
            return null;
        });
        assertTrue(Phone.await(() -> scene.player.dazed));
        assertTrue(Phone.await(() -> {
            assertNotEquals(23, scene.player.state);
            return scene.player.x > x + 80;
        }));
    }

    @Test
    public void aPlayerWhoFallsBehindRoboIsCaughtAndTheCountdownFollows() throws Exception {
        Phone.whilePaused(() -> scene.player.topSpeed = 0);
        assertTrue(Phone.await(() -> scene.player.state == 22));
        assertTrue(Phone.await(() -> GameScene.gameState == 2));
        assertTrue(Phone.await(() -> GameState.hud.active));
    }

    @Test
    public void thePlayerCrossingTheGoalFirstSavesTheNextStage() throws Exception {
        Phone.whilePaused(() -> {
            place(scene.player, GameScene.goalX - 60);
            return null;
        });
        assertTrue(Phone.await(() -> "1".equals(new String(RecordStorage.readRecord(0)))));
        assertEquals(1, GameState.stageIndex);
    }

    @Test
    public void theRivalCrossingTheGoalFirstStartsTheCountdown() throws Exception {
        Phone.whilePaused(() -> {
            place(scene.rival, GameScene.goalX - 40);
            return null;
        });
        assertTrue(Phone.await(() -> GameScene.gameState == 2));
        assertEquals(3, SceneryObject.childState);
    }
}
