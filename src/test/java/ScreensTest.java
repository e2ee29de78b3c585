/*
 * Checks the screens around a race: the pause dialog's yes and no answers, how held keys are
 * counted in GameState.triggers, drawing on a turned screen, and a quick race set up from JAD
 * properties. Each test starts its own race through Phone, and @After quits it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class ScreensTest {
    @After
    public void quit() throws Exception {
        Phone.quit();
    }

    @Test
    public void pausingAndAnsweringNoEndsTheRun() throws Exception {
        Phone.race();
        // Key -6 pauses: the HUD dialog comes up and gameState becomes 3.
        Phone.key(-6);
        assertTrue(Phone.await(() -> GameState.hud.active && GameScene.gameState == 3));
        Phone.key(-7);
        // Answering no with -7 ends the run, which shows as tile types and the sprite frame cache
        // both being cleared.
        assertTrue(Phone.await(() -> GameScene.tileTypes == null && Sprite.frameCache == null));
    }

    @Test
    public void pausingAndAnsweringYesResumesPlay() throws Exception {
        GameScene scene = Phone.race();
        Phone.key(-6);
        assertTrue(Phone.await(() -> GameState.hud.active));
        int x = scene.player.x;
        // Waiting 300 ms with no change in x shows the pause really stops play.
        Thread.sleep(300);
        assertEquals(x, scene.player.x);
        Phone.key(-5);
        assertTrue(Phone.await(() -> GameScene.gameState == 1 && scene.player.x > x + 20));
    }

    @Test
    public void aHeldKeyCountsItsFramesAndIsFreedAfterItsRelease() throws Exception {
        Phone.race();
        // Pressed without a release, so the select key stays held and its counter goes on rising.
        Phone.canvas().keyPressed(-5);
        assertTrue(Phone.await(() -> held() >= 3));
        int counted = held();
        assertTrue(Phone.await(() -> held() > counted));
        Phone.canvas().keyReleased(-5);
        // After the release, no slot holds code 5 marked -1002 any more, and slot 0's second entry
        // turns to -1001.
        assertTrue(Phone.await(() -> held() < 0 && GameState.triggers[0][1] == -1001));
    }

    @Test
    public void aSecondKeyLeavesTheHeldKeyInItsSlot() throws Exception {
        Phone.race();
        Phone.canvas().keyPressed(-5);
        // The select key lands in slot 0 as code 5 and is counted as held.
        assertTrue(Phone.await(() -> GameState.triggers[0][0] == 5 && held() >= 0));
        Phone.canvas().keyPressed(50);
        int twos = 0;
        for (int i = 0; i < GameState.triggers.length; i++) {
            // Counts the slots that hold key 50 marked as held (-1002); exactly one must exist,
            // and the select key keeps its own slot.
            twos += GameState.triggers[i][0] == 50 && GameState.triggers[i][1] == -1002 ? 1 : 0;
        }
        assertTrue(held() >= 0);
        assertEquals(1, twos);
        Phone.canvas().keyReleased(50);
        Phone.canvas().keyReleased(-5);
    }

    /** The counter of the held select key, or -1. */
    private static int held() {
        // Scans every slot for code 5 with the held marker -1002 and returns that slot's third
        // entry.
        for (int i = 0; i < GameState.triggers.length; i++) {
            if (GameState.triggers[i][0] == 5 && GameState.triggers[i][1] == -1002) {
                return GameState.triggers[i][2];
            }
        }
        return -1;
    }

    @Test
    public void theTurnedScreenDrawsTheGameTurned() throws Exception {
        // With the screen turned, the view's width and height are the screen's height and width.
        Phone.race("Rotated-Screen: true");
        assertEquals(GameCanvas.screenHeight, GameCanvas.viewWidth);
        assertEquals(GameCanvas.screenWidth, GameCanvas.viewHeight);
        Image shot = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Phone.canvas().paint(shot.getGraphics());
        // The HUD's line, 6 px from the top of the view, stands 6 px from the screen's right edge.
        int[] pixel = new int[1];
        // The column screenWidth - 7 is the one 6 px in from the right edge; the mask drops the
        // alpha byte before comparing with magenta.
        shot.getRGB(pixel, 0, 1, GameCanvas.screenWidth - 7, GameCanvas.screenHeight / 2, 1, 1);
        assertEquals(0xFF00FF, pixel[0] & 0xFFFFFF);

        // Once the buffer no longer fits the screen, the game draws straight to it and no stale
        // buffer is laid over the frame: the HUD's line stands 6 px from the screen's top.
        Field offWidth = GameCanvas.class.getDeclaredField("offWidth");
        offWidth.setAccessible(true);
        // Widening the private buffer width to the full screen width makes the buffer stop fitting
        // the turned screen.
        offWidth.setInt(null, GameCanvas.screenWidth);
        Phone.canvas().paint(shot.getGraphics());
        shot.getRGB(pixel, 0, 1, GameCanvas.screenWidth - 10, 6, 1, 1);
        assertEquals(0xFF00FF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aQuickRaceTakesItsSidesFromTheJad() throws Exception {
        GameScene scene = Phone.race("Quick-Race: true", "Own-Side: 2", "Other-Side: 4");
        // The JAD's quick race gives mode 8, stage mode 0 and a rival aggression of 70.
        assertEquals(8, GameState.mode);
        assertEquals(0, GameScene.stageMode);
        assertEquals(70, scene.rival.aggression);
    }
}
