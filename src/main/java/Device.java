import java.util.Random;

/**
 * The phone's clock, randomness and sound.
 */
public final class Device {
    private static final Random random = new Random();

    public static int range(int a, int b) {
        return 0;
    }

    public static void pause(long ms) {
    }

    public static void beginFrame() {
    }

    public static void endFrame() {
    }

    public static void reset() {
    }

    public static void play(int id, boolean loop) {
    }
}
