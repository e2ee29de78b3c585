import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {
    // The queued text stays below the HUD's bar (drawn at y 6) and just above the view's bottom.
    public static int topMargin = Font.getDefaultFont().getHeight() + 6;
    public static int bottomMargin = Font.getDefaultFont().getHeight() / 2;

    /** A bar across the middle of the view, filled progress/max. */
    public static void draw(Graphics g, int progress, int max, boolean clear) {
        // Two thirds of the view wide, centred on both axes.
        int w = GameCanvas.viewWidth * 2 / 3;
        int x = GameCanvas.centerX - w / 2;
        int y = GameCanvas.centerY - 4;
        if (clear) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, 8);
        // Before a level starts loading there is nothing to measure yet.
        if (max > 0) {
            // Multiplying before dividing keeps the fill exact: w 160, progress 1, max 2 fill 78
            // of the 157 pixels inside the outline.
            g.fillRect(x + 2, y + 2, (w - 3) * progress / max, 5);
        }
    }
}
