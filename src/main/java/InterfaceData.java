import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame atlas read from an .is resource: a byte with the frame count, a width and a height byte
 * for each frame, then a PNG image holding the frames side by side from the left.
 */
public final class InterfaceData {
    public int frameCount;
    private final String name;
    private final int[] left;
    private final int[] widths;
    private final int[] heights;
    private int dataStart;
    private Image image;

    public InterfaceData(String name) throws Exception {
        this.name = name;
        DataInputStream in = new DataInputStream(open());
        // An unsigned byte, so 0 to 255 frames; 0 leaves empty tables and a header of one byte.
        frameCount = in.readUnsignedByte();
        left = new int[frameCount];
        widths = new int[frameCount];
        heights = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            widths[f] = in.readUnsignedByte();
            heights[f] = in.readUnsignedByte();
            if (f > 0) {
                // Frames sit side by side, so widths 10, 12 and 8 give left edges 0, 10 and 22.
                left[f] = left[f - 1] + widths[f - 1];
            }
        }
        in.close();
        // The header's length, where the PNG begins: 3 frames give 1 + 6 = 7 bytes.
        dataStart = 1 + 2 * frameCount;
    }

    private InputStream open() throws Exception {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            throw new Exception("missing resource " + name);
        }
        return in;
    }

    /** Reads the atlas image, once for every atlas of that name. */
    public void load() throws Exception {
        // Made on first use, and again after Sprite.flushCache drops it.
        if (Sprite.imageCache == null) {
            Sprite.imageCache = new java.util.Hashtable();
        }
        image = (Image) Sprite.imageCache.get(name);
        if (image == null) {
            InputStream in = open();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            // The whole resource is read, then decoded from just past the header.
            image = Image.createImage(data, dataStart, data.length - dataStart);
            Sprite.imageCache.put(name, image);
        }
    }

    public int frameWidth(int f) {
        return widths[f];
    }

    public int frameHeight(int f) {
        return heights[f];
    }

    /** Draws frame f at x, y; anchor carries MIDP anchor bits under 0xFF000000. */
    public void drawIcon(Graphics g, int frame, int x, int y, int anchor, int transform) {
        // A frame drawn before load reads the image here; if that fails the error is logged and
        // nothing is drawn.
        if (image == null) {
            try {
                load();
            } catch (Exception e) {
                ColorUtil.logError(this, e);
                return;
            }
        }
        // Only the low byte reaches drawRegion, as its anchor.
        g.drawRegion(image, left[frame], 0, widths[frame], heights[frame], transform, x, y, anchor & 0xFF);
    }
}
