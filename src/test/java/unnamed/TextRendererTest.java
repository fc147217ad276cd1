/*
 * Tests TextRenderer's wrapping, its drawing of a line after an icon, and its readers of the
 * '&'-ended records in .utf files. records() builds such a stream from a Java string, so
 * readTextBlock and readStringArray can be fed exact layouts. Emulator.device() runs once before
 * the tests, ahead of any Image use.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest {
    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    /** The records as the .utf files hold them: UTF-16BE chars, each record ended by '&'. */
    static DataInputStream records(String text) {
        // Each char is split high byte first: 'a', 0x0061, becomes 0x00 then 0x61, the order
        // DataInputStream.readChar reads back.
        byte[] bytes = new byte[text.length() * 2];
        for (int i = 0; i < text.length(); i++) {
            bytes[2 * i] = (byte) (text.charAt(i) >> 8);
            bytes[2 * i + 1] = (byte) text.charAt(i);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void wrapsAtSpacesWithinTheWidth() {
        TextRenderer renderer = new TextRenderer();
        // The width fits "one two" exactly, so "three" has to go to a second line.
        int width = renderer.measureWidth("one two");
        String[] lines = renderer.wrapText("one two three", width);
        assertArrayEquals(new String[] {"one two", "three"}, lines);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(renderer.measureWidth(lines[i]) <= width);
        }
    }

    @Test
    public void breaksAtNewlinesAndInsideWordsLongerThanTheWidth() {
        TextRenderer renderer = new TextRenderer();
        assertArrayEquals(new String[] {"ab", "cd"}, renderer.wrapText("ab\ncd", 1000));
        // A word wider than the width is split across lines. Joining up to three lines gives back
        // the whole word, whatever split point the font yields.
        String[] lines = renderer.wrapText("abcdefgh", renderer.measureWidth("abc"));
        assertEquals("abcdefgh", lines[0] + lines[1] + (lines.length > 2 ? lines[2] : ""));
        assertTrue(lines.length > 1);
    }

    @Test
    public void aLineAfterAnIconIsDrawnInTheCallersClip() {
        TextRenderer renderer = new TextRenderer();
        // The backtick line draws the 80-wide icon. The loop counts pixels at x 11 or more with
        // low red and high green, to show the following WWWW line was drawn within the clip.
        renderer.iconImage = Image.createImage(80, 9);
        Image image = Image.createImage(100, 40);
        TextRenderer.setGraphics(image.getGraphics());
        renderer.drawLinesScrolled(new String[] {"`", "WWWW"}, 0, 0, 40, 0, 0, false);
        int[] rgb = new int[100 * 40];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 40);
        int green = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (i % 100 >= 11 && (rgb[i] >> 16 & 0xff) < 128 && (rgb[i] >> 8 & 0xff) > 128) {
                green++;
            }
        }
        assertTrue(green > 0);
    }

    @Test
    public void readTextBlockSkipsToTheBlockAndJoinsItsLines() {
        // A record ends with '&' and a block ends at an empty record. Block 0 is a and b and block
        // 1 is c and d, each line followed by a newline. Index 5, past the last block, gives an
        // empty string.
        String file = "a&b&&c&d&&e&&";
        assertEquals("a\nb\n", TextRenderer.readTextBlock(records(file), 0));
        assertEquals("c\nd\n", TextRenderer.readTextBlock(records(file), 1));
        assertEquals("", TextRenderer.readTextBlock(records(file), 5));
    }

    @Test
    public void readStringArraySkipsEntriesEndedByTwoEmptyRecords() {
        // An entry ends at two empty records in a row. Entry 0 is p1 and p2, entry 1 is q1, and
        // index 2, past them, gives an empty array.
        String file = "p1&p2&&&q1&&&";
        assertArrayEquals(new String[] {"p1", "p2"}, TextRenderer.readStringArray(records(file), 0));
        assertArrayEquals(new String[] {"q1"}, TextRenderer.readStringArray(records(file), 1));
        assertEquals(0, TextRenderer.readStringArray(records(file), 2).length);
    }
}
