import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {
    public static int topMargin;
    public static int bottomMargin;

    public static void draw(Graphics g, int progress, int max, boolean clear) {
    }
}
