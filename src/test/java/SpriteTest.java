/*
 * Tests sprite animation and visibility on single objects, with no running race. @BeforeClass
 * starts Phone once and builds one shared GameScene with a PlayerHero, a camera limit of 320 and a
 * 176 by 220 view, which every test relies on. Static camera state is shared too, so a test that
 * moves the camera sets it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    private static GameScene scene;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        scene = new GameScene();
        scene.player = new PlayerHero(scene);
        Constants.maxCameraY = 320;
        GameCanvas.viewWidth = 176;
        GameCanvas.viewHeight = 220;
    }

    @Test
    public void aRowThatEndsSetsFinishedStartsAgainAndEndsEffectMode1() throws Exception {
        EffectScene puff = new EffectScene();
        // A type 1 effect stays active through three prepare/update rounds; the fourth prepare
        // wraps to frame 0 and sets finished, and the update after that deactivates it.
        puff.configure(40, 40, 1, null);
        for (int i = 0; i < 3; i++) {
            puff.prepare();
            puff.update();
        }
        assertFalse(puff.finished);
        assertTrue(puff.active);
        puff.prepare();
        assertTrue(puff.finished);
        assertEquals(0, puff.frameIndex);
        puff.update();
        assertFalse(puff.active);
    }

    @Test
    public void valuesPastBaseFrameAndBelowZeroGiveTheirFrame() throws Exception {
        EffectScene fleeing = new EffectScene();
        fleeing.configure(0, 0, 5, null);
        fleeing.frameIndex = 4; // 22 + baseFrame
        assertEquals(22, fleeing.currentFrame());
        fleeing.frameIndex = 3;
        // Index 3 also maps to frame 22.
        assertEquals(22, fleeing.currentFrame());
        fleeing.configure(0, 0, 6, null);
        // A type 6 effect starts on frame 23.
        assertEquals(23, fleeing.currentFrame()); // -23
    }

    @Test
    public void robosLayersShowTheirMirroredFrames() throws Exception {
        RoboScene robo = new RoboScene(scene);
        // Restart sets up the layers before they are read through reflection.
        robo.restart();
        java.lang.reflect.Field layers = RoboScene.class.getDeclaredField("layers");
        layers.setAccessible(true);
        Sprite layer = ((Sprite[]) layers.get(robo))[0];
        layer.frameIndex = 4; // 8 + the layer's baseFrame
        assertEquals(8, layer.currentFrame());
        // The stored frame value at index 4 is at least the layer's baseFrame.
        assertTrue(layer.frameData[0][4] >= layer.baseFrame);
    }

    @Test
    public void anObjectOutsideTheViewIsNotVisible() throws Exception {
        SceneryObject spinner = new SceneryObject(scene);
        spinner.configure(100, 100, 1, 3);
        assertTrue(spinner.isVisible());
        // At a camera x of 400, the object at x 100 lies left of the 176 px view; the reset keeps
        // the shared camera at 0 for other tests.
        GameScene.cameraX = 400;
        assertFalse(spinner.isVisible());
        GameScene.cameraX = 0;
    }

    @Test
    public void aTrapInState3DeactivatesWhenItsAnimationEnds() throws Exception {
        SceneryObject trap = new SceneryObject(scene);
        trap.configure(100, 100, 1, 7);
        trap.setState(3);
        // A trap in state 3 stays active through five update/prepare rounds and deactivates on the
        // sixth update.
        for (int i = 0; i < 5; i++) {
            trap.update();
            assertTrue(trap.active);
            trap.prepare();
        }
        trap.update();
        assertFalse(trap.active);
    }
}
