/*
 * Plays a new game through to its ending. Typed input and two menu picks place the party at
 * checkpoint 11, and a walk right enters level -12. The party then walks the room into the final
 * battle and wins it, pages through the two ending dialogs and waits out the credits until the
 * title returns. Each step waits on Board state through an Emulator condition, so the checks after
 * a wait run only once the game has reached that state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndingTest {
    @Test
    public void theFinalBattleEndsInItsDialogsTheCreditsAndTheTitle() throws Exception {
        final Board board = Emulator.newGameWithoutTips(true);
        // The count of DOWN presses before each FIRE picks a row, and the check after
        // Emulator.field expects checkpoint 11 from these inputs.
        Emulator.keyCode(-6);
        Emulator.type("777755444888");
        Emulator.keys(Canvas.DOWN, 10);
        Emulator.key(Canvas.FIRE);
        Emulator.keys(Canvas.DOWN, 11);
        Emulator.key(Canvas.FIRE);
        Emulator.field();
        assertEquals(11, board.checkpointId);
        FieldTest.walkUntil(Canvas.RIGHT, 2000);
        Emulator.field();
        assertEquals(-12, board.checkpointId);
        // up the room, round the pillar in its middle, and on towards the boss
        FieldTest.walkUntil(Canvas.UP, 420);
        FieldTest.walkUntil(Canvas.RIGHT, 312);
        FieldTest.walkUntil(Canvas.UP, 0);
        Emulator.waitFor("the final battle", new Emulator.Condition() {
            public boolean holds() {
                return board.gameState == 101;
            }
        });
        Emulator.keyCode(48);
        Unit boss = null;
        // The loop keeps the last sprite of type 7, looked up before the battle so its dead flag
        // can be read afterwards. If no sprite matches, boss stays null and the assertion on
        // boss.dead throws.
        for (int i = 0; i < board.altSprites.size(); i++) {
            if (((Unit) board.altSprites.elementAt(i)).type == 7) {
                boss = (Unit) board.altSprites.elementAt(i);
            }
        }
        final Unit knight = (Unit) board.playerUnits.elementAt(1);
        BattleTest.defeatTheEnemies();
        // the boss rises once more, and the falling bomb takes it and the knight
        Emulator.waitFor("the first dialog of the ending", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.scene() == 6 && Emulator.top().ready;
            }
        });
        assertTrue(boss.dead);
        assertTrue(knight.dead);
        assertEquals(80, Emulator.top().textId);
        // Each ending dialog takes two FIRE presses. Text 80 gives way to 81, and 81 gives way to
        // scene 3 while the board stays busy.
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        assertEquals(81, Emulator.top().textId);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        assertEquals(3, Emulator.scene());
        assertTrue(board.busy);
        final Script credits = Emulator.top();
        // The wait polls the counter of the credits script captured above. Once it passes 20, FIRE
        // returns to scene 0 with one screen left on the stack.
        Emulator.waitFor("the credits to roll", new Emulator.Condition() {
            public boolean holds() {
                return credits.counter > 20;
            }
        });
        Emulator.key(Canvas.FIRE);
        assertEquals(0, Emulator.scene());
        assertEquals(1, board.screenStack.size());
    }
}
