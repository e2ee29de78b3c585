import javax.microedition.lcdui.Graphics;

public final class Fonts {
    public static String text(int id) {
        return "";
    }

    public static String[] wrap(String text, int width) {
        return new String[]{text};
    }

    public static void flush() {
    }

    public static void drawLines(Graphics g, int x, int y, int anchor, String[] lines) {
    }

    public static void drawMessage(Graphics g, int x, int y, int anchor, int colour, int textId) {
    }
}
