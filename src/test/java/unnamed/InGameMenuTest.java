/*
 * Checks the in-game menu opened from the field. Each row pushes its own screen, the to-title row
 * asks first and then returns to the title with its music, and the quit row ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void opensFromTheFieldAndEachRowOpensItsScreen() throws Exception {
        Emulator.title();
        Emulator.newGame();
        // scenes holds the scene each menu row opens. Row 0 expects -1, the same value checked
        // once each row is closed again.
        int[] scenes = {-1, 11, 12, 13, 9, 10, 2, 22};
        for (int row = 0; row < scenes.length; row++) {
            Emulator.menuRow(row);
            Emulator.skipTip();
            assertEquals("row " + row, scenes[row], Emulator.scene());
            // Rows after the first leave a screen open. The right soft key closes it, the menu
            // reopens and the right soft key closes that too, so each pass starts from the field.
            if (row > 0) {
                Emulator.keyCode(-7);
                Emulator.inGameMenu();
                Emulator.keyCode(-7);
            }
            Emulator.settle();
            assertEquals(-1, Emulator.scene());
        }
    }

    @Test
    public void toTitleAsksAndReturnsToTheTitle() throws Exception {
        Emulator.title();
        Emulator.newGame();
        Emulator.menuRow(8);
        assertEquals(21, Emulator.scene());
        // The right soft key leaves the question for scene 5. The two FIRE presses from there lead
        // to the title, and the wait holds until one ready screen is left.
        Emulator.keyCode(-7);
        assertEquals(5, Emulator.scene());
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        Emulator.waitFor("the title menu", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.scene() == 0 && Emulator.board.screenStack.size() == 1 && Emulator.top().ready;
            }
        });
        assertEquals(0, Emulator.board.currentMusic);
    }

    @Test
    public void quitAsksAndEndsTheMidlet() throws Exception {
        Emulator.title();
        Emulator.newGame();
        Emulator.menuRow(9);
        Emulator.key(Canvas.FIRE);
        Emulator.ended();
    }
}
