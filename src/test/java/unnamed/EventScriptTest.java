package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EventScriptTest {
    static boolean raining(Board board) {
        for (int i = 0; i < board.effects.size(); i++) {
            if (board.effects.elementAt(i) instanceof SparkleEffect) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTriggerZoneRunsItsScriptOpcodeByOpcode() throws Exception {
        final Board board = Emulator.newGameWithoutTips(false);
        final Unit mage = (Unit) board.playerUnits.elementAt(3);
        // The towns hold no event data of their own, so the test lays a zone around the party
        // with a script: quest 3 opens, flag 100 is set, map location 5 opens, dialog 43 plays,
        // the screen shakes and rain falls, the mage walks two tiles, leaves the party and joins
        // it again, and the party goes to checkpoint 1.
        board.levelScripts.addElement(new int[] {310, 1, 3, 1, 0, 100, 1, 14, 5, 1, 3, 43, 4, 3,
            2, 3, 3, 0, 2, 0, 4, 0, 7, 3, 5, 3, 11, 1, 0});
        int x = board.player.pixelX;
        int y = board.player.pixelY;
        board.doorZones.addElement(new int[] {310, x - 8, y - 8, x + 8, y + 8});
        Emulator.waitFor("the dialog", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.scene() == 6 && Emulator.top().ready;
            }
        });
        assertEquals(9, board.gameState);
        assertEquals(1, board.saveData[3]);
        assertEquals(1, board.eventFlags[100]);
        assertEquals(1, board.unlockedLocations[5]);
        Script dialog = Emulator.top();
        assertEquals(43, dialog.textId);
        Emulator.key(Canvas.RIGHT);
        assertEquals(1, dialog.pageIndex);
        Emulator.key(Canvas.LEFT);
        assertEquals(0, dialog.pageIndex);
        Emulator.keyCode(-7);
        Emulator.waitFor("the rain", new Emulator.Condition() {
            public boolean holds() {
                return raining(board);
            }
        });
        final int mageX = mage.pixelX;
        Emulator.waitFor("the mage's walk and its leaving", new Emulator.Condition() {
            public boolean holds() {
                return board.activeActors.contains(mage);
            }
        });
        assertTrue(mage.pixelX > mageX + 16);
        Emulator.field();
        assertEquals(1, board.checkpointId);
        assertEquals(4, board.playerUnits.size());
        assertTrue(board.playerUnits.contains(mage));
        assertEquals(0, mage.team);
    }
}
