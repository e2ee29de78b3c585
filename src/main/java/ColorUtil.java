import javax.microedition.lcdui.Graphics;

public final class ColorUtil {
    public static int channel(int base, int steps) {
        return base;
    }

    public static void fillInts(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    public static void logError(Object source, Exception e) {
        e.printStackTrace();
    }

    public static void fade(Graphics g, int x, int y, int w, int h, int spacing, int offset, int r, int gr, int b, boolean vertical) {
    }

    public static void fillGradient(Graphics g, int x, int y, int w, int h, int bands, int r1, int g1, int b1, int r2, int g2, int b2) {
    }
}
