package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void aSaveSurvivesARestartAndContinueAndLoadRestoreIt() throws Exception {
        Board board = Emulator.newGameWithoutTips(false);
        // the chest gives what a new game does not have: money, a ninth pool item and its counter
        FieldTest.toTheChest();
        Emulator.key(Canvas.FIRE);
        Emulator.menuRow(4);
        assertEquals(9, Emulator.scene());
        Script save = Emulator.top();
        assertNull(save.slotPreview);
        Emulator.key(Canvas.FIRE);
        assertNotNull(save.slotPreview);
        assertEquals("Town 1", save.slotSummary[0]);
        // a filled slot asks before it is overwritten, and the right soft key backs out
        Emulator.key(Canvas.FIRE);
        assertTrue(save.confirmOverwrite);
        Emulator.keyCode(-7);
        assertFalse(save.confirmOverwrite);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        assertFalse(save.confirmOverwrite);

        board = Emulator.restart();
        assertEquals(0, board.audioSettings[0]);
        Emulator.titleKey(Canvas.RIGHT);
        assertEquals(1, Emulator.top().selection);
        Emulator.key(Canvas.FIRE);
        Emulator.field();
        assertEquals(0, board.checkpointId);
        assertEquals(4, board.playerUnits.size());
        assertEquals(200, board.accumulatedScore);
        assertEquals(9, board.equipment.size());
        assertEquals(1, board.counters[0]);
        assertTrue(board.unlockedLocations[1] != 0);

        // the money spent after the save comes back with the load
        board.accumulatedScore = 0;
        Emulator.menuRow(5);
        assertEquals(10, Emulator.scene());
        Script load = Emulator.top();
        // an empty slot cannot be loaded
        Emulator.key(Canvas.RIGHT);
        assertNull(load.slotPreview);
        Emulator.key(Canvas.FIRE);
        assertEquals(10, Emulator.scene());
        Emulator.key(Canvas.LEFT);
        Emulator.key(Canvas.FIRE);
        Emulator.field();
        assertEquals(0, board.audioSettings[0]);
        assertEquals(200, board.accumulatedScore);
        assertEquals(9, board.equipment.size());
    }
}
