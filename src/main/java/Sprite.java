import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything drawn from a frame atlas. frameData holds rows of frame values: a value v
 * below baseFrame is atlas frame v, v at or past baseFrame is frame v - baseFrame mirrored, and a
 * negative v is frame -v mirrored.
 */
public class Sprite {
    /** Atlases by resource name, shared by every sprite that loads the same name. */
    public static Hashtable frameCache;
    /** Atlas images by resource name, kept once read. */
    public static Hashtable imageCache;

    public boolean active;
    public int x, y;
    public int velX, velY;
    public int state;
    public int subType;
    public int mode;
    public int offset;
    public int contacts;
    public int frameWidth, frameHeight;
    public GameScene scene;
    public InterfaceData atlas;
    public InterfaceData mask;
    public byte baseFrame;
    public int drawMode;
    public byte[][] frameData;
    public int sequence;
    public int frameIndex;
    public boolean finished;

    /**
     * The first call for a name reads the header; later calls return the same object.
     */
    public static InterfaceData loadAtlas(String name, short[] palette) throws Exception {
        if (frameCache == null) {
            frameCache = new Hashtable();
        }
        InterfaceData data = (InterfaceData) frameCache.get(name);
        if (data == null) {
            data = new InterfaceData(name);
            frameCache.put(name, data);
        }
        return data;
    }

    public static void flushCache() {
        // Later loads reread header and image; atlases already held keep the image they have.
        frameCache = null;
        imageCache = null;
    }

    /** Starts a row from its first entry; a row the sprite lacks gives its last row. */
    public void setFrame(int row) {
        // A row past the end clamps to the last row.
        sequence = row < frameData.length ? row : frameData.length - 1;
        frameIndex = 0;
        finished = false;
    }

    /** Moves one entry on; at the end of the row sets finished and starts the row again. */
    public void prepare() {
        // finished stays set until setFrame starts a row.
        if (++frameIndex >= frameData[sequence].length) {
            frameIndex = 0;
            finished = true;
        }
    }

    private int frameValue() {
        // The modulo keeps the index inside the row.
        return frameData[sequence][frameIndex % frameData[sequence].length];
    }

    public int currentFrame() {
        int v = frameValue();
        if (v < 0) {
            // -3 draws frame 3 mirrored.
            return -v;
        }
        // With baseFrame 10, value 12 draws frame 2 mirrored; with baseFrame 0 every value from 0
        // up is mirrored.
        return v >= baseFrame ? v - baseFrame : v;
    }

    public void paint(Graphics g) throws Exception {
        draw(g, x, y);
    }

    /** Draws the current frame at world x, y less the camera, anchored by drawMode. */
    public void draw(Graphics g, int x, int y) {
        draw(g, atlas, x, y);
    }

    protected final void draw(Graphics g, InterfaceData art, int x, int y) {
        int v = frameValue();
        // The mirror follows the same rule as currentFrame, read from the raw value.
        art.drawIcon(g, currentFrame(), x - GameScene.cameraX, y - GameScene.cameraY, drawMode,
                v < 0 || v >= baseFrame ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0);
    }

    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** True while the frame's box, placed by drawMode, lies in the view. */
    public boolean isVisible() {
        int left = x - GameScene.cameraX;
        int top = y - GameScene.cameraY;
        // HCENTER is tested before RIGHT, and LEFT needs no shift: HCENTER with width 20 moves the
        // box 10 left.
        if ((drawMode & Graphics.HCENTER) != 0) {
            left -= frameWidth / 2;
        } else if ((drawMode & Graphics.RIGHT) != 0) {
            left -= frameWidth;
        }
        if ((drawMode & Graphics.VCENTER) != 0) {
            top -= frameHeight / 2;
        } else if ((drawMode & Graphics.BOTTOM) != 0) {
            top -= frameHeight;
        }
        // A box that is only partly in view counts as visible.
        return left + frameWidth > 0 && left < GameCanvas.viewWidth && top + frameHeight > 0 && top < GameCanvas.viewHeight;
    }

    public void onReset() {
        active = false;
        // The art and frames must be set again before the sprite is drawn.
        atlas = null;
        mask = null;
        frameData = null;
    }
}
