import javax.microedition.lcdui.Graphics;

public final class ColorUtil {
    /**
     * A colour channel moved by steps of 20 and kept in 0..255 (EffectScene darkens a falling line
     * with negative steps).
     */
    public static int channel(int base, int steps) {
        // For example, base 200 with steps 3 gives 260, which is clamped to 255. Steps -12 gives
        // -40, which is clamped to 0.
        int c = base + steps * 20;
        return c < 0 ? 0 : c > 255 ? 255 : c;
    }

    public static void fillInts(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * Prints where the error came from (an instance, or a class for static code) and its stack trace.
     */
    public static void logError(Object source, Exception e) {
        // Static code passes its Class, so the class itself is printed rather than
        // java.lang.Class.
        System.err.println((source instanceof Class ? source : source.getClass()) + ": " + e);
        e.printStackTrace();
    }

    /**
     * Dims the view with lines of one colour every spacing pixels from offset, across the rectangle
     * (or down it when vertical).
     */
    public static void fade(Graphics g, int x, int y, int w, int h, int spacing, int offset, int r, int gr, int b, boolean vertical) {
        g.setColor(r, gr, b);
        if (vertical) {
            for (int i = x + offset; i < x + w; i += spacing) {
                g.drawLine(i, y, i, y + h - 1);
            }
        } else {
            for (int i = y + offset; i < y + h; i += spacing) {
                g.drawLine(x, i, x + w - 1, i);
            }
        }
    }

    /**
     * Fills the rectangle with horizontal bands, the first in colour 1 and the last in colour 2.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int bands, int r1, int g1, int b1, int r2, int g2, int b2) {
        // Keeps a single band from dividing by zero; that band takes colour 1.
        int last = bands > 1 ? bands - 1 : 1;
        for (int i = 0; i < bands; i++) {
            // Edges come from h * i / bands, so the bands cover exactly h rows with no gap. For
            // example, h 10 in 3 bands gives heights 3, 3 and 4.
            int top = y + h * i / bands;
            g.setColor(r1 + (r2 - r1) * i / last, g1 + (g2 - g1) * i / last, b1 + (b2 - b1) * i / last);
            g.fillRect(x, top, w, y + h * (i + 1) / bands - top);
        }
    }
}
