import javax.microedition.lcdui.Graphics;

/**
 * One layer of GameCanvas's stack: the canvas paints active layers bottom to top and sends keys to
 * the top one.
 */
public abstract class Layer {
    public boolean active;

    /**
     * Called bottom to top, so this paints over the layers beneath.
     */
    public abstract void render(Graphics g, boolean refresh);

    public abstract void press(int key);

    public abstract void release(int key);
}
