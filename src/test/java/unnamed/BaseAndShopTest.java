/*
 * Drives the running game through the emulator to check the base's reward office and its shop.
 * toTheBase starts a new game, walks left until the world map (scene 1) shows, and opens the base
 * from it. Both tests start there and assert scenes, board fields and money after each key.
 * Emulator waits between frames and for loaders, so each assertion sees the state after the game
 * thread has handled the key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BaseAndShopTest {
    /** A new game, then from the first town over the world map to the base. */
    static Board toTheBase(boolean sequences) throws InterruptedException {
        Board board = Emulator.newGameWithoutTips(sequences);
        FieldTest.walkUntil(Canvas.LEFT, 0);
        assertEquals(1, Emulator.scene());
        Emulator.key(Canvas.RIGHT);
        // After one RIGHT the map cursor is on entry 0, which FIRE opens as the base, scene 16.
        assertEquals(0, Emulator.top().mapCursor);
        Emulator.key(Canvas.FIRE);
        Emulator.waitFor("the base", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.scene() == 16;
            }
        });
        return board;
    }

    @Test
    public void theBaseClaimsRewardsWithTheirDialogAndSaysWhenThereIsNone() throws Exception {
        Board board = toTheBase(false);
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        assertEquals(18, Emulator.scene());
        Script office = Emulator.top();
        Emulator.key(Canvas.FIRE);
        // With no reward flag set, the office shows no reward text, so textId stays -1.
        assertEquals(-1, office.textId);
        Emulator.key(Canvas.FIRE);
        // a quest script sets the reward flag of the quest it finishes
        board.eventFlags[159] = 1;
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        assertEquals(6, Emulator.scene());
        Script dialog = Emulator.top();
        assertEquals(82, dialog.textId);
        // Claiming the reward opens dialog 82, opens location 3, sets saveData[1] to 2 and clears
        // flag 159, so the reward is claimed only once.
        assertEquals(1, board.unlockedLocations[3]);
        assertEquals(2, board.saveData[1]);
        assertEquals(0, board.eventFlags[159]);
        // the dialog pages forward and back, and closes after its last page
        Emulator.key(Canvas.FIRE);
        assertEquals(1, dialog.pageIndex);
        Emulator.key(Canvas.LEFT);
        assertEquals(0, dialog.pageIndex);
        Emulator.key(Canvas.RIGHT);
        Emulator.key(Canvas.FIRE);
        assertEquals(18, Emulator.scene());
        // The right soft key closes the office, and the third row of the base then leads back to
        // the world map.
        Emulator.keyCode(-7);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        // leaving the base goes back to the world map, where location 3 is now open
        assertEquals(1, Emulator.scene());
        Emulator.key(Canvas.RIGHT);
        Emulator.key(Canvas.RIGHT);
        assertEquals(3, Emulator.top().mapCursor);
        Emulator.key(Canvas.FIRE);
        Emulator.field();
        assertEquals(2, board.checkpointId);
    }

    @Test
    public void theShopSellsForMoneyAndBuysBackForHalf() throws Exception {
        Board board = toTheBase(true);
        // The row below the office opens the shop, scene 15.
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        assertEquals(15, Emulator.scene());
        Script shop = Emulator.top();
        Emulator.key(Canvas.FIRE);
        assertEquals(0, shop.selectedItem.typeId);
        // without the money the item is not bought
        Emulator.key(Canvas.FIRE);
        assertEquals(15, Emulator.scene());
        Emulator.keyCode(-7);
        // With the key sequences on, typing this sequence sets the money to 10000.
        Emulator.type("47333");
        assertEquals(10000, board.accumulatedScore);
        Emulator.key(Canvas.FIRE);
        int items = board.equipment.size();
        Emulator.key(Canvas.FIRE);
        assertEquals(21, Emulator.scene());
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        // The item costs 100.
        assertEquals(10000 - 100, board.accumulatedScore);
        assertEquals(items + 1, board.equipment.size());

        Emulator.keyCode(-7);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        // The bought item is appended to the equipment, so moving right size - 1 times reaches it.
        Emulator.keys(Canvas.RIGHT, board.equipment.size() - 1);
        assertEquals(0, shop.selectedItem.typeId);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        // Selling gives back 50, half the price of 100.
        assertEquals(10000 - 100 + 50, board.accumulatedScore);
        assertEquals(items, board.equipment.size());
        // an item that is worn needs '*' to be sold
        Emulator.keys(Canvas.LEFT, items);
        Unit hero = board.player;
        assertTrue(shop.selectedItem == hero.weapon);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        assertEquals(21, Emulator.scene());
        Emulator.key(Canvas.FIRE);
        // FIRE alone leaves the confirmation open; only '*' (code 42) sells the worn weapon and
        // takes it off the hero.
        assertEquals(21, Emulator.scene());
        Emulator.keyCode(42);
        Emulator.settle();
        assertNull(hero.weapon);
        assertEquals(items - 1, board.equipment.size());
    }
}
