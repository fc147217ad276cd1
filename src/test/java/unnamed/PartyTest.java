/*
 * Exercises the party screens opened from the in-game menu. The character screen spends stat and
 * skill points and takes them back, and the equipment screen takes the weapon off and on and sets
 * a gem in its slot. The quest log sorts quests by their state in saveData. Typed digit strings
 * give the hero a level-up and gems before the screens are checked. Power is read as
 * stats.values[27] and follows 20 times strength plus 20.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PartyTest {
    @Test
    public void theCharacterScreenSpendsAndTakesBackPoints() throws Exception {
        Board board = Emulator.newGameWithoutTips(true);
        Emulator.menuRow(2);
        assertEquals(12, Emulator.scene());
        Script character = Emulator.top();
        // RIGHT shows the next party member and LEFT goes back, so after both presses hero is the
        // leader.
        Emulator.key(Canvas.RIGHT);
        assertEquals(board.playerUnits.elementAt(1), character.unit);
        Emulator.key(Canvas.LEFT);
        Unit hero = character.unit;
        assertTrue(hero == board.player);
        Emulator.key(Canvas.FIRE);
        // FIRE starts editing at selection -1. After the level-up, the next FIRE moves to row 0,
        // which edits values[9], strength.
        assertEquals(-1, character.selection);
        // the experience up to the next level: one level, five stat points and a skill point
        Emulator.type("782764");
        assertEquals(1, hero.baseStats.values[8]);
        assertEquals(5, hero.statPoints);
        assertEquals(1, hero.skillPoints);

        int strength = hero.baseStats.values[9];
        Emulator.key(Canvas.FIRE);
        assertEquals(0, character.selection);
        Emulator.key(Canvas.RIGHT);
        assertEquals(strength + 1, hero.baseStats.values[9]);
        assertEquals(4, hero.statPoints);
        // With strength 5, one point more gives 20 * 6 + 20 = 140.
        assertEquals(20 * (strength + 1) + 20, hero.stats.values[27]);
        // Two LEFT presses take back only the one point spent. Strength never drops below its
        // value when editing began, and the points return to 5.
        Emulator.key(Canvas.LEFT);
        Emulator.key(Canvas.LEFT);
        assertEquals(strength, hero.baseStats.values[9]);
        assertEquals(5, hero.statPoints);
        Emulator.key(Canvas.RIGHT);
        // FIRE keeps the spent point and sets pointsChanged, and the selection then rests on -2.
        Emulator.key(Canvas.FIRE);
        assertTrue(character.pointsChanged);
        assertEquals(strength + 1, hero.baseStats.values[9]);

        // the right soft key takes back what was spent since editing began
        assertEquals(-2, character.selection);
        // From -2, FIRE and RIGHT turn to skill page 1, where a second FIRE and RIGHT spend the
        // single skill point on values[40].
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.RIGHT);
        assertEquals(1, character.skillPage);
        int skill = hero.baseStats.values[40];
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.RIGHT);
        assertEquals(skill + 1, hero.baseStats.values[40]);
        assertEquals(0, hero.skillPoints);
        Emulator.keyCode(-7);
        assertEquals(skill, hero.baseStats.values[40]);
        assertEquals(1, hero.skillPoints);
    }

    @Test
    public void equipmentComesOffAndOnAndTakesGems() throws Exception {
        Board board = Emulator.newGameWithoutTips(true);
        Emulator.menuRow(3);
        assertEquals(13, Emulator.scene());
        Script equipment = Emulator.top();
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        Unit hero = board.player;
        Item dagger = hero.weapon;
        assertTrue(equipment.selectedItem == dagger);
        // power is taken with the dagger on. Taking it off removes 20, and the gem set later adds
        // 20 on top of the dagger's share.
        int power = 20 * hero.stats.values[9] + 20;
        Emulator.key(Canvas.FIRE);
        assertNull(hero.weapon);
        // Two presses of the right soft key leave the equipment screen for scene 5 before power is
        // checked.
        Emulator.keyCode(-7);
        Emulator.keyCode(-7);
        assertEquals(5, Emulator.scene());
        assertEquals(power - 20, hero.stats.values[27]);

        // Back on the screen, the FIRE presses reach the item list, and RIGHT steps as many times
        // as the dagger's index in equipment.items.
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        Emulator.keys(Canvas.RIGHT, equipment.items.indexOf(dagger));
        Emulator.key(Canvas.FIRE);
        assertTrue(hero.weapon == dagger);

        // three of each gem, then one set into the dagger's slot
        Emulator.type("3333337");
        assertEquals(15, board.slotItems.size());
        Emulator.settle();
        // DOWN and FIRE open scene 14 for the slot. FIRE there places the gem and returns to scene
        // 13, with slot 0 holding type 36.
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.settle();
        assertEquals(14, Emulator.scene());
        Emulator.key(Canvas.FIRE);
        assertEquals(13, Emulator.scene());
        assertEquals(36, dagger.slots[0].typeId);
        assertTrue(dagger.slots[0].placed);
        Emulator.keyCode(-7);
        Emulator.keyCode(-7);
        assertEquals(power + 20, hero.stats.values[27]);
    }

    @Test
    public void theQuestLogListsQuestsByCategory() throws Exception {
        Board board = Emulator.newGameWithoutTips(false);
        // quest scripts set a quest's state: 1 while it is open and 2 once it is done
        board.saveData[3] = 1;
        board.saveData[5] = 2;
        board.saveData[6] = 1;
        // With quests 3 and 6 open and quest 5 done, the first category lists two entries named
        // one past their index, Quest 4 and Quest 7. DOWN moves to category 2, which holds the
        // finished Quest 6.
        Emulator.menuRow(1);
        assertEquals(11, Emulator.scene());
        Script quests = Emulator.top();
        assertEquals(2, quests.items.size());
        assertEquals("Quest 4", quests.pageLines[0][0]);
        Emulator.key(Canvas.RIGHT);
        assertEquals("Quest 7", quests.pageLines[0][0]);
        Emulator.key(Canvas.DOWN);
        assertEquals(2, quests.categoryId);
        assertEquals("Quest 6", quests.pageLines[0][0]);
        Emulator.keyCode(-7);
        assertEquals(5, Emulator.scene());
    }
}
