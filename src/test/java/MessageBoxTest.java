import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MessageBoxTest {
    /**
     * Written by the asker thread; join makes it visible here.
     */
    private int answer;

    @Test
    public void aKeyPressAnswersAndPopsTheBox() throws Exception {
        Phone.start();
        // The game blocks in prompt 19; a second box goes on top of it.
        // The display shows the canvas a moment after the game starts.
        assertTrue(Phone.await(() -> GameState.hud.active && Phone.canvas() != null));
        MessageBox box = new MessageBox();
        // prompt blocks until answered, so it runs on a thread of its own.
        Thread asker = new Thread(() -> {
            try {
                answer = box.prompt(21);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        asker.start();
        assertTrue(Phone.await(() -> box.active));
        // The pause key's release reaches the box and must not answer.
        Phone.canvas().keyReleased(-6);
        Thread.sleep(200);
        assertTrue(asker.isAlive());
        // Arrives as the right soft key, so the answer is 16, no.
        Phone.key(-7);
        asker.join(5000);
        assertEquals(16, answer);
        assertFalse(box.active);
        // Popped: select now reaches the game's box, which answers 19 and shows 20.
        int[] shown = shot();
        Phone.key(-5);
        assertTrue(Phone.await(() -> GameState.hud.active && !Arrays.equals(shown, shot())));
    }

    private static int[] shot() {
        Image image = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
        // The box is painted off screen, so pixels can be compared.
        GameState.hud.render(image.getGraphics(), true);
        int[] pixels = new int[GameCanvas.viewWidth * GameCanvas.viewHeight];
        image.getRGB(pixels, 0, GameCanvas.viewWidth, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        return pixels;
    }
}
