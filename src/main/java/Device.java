import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The phone's clock, randomness and sound.
 */
public final class Device {
    private static final Random random = new Random();
    private static long frameStart;
    // What the last frame took; the pause after it waits only for the rest of the frame.
    private static long frameTime;
    private static Player music;

    /** A random int from a to b inclusive, in either order. */
    public static int range(int a, int b) {
        // range(5, 2) returns 2 to 5, since nextInt(4) gives 0 to 3.
        return Math.min(a, b) + random.nextInt(Math.abs(a - b) + 1);
    }

    public static void pause(long ms) {
        try {
            // At least 1 ms, so that the key and paint threads get in after a long frame.
            Thread.sleep(Math.max(1, ms - frameTime));
        } catch (InterruptedException e) {
            // An interrupted pause just ends early.
        }
        // A pause with no measured frame before it waits its full time.
        frameTime = 0;
    }

    public static void beginFrame() {
        frameStart = System.currentTimeMillis();
    }

    public static void endFrame() {
        // This time is taken off the next pause: a 30 ms frame followed by pause(50) sleeps 20 ms.
        frameTime = System.currentTimeMillis() - frameStart;
    }

    /** Stops the music: close() stops a playing player and frees it. */
    public static void reset() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    public static void play(int id, boolean loop) {
        // Only one player exists at a time; the last one is closed first.
        reset();
        try {
            InputStream in = Device.class.getResourceAsStream("/music" + id + ".wav");
            // The silent placeholder stands in for every track not written yet.
            if (in == null) {
                in = Device.class.getResourceAsStream("/music.wav");
            }
            music = Manager.createPlayer(in, "audio/x-wav");
            if (loop) {
                // A loop count of -1 repeats until the player is stopped.
                music.setLoopCount(-1);
            }
            music.start();
        } catch (Exception e) {
            // No sound device, or a player that fails: the race goes on in silence.
            ColorUtil.logError(Device.class, e);
        }
    }
}
