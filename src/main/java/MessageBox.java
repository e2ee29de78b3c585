import javax.microedition.lcdui.Graphics;

/**
 * The yes/no prompt over the whole view, and the text queued for a while over the play.
 */
public final class MessageBox extends Layer {
    private static final int EDGE = 5;
    private int textId;
    private int answer;
    private int queuedId;
    private long queuedTime;
    private long shownUntil;

    /**
     * Shows the text until a key answers, blocking the game thread: 15 yes (continue, retry),
     * 16 no (quit).
     */
    public int prompt(int textId) throws Exception {
        // The answer is cleared and the box made active before it is pushed, so the first paint
        // and key see this prompt.
        this.textId = textId;
        answer = 0;
        active = true;
        GameCanvas.pushLayer(this);
        GameCanvas.flushRepaint();
        synchronized (this) {
            // Waits in a loop so a wakeup without an answer waits again; wait lets press take the
            // lock.
            while (answer == 0) {
                wait();
            }
        }
        active = false;
        GameCanvas.popLayer();
        return answer;
    }

    public void queue(int seconds, int textId) {
        queuedId = textId;
        // In long, so a large count of seconds does not overflow int.
        queuedTime = seconds * 1000L;
        // Zero leaves the start of the countdown to drawText.
        shownUntil = 0;
    }

    /** GameScene calls it every play frame, anchored LEFT|BOTTOM. */
    public void drawText(Graphics g, int x, int top, int bottom, int anchor, int colour) {
        long now = System.currentTimeMillis();
        // The time runs from the first frame that shows the text: prompts and loading come between.
        if (shownUntil == 0) {
            shownUntil = now + queuedTime;
        }
        if (now < shownUntil) {
            g.setColor(colour);
            // The clip keeps wrapped lines between top and bottom; the next call resets it to the
            // whole view.
            g.setClip(x, top, GameCanvas.viewWidth - x, bottom - top);
            Fonts.drawLines(g, x + EDGE, bottom, anchor, Fonts.wrap(Fonts.text(queuedId), GameCanvas.viewWidth - x - 2 * EDGE));
            g.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        }
    }

    /** The text in the middle, the yes label over the left soft key and the no label over the right. */
    public void render(Graphics g, boolean refresh) {
        int w = GameCanvas.viewWidth;
        int h = GameCanvas.viewHeight;
        g.setColor(0x203060);
        g.fillRect(0, 0, w, h);
        Fonts.drawMessage(g, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER, 0, textId);
        // Each label wraps to half the view, less an edge on either side, so the two never meet.
        Fonts.drawLines(g, EDGE, h - EDGE, Graphics.LEFT | Graphics.BOTTOM, Fonts.wrap(Fonts.text(15), w / 2 - 2 * EDGE));
        Fonts.drawLines(g, w - EDGE, h - EDGE, Graphics.RIGHT | Graphics.BOTTOM, Fonts.wrap(Fonts.text(16), w / 2 - 2 * EDGE));
    }

    /**
     * Answers on a press only: the releases of the pause and start keys reach this box too.
     * Yes: select, '5', left soft; no: right soft.
     */
    public void press(int key) {
        synchronized (this) {
            // Only the first press counts. Codes 5, 53 and 6 answer yes, 7 answers no; any other
            // key is ignored.
            if (answer == 0 && (key == 5 || key == 53 || key == 6 || key == 7)) {
                answer = key == 7 ? 16 : 15;
                notify();
            }
        }
    }

    public void release(int key) {
    }
}
