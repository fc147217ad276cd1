package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
    /**
     * A battle in the first town: sequence 10 puts a hostile unit next to the party, which sees it
     * and starts the battle; its title waits for a key. The unit's type is drawn at random, so the
     * draw is fixed at type 0, one that attacks, for the enemy's turn to hit the party.
     */
    static Unit battle() throws InterruptedException {
        final Board board = Emulator.newGameWithoutTips(true);
        Emulator.keyCode(-6);
        Random random = board.random;
        board.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        Emulator.type("3334444448");
        board.random = random;
        assertEquals(1, board.activeActors.size());
        Emulator.keyCode(-7);
        Emulator.waitFor("the battle title", new Emulator.Condition() {
            public boolean holds() {
                return board.gameState == 101 && Emulator.scene() == -1;
            }
        });
        assertEquals(5, board.altSprites.size());
        Emulator.keyCode(48);
        assertEquals(104, board.gameState);
        return (Unit) board.altSprites.lastElement();
    }

    /** Moves the battle cursor onto a tile. */
    static void cursorTo(int col, int row) throws InterruptedException {
        Board board = Emulator.board;
        while (board.cursorX != col) {
            Emulator.key(board.cursorX < col ? Canvas.RIGHT : Canvas.LEFT);
        }
        while (board.cursorY != row) {
            Emulator.key(board.cursorY < row ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** A free cell two tiles from a unit, in the first direction that has one. */
    static int[] freeCellNextTo(Unit unit) {
        int[][] steps = {{-2, 0}, {2, 0}, {0, -2}, {0, 2}};
        for (int i = 0; i < steps.length; i++) {
            int col = unit.tileCol + steps[i][0];
            int row = unit.tileRow + steps[i][1];
            if (Emulator.board.findUnitAt(col, row) == null && Emulator.board.blockedTiles[row][col] == 0
                    && Emulator.board.findUnitAt(unit.tileCol + steps[i][0] / 2, unit.tileRow + steps[i][1] / 2) == null) {
                return new int[] {col, row};
            }
        }
        throw new AssertionError("no free cell around the unit");
    }

    /** Waits until the queued actions and the effects that hold them are done. */
    static void actionsDone() throws InterruptedException {
        Emulator.waitFor("the actions to run", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.board.actionQueue.size() == 0 && Emulator.board.pendingEffects == 0;
            }
        });
    }

    @Test
    public void aRoundRunsThroughTheCommandMenuAndTheEnemyAi() throws Exception {
        Board board = Emulator.board;
        Unit enemy = battle();
        board = Emulator.board;
        assertEquals(1, board.turnNumber);
        Unit hero = board.activeUnit;
        assertTrue(hero == board.player);
        assertTrue(board.activeMenu.active);
        // attack: the range shows, the hero itself is refused, the enemy is hit
        Emulator.key(Canvas.FIRE);
        assertTrue(board.isShowingRange);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        assertEquals(0, board.actionQueue.size());
        int health = enemy.getStat(0);
        cursorTo(enemy.tileCol, enemy.tileRow);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        actionsDone();
        assertTrue(enemy.getStat(0) < health);
        assertFalse(hero.turnReady);
        // the knight rests, the archer passes with the right soft key, the mage moves
        Unit knight = board.activeUnit;
        assertEquals(1, knight.type);
        Emulator.key(Canvas.LEFT);
        assertEquals(2, board.activeMenu.item.itemType);
        Emulator.key(Canvas.FIRE);
        actionsDone();
        assertTrue(knight.baseStats.entries.size() > 0);
        assertEquals(2, board.activeUnit.type);
        Emulator.keyCode(-7);
        Unit mage = board.activeUnit;
        assertEquals(3, mage.type);
        Emulator.keys(Canvas.LEFT, 2);
        assertEquals(1, board.activeMenu.item.itemType);
        Emulator.key(Canvas.FIRE);
        int col = mage.tileCol;
        int row = mage.tileRow;
        int[] free = freeCellNextTo(mage);
        cursorTo(free[0], free[1]);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        actionsDone();
        assertTrue(mage.tileCol != col || mage.tileRow != row);
        assertTrue(mage.getStat(2) < mage.getStat(16));
        // moves are left, so the mage keeps the turn until it rests
        assertTrue(board.activeUnit == mage);
        Emulator.key(Canvas.LEFT);
        assertEquals(2, board.activeMenu.item.itemType);
        Emulator.key(Canvas.FIRE);
        actionsDone();
        // the archer, passed over, is picked again; it rests and the enemy takes its turn
        assertEquals(2, board.activeUnit.type);
        int partyHealth = partyHealth();
        Emulator.key(Canvas.LEFT);
        Emulator.key(Canvas.FIRE);
        // the party's turn begins once its units are refreshed and one of them is picked
        Emulator.waitFor("the next round", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.board.turnNumber == 2 && Emulator.board.currentTeam == 0
                        && Emulator.board.activeUnit.team == 0;
            }
        });
        // the enemy, next to the party, hit one of it
        assertTrue(partyHealth() < partyHealth);
        // the rest lasted until the knight's next turn
        assertEquals(0, knight.baseStats.entries.size());
    }

    static int partyHealth() {
        int sum = 0;
        for (int i = 0; i < Emulator.board.playerUnits.size(); i++) {
            sum += ((Unit) Emulator.board.playerUnits.elementAt(i)).getStat(0);
        }
        return sum;
    }

    /** The classes of the effects on the map, read while the game thread changes the list. */
    static void record(java.util.Set seen) {
        Object[] effects = Emulator.board.effects.toArray();
        for (int i = 0; i < effects.length; i++) {
            seen.add(effects[i].getClass().getSimpleName());
        }
    }

    @Test
    public void everySkillRunsItsEffectsTakesItsMpAndHoldsTheQueueUntilTheyEnd() throws Exception {
        Unit enemy = battle();
        Board board = Emulator.board;
        Unit hero = board.player;
        Unit knight = (Unit) board.playerUnits.elementAt(1);
        // every school at level 4, so that each of its rows is offered
        int[] schools = {47, 48, 50, 51, 54};
        for (int i = 0; i < schools.length; i++) {
            hero.baseStats.values[schools[i]] = 5;
        }
        hero.refreshStats();
        // and an enemy that outlasts them all
        enemy.baseStats.values[14] = 5000;
        enemy.refreshStats();
        enemy.setStat(0, enemy.getStat(14));
        java.util.Set seen = new java.util.HashSet();
        // a bolt at the knight first, so that the healing has something to heal
        int[] kinds = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
        boolean[] ally = {true, true, false, false, false, false, true, false, false, false, false, false, true, true, true};
        for (int i = 0; i < kinds.length; i++) {
            Unit target = ally[i] ? knight : enemy;
            if (kinds[i] == 17) {
                // a level at which skill 16's steps of 4 and skill 15's steps of 3 part
                hero.baseStats.values[54] = 13;
                hero.refreshStats();
            }
            int mp = hero.getStat(1);
            int knightHealth = knight.getStat(0);
            int cost = board.computeUpgradeCost(GameTables.SKILLS[kinds[i] - 1][2], hero, kinds[i] - 1);
            board.queueAction(new Placement(hero, kinds[i], target.tileCol, target.tileRow));
            for (int wait = 0; wait < 500 && (board.actionQueue.size() > 0 || board.pendingEffects > 0); wait++) {
                record(seen);
                Thread.sleep(20);
            }
            actionsDone();
            assertEquals("the cost of skill " + kinds[i], mp - cost, hero.getStat(1));
            if (kinds[i] == 3) {
                assertTrue(knight.getStat(0) < knightHealth);
            }
            if (kinds[i] == 4) {
                assertTrue(knight.getStat(0) > knightHealth);
            }
            if (kinds[i] == 17) {
                int steps = (hero.getStat(54) - 1) / 4;
                int[] curse = (int[]) target.baseStats.entries.lastElement();
                assertEquals(22, curse[0]);
                assertEquals(steps * 10, curse[1]);
                assertEquals(steps, curse[2]);
            }
        }
        assertTrue(enemy.getStat(0) < enemy.getStat(14));
        String[] effects = {"Projectile", "Heal", "Fire2", "Projectile2", "Ring", "Fire", "Drop", "Bomb2",
            "Whirlwind", "Bomb", "Curtain", "Silhouette", "Effect", "Particle"};
        for (int i = 0; i < effects.length; i++) {
            assertTrue(effects[i] + " in " + seen, seen.contains(effects[i]));
        }
        // the buffs of the caster's own side stay for their rounds: haste, blessing and shield
        assertTrue(knight.baseStats.entries.size() >= 4);
        assertTrue(knight.getStat(16) > knight.baseStats.values[16]);
    }

    /** Sequence 5 from the in-game menu, then '*' ends every enemy of the battle. */
    static void defeatTheEnemies() throws InterruptedException {
        Emulator.keyCode(-6);
        assertEquals(5, Emulator.scene());
        Emulator.type("44433773");
        Emulator.keyCode(-7);
        Emulator.keyCode(42);
    }

    @Test
    public void winningGivesExperienceMoneyAndLevelsAndReturnsToTheField() throws Exception {
        Unit enemy = battle();
        Board board = Emulator.board;
        Unit hero = board.player;
        // the hero is five points short of its first level
        hero.baseStats.values[7] = 45;
        int money = board.accumulatedScore;
        defeatTheEnemies();
        assertTrue(enemy.dead);
        Emulator.waitFor("the summary", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.scene() == 21;
            }
        });
        Script summary = Emulator.top();
        assertTrue(summary.isReward);
        // 20 experience each from rewards.txt, and 10 to 30 money
        assertEquals(20 * 4, summary.bonusValue);
        assertTrue(board.accumulatedScore >= money + 10 && board.accumulatedScore <= money + 30);
        assertEquals(65, hero.baseStats.values[7]);
        assertEquals(1, hero.baseStats.values[8]);
        assertEquals(5, hero.statPoints);
        assertTrue(summary.recruitedUnits[0]);
        Emulator.key(Canvas.FIRE);
        assertEquals(5, board.gameState);
        assertEquals(-1, Emulator.scene());
        assertFalse(board.cutsceneActive);
        assertFalse(hero.aggressive);
    }

    @Test
    public void losingShowsTheGameOverAndAKeyGoesToTheTitle() throws Exception {
        battle();
        final Board board = Emulator.board;
        for (int i = 0; i < board.playerUnits.size(); i++) {
            Unit hero = (Unit) board.playerUnits.elementAt(i);
            hero.setStat(0, 0);
            hero.dead = true;
        }
        // the game over shows, then the battle's units are cleared
        Emulator.waitFor("the game over", new Emulator.Condition() {
            public boolean holds() {
                return board.gameState == 102 && board.altSprites.size() == 0;
            }
        });
        Emulator.keyCode(48);
        Emulator.waitFor("the title", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.scene() == 0 && Emulator.top().ready;
            }
        });
        assertEquals(-1, board.gameState);
    }
}
