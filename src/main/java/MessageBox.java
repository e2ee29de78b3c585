import javax.microedition.lcdui.Graphics;

public final class MessageBox extends Layer {
    public int prompt(int textId) throws Exception {
        return 15;
    }

    public void queue(int seconds, int textId) {
    }

    public void drawText(Graphics g, int x, int top, int bottom, int anchor, int colour) {
    }

    public void render(Graphics g, boolean refresh) {
    }

    public void press(int key) {
    }

    public void release(int key) {
    }
}
