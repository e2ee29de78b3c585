/*
 * Wraps text 20, plus one word wider than the limit, to 60 pixels: each line must fit the default
 * font and the lines must keep every character in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class FontsTest {
    @Test
    public void wrappedLinesFitTheWidthAndKeepEveryWord() throws Exception {
        Phone.start();
        // This word cannot fit in 60 pixels whole, so wrap has to split it across lines.
        String text = Fonts.text(20) + " Unbreakablewordwiderthanthewidth";
        String[] lines = Fonts.wrap(text, 60);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Font.getDefaultFont().stringWidth(lines[i]) <= 60);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 3);
        // Spaces are removed from both sides, so wrap may drop the spaces it breaks at while every
        // other character is still checked.
        assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
    }
}
