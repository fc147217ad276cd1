package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ControlsTest {
    /** A touch on the screen, between two frames as Emulator.keyCode presses keys. */
    static void tap(int x, int y) throws InterruptedException {
        Emulator.betweenFrames();
        Emulator.board.pointerPressed(x, y);
        Emulator.board.pointerReleased(x, y);
        Thread.sleep(300);
        Emulator.settle();
    }

    @Test
    public void sequence3AddsTheLevelSelectWhichJumpsToATown() throws Exception {
        Board board = Emulator.newGameWithoutTips(true);
        Emulator.keyCode(-6);
        assertEquals(10, Script.menuItems.length);
        // a wrong key starts a sequence over
        Emulator.type("7777556");
        assertEquals(10, Script.menuItems.length);
        Emulator.type("777755444888");
        assertEquals(11, Script.menuItems.length);
        Emulator.keys(Canvas.DOWN, 10);
        Emulator.key(Canvas.FIRE);
        assertEquals(19, Emulator.scene());
        Emulator.keys(Canvas.DOWN, 3);
        Emulator.key(Canvas.FIRE);
        Emulator.field();
        assertEquals(3, board.checkpointId);
        assertEquals(0, Emulator.board.screenStack.size());
    }

    @Test
    public void touchWorksTheTitleTheSoftKeysAndTheMenuRows() throws Exception {
        Board board = Emulator.title();
        board.audioSettings[3] = 0;
        Script title = Emulator.top();
        tap(190, 250);
        Emulator.slid();
        assertEquals(4, title.selection);
        tap(40, 250);
        Emulator.slid();
        assertEquals(0, title.selection);
        tap(120, 250);
        Emulator.field();
        // the bottom-left corner is the left soft key, which opens the menu in the field
        tap(10, 300);
        Emulator.inGameMenu();
        // a tap on a menu row picks it
        int rowHeight = board.textRenderer.getLineHeight() + 4;
        tap(120, 9 + 13 + 2 + 2 * rowHeight + rowHeight / 2);
        assertEquals(12, Emulator.scene());
        // the bottom-right corner is the right soft key
        tap(230, 300);
        assertEquals(5, Emulator.scene());
        // a touch while paused only resumes
        board.hideNotify();
        board.pointerPressed(120, 150);
        assertTrue(!board.paused);
        assertEquals(5, Emulator.scene());
    }
}
