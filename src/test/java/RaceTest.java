/*
 * Drives a live race through Phone and checks what play does after a setup: jumps and landings,
 * shots past the first ten slots, traps, being caught, and reaching the goal. The @Before hook
 * starts a fresh race for each test and the @After hook quits it, so no test sees another's race.
 * Racer fields are changed inside Phone.whilePaused, and Phone.await's result for a condition on
 * later play is then asserted. Positions use 16.16 fixed point, so a pixel is 65536 and x << 16
 * turns pixels into that unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    private GameScene scene;
    private int ground;

    @Before
    public void race() throws Exception {
        scene = Phone.race();
        // The y at which a racer stands on the ground, one block height above the level's line;
        // place and the landing test put racers here.
        ground = scene.level.lineY - Constants.blockHeight;
    }

    @After
    public void quit() throws Exception {
        Phone.quit();
    }

    /** Puts a racer on the ground at x while the race is paused. */
    private void place(Hero hero, int x) {
        // For example, x = 100 becomes 6553600, that is 100 whole pixels with no fraction.
        hero.posX = x << 16;
        hero.posY = ground << 16;
    }

    @Test
    public void aReleasedKeyMakesThePlayerJump() throws Exception {
        // Waits for the player to touch the ground first, so the key below starts a jump from the
        // ground.
        Phone.await(() -> scene.player.wasOnGround);
        Phone.key(-5);
        // State 15 is the jump state the next test also sets, and being more than 12 px above the
        // ground shows the racer is really airborne.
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
            // 32768 is half of 65536, so the player sits half a pixel above the ground, and a velY
            // of one whole pixel carries it past the ground on the next step.
            scene.player.posY = (ground << 16) - 32768;
            scene.player.velY = 65536;
            return null;
        });
        // State 0 together with a gain of more than 40 px shows the racer landed and kept running.
        assertTrue(Phone.await(() -> scene.player.state == 0 && scene.player.x > x + 40));
    }

    @Test
    public void aPlayerJustUpFromAWallThatIsThrownBackLandsAndRunsOn() throws Exception {
        int x = scene.player.x;
        Phone.whilePaused(() -> {
            scene.player.setState(31);
            scene.player.setState(0);
            // The states are set in this order so that 27 follows a rise from 31 through 0, as the
            // test name describes.
            scene.player.setState(27);
            return null;
        });
        // Still shrugging hits off: it lands running, not knocked down.
        assertTrue(Phone.await(() -> {
            // The assertion inside the condition fails the test whenever the state is 21 while
            // waiting, not only at the end.
            assertNotEquals(21, scene.player.state);
            return scene.player.state == 0 && scene.player.x > x + 40;
        }));
    }

    @Test
    public void projectilesPastTheTenSlotsAreDrawnAndFlyOnTheirOwnSpeed() throws Exception {
        // Key -6 pauses the race, as ScreensTest also checks, so the frames below are drawn from a
        // still scene.
        Phone.key(-6);
        assertTrue(Phone.await(() -> GameState.hud.active));
        Field field = GameScene.class.getDeclaredField("characters");
        field.setAccessible(true);
        // Spawns as many characters as the array has slots, so the rival's shot below needs room
        // past the array's starting length.
        for (int i = ((SceneryObject[]) field.get(scene)).length; i > 0; i--) {
            scene.spawnCharacter(scene.player.x, ground, 0, 0, 1, null);
        }
        Image before = frame();
        scene.spawnCharacter(scene.player.x + 60, ground - 30, 4, 0, 1, scene.rival);
        SceneryObject[] characters = (SceneryObject[]) field.get(scene);
        SceneryObject shot = characters[characters.length - 1];
        assertTrue(characters.length > 10 && shot.active);
        int[] was = new int[1], is = new int[1];
        // Screen coordinates of the pixel just above the shot, found by taking the camera off its
        // world position.
        int sx = shot.x - GameScene.cameraX, sy = shot.y - GameScene.cameraY - 1;
        before.getRGB(was, 0, 1, sx, sy, 1, 1);
        frame().getRGB(is, 0, 1, sx, sy, 1, 1);
        assertNotEquals(was[0], is[0]);
        int x = shot.x;
        // Key -5 answers the pause dialog with yes, so play resumes and the shot must move on its
        // own speed.
        Phone.key(-5);
        assertTrue(Phone.await(() -> shot.x > x));
        assertEquals(scene.rival, shot.owner);
    }

    /** The frame of the paused race, as play draws it. */
    private Image frame() {
        Image image = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
        // The scene is drawn as in play (gameState 1) and then set back to 3, the paused state the
        // pause dialog shows.
        GameScene.gameState = 1;
        scene.render(image.getGraphics(), true);
        GameScene.gameState = 3;
        return image;
    }

    @Test
    public void aTrapTripsThePlayerUnlessPickup2ProtectsIt() throws Exception {
        Phone.whilePaused(() -> {
            scene.spawnEffect(scene.player.x + 40, ground, 7);
            return null;
        });
        // State 23 is the tripped state; the second half checks that pickup 2 keeps the player out
        // of it.
        assertTrue(Phone.await(() -> scene.player.state == 23));

        int pickup = 0;
        // Finds the first block of type 2; with no such block the index runs past the array and
        // the test fails.
        while (GameScene.blockTypes[pickup] != 2) {
            pickup++;
        }
        int x = GameScene.blockCols[pickup] * Constants.blockWidth;
        Phone.whilePaused(() -> {
            // The player starts 60 px before the pickup and the trap lies 60 px past it, so the
            // pickup is reached first.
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
        // A top speed of 0 leaves the player unable to stay ahead.
        Phone.whilePaused(() -> scene.player.topSpeed = 0);
        assertTrue(Phone.await(() -> scene.player.state == 22));
        // State 22 is taken as caught; the countdown then shows as gameState 2, followed by the
        // HUD.
        assertTrue(Phone.await(() -> GameScene.gameState == 2));
        assertTrue(Phone.await(() -> GameState.hud.active));
    }

    @Test
    public void thePlayerCrossingTheGoalFirstSavesTheNextStage() throws Exception {
        Phone.whilePaused(() -> {
            place(scene.player, GameScene.goalX - 60);
            return null;
        });
        // Reaching the goal first saves "1" in record 0 and moves the stage index to 1.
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
        // After the rival wins, the countdown state 2 comes with SceneryObject.childState set to
        // 3.
        assertEquals(3, SceneryObject.childState);
    }
}
