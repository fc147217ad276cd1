/*
 * Checks the title menu. Without a save, selection jumps over Continue and Load, and the help and
 * about screens scroll and close. The tips library pages through its entries, and the exit row
 * ends the MIDlet with the music stopped. Every move goes through Emulator.titleKey, and each
 * screen is read from Emulator.top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void withoutASaveContinueAndLoadAreSkippedAndNewGameEntersTheFirstTown() throws Exception {
        Board board = Emulator.title();
        Script title = Emulator.top();
        // RIGHT from 0 lands on 4, skipping the rows between, and LEFT from 0 wraps round to 7.
        Emulator.titleKey(Canvas.RIGHT);
        assertEquals(4, title.selection);
        Emulator.titleKey(Canvas.LEFT);
        assertEquals(0, title.selection);
        Emulator.titleKey(Canvas.LEFT);
        assertEquals(7, title.selection);
        Emulator.titleKey(Canvas.RIGHT);
        Emulator.newGame();
        assertEquals(0, board.checkpointId);
        assertEquals(4, board.playerUnits.size());
        assertEquals(0, board.player.type);
        assertEquals(1, board.currentMusic);
    }

    @Test
    public void helpAboutAndTheTipsLibraryScrollPageAndClose() throws Exception {
        Emulator.title();
        // Two RIGHT presses from 0 reach the row that opens scene 4, one more reaches the row for
        // scene 3, and the three LEFT presses later go back to row 0.
        Emulator.titleKey(Canvas.RIGHT);
        Emulator.titleKey(Canvas.RIGHT);
        Emulator.key(Canvas.FIRE);
        assertEquals(4, Emulator.scene());
        Script help = Emulator.top();
        Emulator.key(Canvas.DOWN);
        // DOWN scrolls the text so scrollOffset turns negative, and UP brings it back to 0.
        assertTrue(help.scrollOffset < 0);
        Emulator.key(Canvas.UP);
        assertEquals(0, help.scrollOffset);
        Emulator.keyCode(-7);
        assertEquals(0, Emulator.scene());
        Emulator.titleKey(Canvas.RIGHT);
        Emulator.key(Canvas.FIRE);
        assertEquals(3, Emulator.scene());
        Emulator.key(Canvas.DOWN);
        assertTrue(Emulator.top().scrollOffset < 0);
        Emulator.key(Canvas.FIRE);
        assertEquals(0, Emulator.scene());

        Emulator.titleKey(Canvas.LEFT);
        Emulator.titleKey(Canvas.LEFT);
        Emulator.titleKey(Canvas.LEFT);
        Emulator.newGame();
        Emulator.menuRow(7);
        Emulator.skipTip();
        assertEquals(22, Emulator.scene());
        Script tips = Emulator.top();
        Emulator.key(Canvas.LEFT);
        assertEquals(0, tips.selection);
        // LEFT at 0 stays at 0, and eighteen RIGHT presses stop at 17, the last index, whose text
        // starts with Tip 18.
        Emulator.keys(Canvas.RIGHT, 18);
        assertEquals(17, tips.selection);
        assertTrue(tips.lines[0].startsWith("Tip 18"));
        Emulator.keyCode(-7);
        assertEquals(5, Emulator.scene());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Board board = Emulator.title();
        Emulator.titleKey(Canvas.LEFT);
        Emulator.key(Canvas.FIRE);
        Emulator.ended();
        assertEquals(-1, board.currentMusic);
    }
}
