import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's texts (texts.txt) and the one font every screen draws them with.
 */
public final class Fonts {
    private static final Font font = Font.getDefaultFont();
    private static Hashtable texts;
    // Wrapped lines by width and text; flush() drops them when the view turns.
    private static final Hashtable lines = new Hashtable();

    /** Reads texts.txt once: UTF-8, one "id<TAB>text" a line; lines without a tab are comments. */
    public static String text(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStreamReader in = new InputStreamReader(Fonts.class.getResourceAsStream("/texts.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                // c starts at 0 only to enter the loop. Reaching -1 still stores a last line that
                // has no newline.
                for (int c = 0; c != -1; ) {
                    c = in.read();
                    if (c == '\n' || c == -1) {
                        String s = line.toString();
                        int tab = s.indexOf('\t');
                        // tab > 0 also skips lines that start with a tab, since they have an empty
                        // id.
                        if (tab > 0) {
                            texts.put(s.substring(0, tab), s.substring(tab + 1));
                        }
                        line.setLength(0);
                    } else if (c != '\r') {
                        // Carriage returns are dropped, so files with CRLF endings give the same
                        // texts.
                        line.append((char) c);
                    }
                }
                in.close();
            } catch (Exception e) {
                ColorUtil.logError(Fonts.class, e);
            }
        }
        // An id with no line in the file gives null.
        return (String) texts.get(Integer.toString(id));
    }

    /** Breaks the text at spaces into lines no wider than width; a longer word is cut. */
    public static String[] wrap(String text, int width) {
        String key = width + "\t" + text;
        String[] result = (String[]) lines.get(key);
        if (result == null) {
            Vector found = new Vector();
            int len = text.length();
            for (int start = 0; start < len; ) {
                // Every line takes at least one char, even when that char alone is wider than
                // width, so the loop always advances.
                int fit = start + 1;
                int cut = 0;
                for (int i = start + 1; i <= len && font.substringWidth(text, start, i - start) <= width; i++) {
                    fit = i;
                    // cut marks the last space, or the text's end, that still fits.
                    if (i == len || text.charAt(i) == ' ') {
                        cut = i;
                    }
                }
                if (cut == 0) {
                    cut = fit;
                }
                found.addElement(text.substring(start, cut));
                // Spaces after a cut are skipped, so no line starts with one.
                for (start = cut; start < len && text.charAt(start) == ' '; start++) {
                }
            }
            result = new String[found.size()];
            found.copyInto(result);
            lines.put(key, result);
        }
        return result;
    }

    public static void flush() {
        lines.clear();
    }

    /**
     * Draws the lines as one block anchored at x, y (low byte of anchor: MIDP bits, VCENTER centres
     * the block), each line aligned by the horizontal bits, in the current colour on a light panel:
     * callers draw dark text over views dimmed with dark lines.
     */
    public static void drawLines(Graphics g, int x, int y, int anchor, String[] lines) {
        // Bits above the low byte are ignored.
        int a = anchor & 0xFF;
        int h = font.getHeight();
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, font.stringWidth(lines[i]));
        }
        // With VCENTER, 3 lines of 12 px at y 100 start at 82.
        int top = (a & Graphics.BOTTOM) != 0 ? y - h * lines.length : (a & Graphics.VCENTER) != 0 ? y - h * lines.length / 2 : y;
        int left = (a & Graphics.RIGHT) != 0 ? x - w : (a & Graphics.HCENTER) != 0 ? x - w / 2 : x;
        int colour = g.getColor();
        g.setColor(0xF0F0E0);
        // The panel reaches 3 px beyond the widest line on each side and 2 px above and below.
        g.fillRect(left - 3, top - 2, w + 6, h * lines.length + 4);
        g.setColor(colour);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            // Every line is drawn at x with the horizontal bits, so lines align with each other
            // inside the panel.
            g.drawString(lines[i], x, top + i * h, (a & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
        }
    }

    /** Draws the text wrapped to the view less a margin of 5 pixels each side. */
    public static void drawMessage(Graphics g, int x, int y, int anchor, int colour, int textId) {
        g.setColor(colour);
        drawLines(g, x, y, anchor, wrap(text(textId), GameCanvas.viewWidth - 10));
    }
}
