package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FieldTest {
    /** Holds a direction key down for a while, as a player walks. */
    static void walk(int gameAction, int millis) throws InterruptedException {
        int code = Emulator.board.getKeyCode(gameAction);
        Emulator.board.keyPressed(code);
        Thread.sleep(millis);
        Emulator.board.keyReleased(code);
        Thread.sleep(200);
    }

    /**
     * Holds a direction key down until the leader passes a pixel line, a screen opens, another
     * level is entered (its loader may show for a single frame) or a battle begins.
     */
    static void walkUntil(int gameAction, final int line) throws InterruptedException {
        final Board board = Emulator.board;
        final int code = board.getKeyCode(gameAction);
        final boolean forward = gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN;
        final boolean horizontal = gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT;
        final int level = board.checkpointId;
        final int state = board.gameState;
        board.keyPressed(code);
        Emulator.waitFor("the leader to reach " + line, new Emulator.Condition() {
            public boolean holds() {
                int at = horizontal ? board.player.pixelX : board.player.pixelY;
                return (forward ? at >= line : at <= line) || board.screenStack.size() > 0
                        || board.checkpointId != level || board.gameState != state;
            }
        });
        board.keyReleased(code);
        Thread.sleep(200);
        Emulator.settle();
    }

    /** From the first town's start, up to its chest, which opens its summary. */
    static void toTheChest() throws InterruptedException {
        walkUntil(Canvas.RIGHT, 532);
        walkUntil(Canvas.UP, 90);
    }

    @Test
    public void theLeaderWalksThePartyFollowsAndTheMapEdgeBlocks() throws Exception {
        Board board = Emulator.newGameWithoutTips(false);
        Unit leader = board.player;
        Unit last = (Unit) board.playerUnits.lastElement();
        int x = leader.pixelX;
        walk(Canvas.UP, 1500);
        assertEquals(x, leader.pixelX);
        assertTrue(leader.pixelY < 488 - 60);
        assertEquals(2, leader.frame);
        assertTrue("the party trails the leader", last.pixelY > leader.pixelY + 16);
        walk(Canvas.UP, 8000);
        // the top of the map stops the leader with its sprite inside the map
        assertEquals(GameTables.boundsOrigin[0][2][1], leader.pixelY);
        assertEquals(0, board.cameraY);
    }

    @Test
    public void theLeftEdgeLeadsToTheWorldMapAndTheRightEdgeToTheDungeon() throws Exception {
        Board board = Emulator.newGameWithoutTips(false);
        walkUntil(Canvas.LEFT, 0);
        assertEquals(1, Emulator.scene());
        assertEquals(1, Emulator.top().mapPosition);
        Emulator.key(Canvas.FIRE);
        Emulator.field();
        assertEquals(0, board.checkpointId);
        walkUntil(Canvas.RIGHT, 2000);
        Emulator.field();
        assertEquals(-1, board.checkpointId);
        // the dungeon's rooms are solid around their floor, where the party stands
        assertEquals(1, board.blockedTiles[0][0]);
        assertEquals(0, board.blockedTiles[board.player.pixelY / 16][board.player.pixelX / 16]);
    }

    @Test
    public void aChestGivesItsItemsAndMoneyOnce() throws Exception {
        Board board = Emulator.newGameWithoutTips(false);
        assertEquals(1, board.pickups.size());
        toTheChest();
        assertEquals(21, Emulator.scene());
        assertEquals(200, board.accumulatedScore);
        assertEquals(9, board.equipment.size());
        assertEquals(21, ((Item) board.equipment.lastElement()).typeId);
        assertEquals(39, ((Item) board.slotItems.lastElement()).typeId);
        assertEquals(1, board.counters[0]);
        assertEquals(0, board.pickups.size());
        Emulator.key(Canvas.FIRE);
        // the chest does not come back when the town is entered again
        walkUntil(Canvas.LEFT, 0);
        assertEquals(1, Emulator.scene());
        Emulator.key(Canvas.FIRE);
        Emulator.field();
        assertEquals(0, board.pickups.size());
    }
}
