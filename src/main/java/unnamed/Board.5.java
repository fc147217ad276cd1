package unnamed;

import Container.GameMIDlet;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that runs the board: it resolves queued unit actions in phases, finds step-cost paths on
 * a grid window over tileMap2, and scrolls the camera in 16-pixel tiles.
 */
public final class Board extends GameCanvas implements Runnable, PlayerListener, Drawable
{
    public int state;
    public boolean needsRedraw;
    public byte mode = 0;
    public GameMIDlet midlet = null;
    public boolean paused = false;
    public int[][] effectFrames = new int[15][];
    public int subState;
    public int step;
    public int gameState = 1;

    public Script currentLevel;

    public Script menuScreen;
    public Script inventory;
    public Script cursor;
    public Script infoView;
    public Script attacker;
    public Script chatView;
    public Script bossScreen;
    public Script cursorPanel;
    public Script background;
    public Script exitScreen;

    public TextTable helper = null;
    public long baseTime = 0L;
    public Graphics backGraphics = backBuffer.getGraphics();
    public int offsetX;     
    public int offsetY2;    
    public CommandMenu currentLevel2;
    public Unit player;
    public int mapWidth;    
    public int mapHeight;   
    public int cameraX3;    
    public int cameraY3;    
    public byte[][] tileMap2;    
    public boolean cutsceneActive; 
    public int cursorX;          
    public int cursorY;          
    public Unit activeUnit;
    public int score;
    public int ammo;
    public int bombs;
    public int clipRight;
    public int clipBottom;

    public int[][] distanceGrid;   
    public byte[][] openFlags; 
    public int originX; 
    public int originY; 
    public int energy;
    public int fadeStep;
    public int gold;
    public int offsetY;
    public int bossHp;
    public int bossPhase;
    public int cullMargin;
    public Unit lastTarget;
    public boolean actionPending;
    public int difficulty;
    public int currentTeam;
    public int checkpointId;
    public int desiredCameraX;
    public int desiredCameraY;
    public Vector pendingEvents; 
    public byte[] directions;
    public boolean busy;
    public byte retryCount;
    public Placement currentAction; 
    public int actionState; 
    public long lastTick; 
    // Neighbour offsets stored as (dx, dy) pairs
    public final byte[] dirX;
    public Unit hoverSprite;
    
    /**
     * Runs one phase of currentAction per call. retryCount picks the phase: 0 sets the action up,
     * 1 starts or waits on it, and 2 applies its effects and moves retryCount to 3. No case
     * matches 3 or 100, so later calls do nothing until retryCount is reset.
     */
    public final void processAction() {
        this.activeUnit = this.currentAction.actor;

        // Kinds 19 and 20 skip the actor check. Any other kind whose actor is finished, blocked or
        // has a nonzero status 4 is dropped at once.
        if (this.currentAction.kind != 19 && this.currentAction.kind != 20 && this.currentAction.actor != null && (this.currentAction.actor.finished || this.currentAction.actor.blocked || this.currentAction.actor.getStatus(4) != 0)) {
            this.actionState = 0;
            // 100 matches no phase, so this action is never run again.
            this.retryCount = 100;
        } else {
            switch (this.retryCount) {
                case 0:
                    Unit currentTarget = findUnitAt(this.currentAction.col, this.currentAction.row);
                    this.actionPending = false;
                    switch (this.currentAction.kind) {
                        case 0:
                            int n;
                            // plannedPath holds (dx, dy) byte pairs, so half its length is the
                            // number of steps, and that is taken from stat 2.
                            if ((n = this.currentAction.actor.plannedPath.length / 2) > 0) {
                                this.currentAction.actor.movedSteps = n;
                                this.currentAction.actor.stats.values[2] -= n;
                            }
                            this.currentAction.actor.setPath(this.currentAction.actor.plannedPath);
                            this.currentAction.actor.plannedPath = null;
                            break;
                        case 2:
                            // Both buffs scale with stat 2 relative to stat 16. For example,
                            // values 10, 3 and 6 give 10*4*3/6 = 20. A zero stat 16 throws
                            // ArithmeticException.
                            this.currentAction.actor.buffs.add(21, this.currentAction.actor.stats.values[21] * 4 * this.currentAction.actor.stats.values[2] / this.currentAction.actor.stats.values[16], 1, 17);
                            this.currentAction.actor.buffs.add(22, this.currentAction.actor.stats.values[22] * 4 * this.currentAction.actor.stats.values[2] / this.currentAction.actor.stats.values[16], 1, -1);
                            this.currentAction.actor.canAct = false;
                            // Phase 1 holds the action until baseTime reaches this tick, so the
                            // pause lasts 500 ms.
                            this.lastTick = this.baseTime + 500;
                            setMenuSelection(17);
                            break;
                        case 19:
                            // For kind 19, col holds a delay in milliseconds, not a column.
                            this.lastTick = this.baseTime + this.currentAction.col;
                            this.currentAction.actor.canAct = false;
                            break;
                        case 20:
                            this.lastTick = this.baseTime + 1000L;
                            break;
                        default:
                            this.currentAction.actor.acting = true;
                            this.currentAction.actor.frame = 0;
                            this.currentAction.actor.canAct = false;
                            if (this.currentAction.actor.type == 12 && this.currentAction.kind == 1) {
                                this.currentAction.actor.animCounter = 8;
                            }

                            // Face the target unit, or the target cell if it is empty
                            if (currentTarget == null) {
                                // Cells are 16 pixels wide, so col*16 and row*16 give the target's
                                // pixel position.
                                int n4 = this.currentAction.col * 16 - this.currentAction.actor.px;
                                int n5 = this.currentAction.row * 16 - this.currentAction.actor.py;
                                // The axis with the larger distance sets facing: frame 4 for -x, 5
                                // for +x, 6 for -y and 7 for +y. A tie goes to the y axis.
                                if (Math.abs(n4) > Math.abs(n5)) {
                                    if (n4 < 0) {
                                        this.currentAction.actor.frame = 4;
                                        return;
                                    }

                                    this.currentAction.actor.frame = 5;
                                    return;
                                }

                                if (n5 < 0) {
                                    this.currentAction.actor.frame = 6;
                                    return;
                                }

                                this.currentAction.actor.frame = 7;
                                return;
                            }

                            int n6 = currentTarget.px - this.currentAction.actor.px;
                            int n7 = currentTarget.py - this.currentAction.actor.py;
                            if (Math.abs(n6) > Math.abs(n7)) {
                                if (n6 < 0) {
                                    this.currentAction.actor.frame = 4;
                                    return;
                                }

                                this.currentAction.actor.frame = 5;
                                return;
                            }

                            if (n7 < 0) {
                                this.currentAction.actor.frame = 6;
                                return;
                            }

                            this.currentAction.actor.frame = 7;
                            return;
                    }
                    return;
                case 1:
                    // actionState stays 1 while the action runs. Kinds 2, 19 and 20 set it back to
                    // 0 once their tick has passed.
                    this.actionState = 1;
                    Unit u = findUnitAt(this.currentAction.col, this.currentAction.row);
                    switch (this.currentAction.kind) {
                        case 0:
                            this.currentAction.actor.handleAction(1, 0, 0);
                            return;
                        case 2:
                        case 19:
                        case 20:
                            if (this.baseTime >= this.lastTick)
                                this.actionState = 0;
                            return;
                        default:
                            if (u != null) {
                                this.lastTarget = u;
                            }
                            this.hoverSprite = null;
                            // 111 and 151 are half of the 222 x 302 span used when the camera is
                            // clamped, which centres the target cell.
                            this.desiredCameraX = this.currentAction.col * 16 - 111 + this.offsetX;
                            this.desiredCameraY = this.currentAction.row * 16 - 151 + this.offsetY2;
                            this.currentAction.actor.handleAction(2, this.currentAction.col, this.currentAction.row);
                            return;
                    }
                case 2:
                    Unit currentEnemy = findUnitAt(this.currentAction.col, this.currentAction.row);
                    switch (this.currentAction.kind) {
                        case 1:
                            if (currentEnemy != null)
                                currentEnemy.stats.receive(this.currentAction.actor.stats.effect(0));
                            break;
                        case 3:
                            // Each skill takes its cost from stat 1 before its effect is queued.
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[2][2], this.currentAction.actor, 2);
                            this.addEvent(new Projectile(this.currentAction));
                            break;
                        case 4:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[3][2], this.currentAction.actor, 3);
                            this.addEvent(new Dialog(this.currentAction));
                            break;
                        case 5:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[4][2], this.currentAction.actor, 4);
                            int n8 = (this.currentAction.actor.stats.values[Drawable.SKILLS[7][3]] - 1) / Drawable.SKILLS[7][4];
                            try {
                                this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col, this.currentAction.row, this.baseTime));
                            } catch (Exception ex10) {
                                ex10.printStackTrace();
                            }
                            // Spread outwards in the four directions, one ring every 200 ms
                            for (int kind2 = 1; kind2 < n8; kind2++) {
                                try {
                                    // Each fire has its own try, so one that fails to be created
                                    // does not stop the ones after it.
                                    this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col + kind2, this.currentAction.row, this.baseTime + kind2 * 200));
                                } catch (Exception ex11) {
                                    ex11.printStackTrace();
                                }
                                try {
                                    this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col - kind2, this.currentAction.row, this.baseTime + kind2 * 200));
                                } catch (Exception ex12) {
                                    ex12.printStackTrace();
                                }
                                try {
                                    this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col, this.currentAction.row + kind2, this.baseTime + kind2 * 200));
                                } catch (Exception ex13) {
                                    ex13.printStackTrace();
                                }
                                try {
                                    this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col, this.currentAction.row - kind2, this.baseTime + kind2 * 200));
                                } catch (Exception ex14) {
                                    ex14.printStackTrace();
                                }
                            }
                            break;
                        case 6:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[5][2], this.currentAction.actor, 5);
                            this.addEvent(new Projectile2(this.currentAction));
                            break;
                        case 7:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[6][2], this.currentAction.actor, 6);
                            int n9 = (this.currentAction.actor.stats.values[Drawable.SKILLS[6][3]] - 1) / Drawable.SKILLS[6][4];
                            // Eight rings 45 degrees apart. currentEnemy is used without a null
                            // check in this case and in kinds 9, 14, 15, 16 and 17.
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 0, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 90, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 180, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 270, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 45, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 135, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 225, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 315, 2));
                            currentEnemy.buffs.add(16, -n9, n9, 6);
                            break;
                        case 8:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[7][2], this.currentAction.actor, 7);
                            int n10 = (this.currentAction.actor.stats.values[Drawable.SKILLS[7][3]] - 1) / Drawable.SKILLS[7][4];
                            int[][] a2;
                            (a2 = new int[n10][2])[0][0] = this.currentAction.col;
                            a2[0][1] = this.currentAction.row;
                            for (int kind3 = 1; kind3 < n10; kind3++) {
                                // Each extra fire lands at the target shifted by (randomIndex(3) -
                                // 1) * 2 cells on each axis.
                                a2[kind3][0] = this.currentAction.col + (this.randomIndex(3) - 1) * 2;
                                a2[kind3][1] = this.currentAction.row + (this.randomIndex(3) - 1) * 2;
                            }
                            for (int kind3 = 0; kind3 < n10; kind3++) {
                                try {
                                    this.addEvent(new Fire(this.currentAction.actor, a2[kind3][0], a2[kind3][1]));
                                } catch (Exception ex15) {
                                    ex15.printStackTrace();
                                }
                            }
                            break;
                        case 9:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[8][2], this.currentAction.actor, 8);
                            int n11 = (this.currentAction.actor.stats.values[Drawable.SKILLS[8][3]] - 1) / Drawable.SKILLS[8][4];
                            for (int kind4 = 0; kind4 < 5; kind4++) {
                                try {
                                    this.addEvent(new Drop(this.currentAction.col, this.currentAction.row));
                                } catch (Exception ex16) {
                                    ex16.printStackTrace();
                                }
                            }
                            currentEnemy.buffs.add(38, 10 * n11, -1, 8);
                            break;
                        case 10:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[9][2], this.currentAction.actor, 9);
                            int kind5 = 0;
                            this.addEvent(new Bomb2(this.currentAction));
                            break;
                        case 11:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[10][2], this.currentAction.actor, 10);
                            this.addEvent(new Whirlwind(this.currentAction.actor, this.currentAction.col, this.currentAction.row));
                            break;
                        case 12:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[11][2], this.currentAction.actor, 11);
                            this.currentAction.actor.actAt(this.currentAction.col, this.currentAction.row);
                            break;
                        case 13:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[12][2], this.currentAction.actor, 12);
                            this.addEvent(new Bomb2(this.currentAction));
                            break;
                        case 14:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[13][2], this.currentAction.actor, 13);
                            int n12 = (this.currentAction.actor.stats.values[Drawable.SKILLS[13][3]] - 1) / Drawable.SKILLS[13][4];
                            // Success chance grows with skill level and shrinks with the target's
                            // stat 22. A zero stat 22 throws ArithmeticException.
                            if (2000 * n12 / currentEnemy.stats.values[22] > this.randomIndex(100)) {
                                currentEnemy.buffs.add(21, currentEnemy.buffs.values[21], n12, 13);
                                this.addEvent(new Silhouette(currentEnemy, this.currentAction.actor, (byte) 1, n12));
                                break;
                            }
                            this.addEvent(new Effect(currentEnemy.px, currentEnemy.labelY, new StringBuffer().append("").append(this.helper.list5[74].charAt(3)).toString()));
                            // Moving labelY up 10 pixels keeps the next floating label from
                            // overlapping this one.
                            currentEnemy.labelY -= 10;
                            break;
                        case 15:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[14][2], this.currentAction.actor, 14);
                            int n13 = (this.currentAction.actor.stats.values[Drawable.SKILLS[14][3]] - 1) / Drawable.SKILLS[14][4];
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 0, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 90, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 180, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 270, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 45, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 135, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 225, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 315, 3));
                            currentEnemy.buffs.add(16, n13, n13, 14);
                            break;
                        case 16:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[15][2], this.currentAction.actor, 15);
                            int n14 = (this.currentAction.actor.stats.values[Drawable.SKILLS[15][3]] - 1) / Drawable.SKILLS[15][4];
                            currentEnemy.buffs.add(13, 10 * n14, 5, 15);
                            currentEnemy.buffs.add(11, 5 * n14, 5, -1);
                            this.addEvent(new Curtain(this.currentAction));
                            break;
                        case 17:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(Drawable.SKILLS[16][2], this.currentAction.actor, 16);
                            int n15 = (this.currentAction.actor.stats.values[Drawable.SKILLS[15][3]] - 1) / Drawable.SKILLS[15][4];
                            currentEnemy.buffs.add(21, n15 * 10, n15, 16);
                            currentEnemy.buffs.add(22, n15 * 10, n15, -1);
                            this.addEvent(new Silhouette(currentEnemy, this.currentAction.actor, (byte) 0, 0));
                            break;
                        case 18:
                            if (currentEnemy != null) {
                                currentEnemy.stats.receive(this.currentAction.actor.stats.effect(1));
                                break;
                            }
                            break;
                        case 19:
                            this.attackNext();
                            break;
                        case 20:
                            // A col of -1 ends kind 20 without any change to the turn.
                            if (this.currentAction.col == -1)
                                break;
                            if (this.directions[this.currentAction.col] == 0) {
                                // When checkpointId is -12, the frame is drawn once, dimmed, and
                                // frozen (needsRedraw is false), and the level, menu and inventory
                                // scripts are reset instead of starting the player turn.
                                if (this.checkpointId != -12) {
                                    this.preparePlayerTurn();
                                } else {
                                    this.renderFrame(this.backGraphics);
                                    this.applyColorFilter(this.backGraphics, 6, 6, 6, 60);
                                    this.needsRedraw = false;
                                    this.menuScreen.reset();
                                    this.busy = true;
                                    this.currentLevel.reset();
                                    this.currentLevel.enabled = false;
                                    this.inventory.timer = 80;
                                    this.inventory.reset();
                                }
                                break;
                            }
                            this.showGameOver(1);
                            break;
                        default:
                            break;
                    }
                    // Moves past phase 2 to 3, which matches no case.
                    this.retryCount += 1;
                    break;
            }
        }
        return;
    }

    /**
     * The grids are indexed [row][column], with n4 rows and n3 columns, and start at map cell (n,
     * n2).
     */
    public final void initPathGrid(final int n, final int n2, final int n3, final int n4) {
        this.originX = n;
        this.originY = n2;
        this.distanceGrid = new int[n4][n3];
        this.openFlags = new byte[n4][n3];
    }

    public final void computeReach(final Unit sprite) {
        // The unit comes off the map first so its own tiles do not block canPlaceAt, and it is put
        // back afterwards.
        sprite.liftFromMap();
        this.computeDistances(sprite.tileX, sprite.tileY, sprite.tileW, sprite.tileH);
        sprite.placeOnMap();
    }

    // Fills distanceGrid with step counts from the start cell; cells the footprint
    // cannot occupy cost an extra 1000
    public final void computeDistances(final int n, final int n2, final int n3, final int n4) {
        // Converts to grid-local indices, so the start cell must lie inside the grid. For example,
        // origin (10, 5) and start (12, 7) give local (2, 2).
        final int n5 = n - this.originX;
        final int n6 = n2 - this.originY;
        final int n7 = 0;
        for (int i = 0; i < this.distanceGrid.length; ++i) {
            for (int j = 0; j < this.distanceGrid[0].length; ++j) {
                // 30000 marks a cell as not yet reached, and it is also the "no open cell" value
                // in the search below.
                this.distanceGrid[i][j] = 30000;
                this.openFlags[i][j] = 0;
            }
        }
        this.distanceGrid[n6][n5] = 0;
        this.openFlags[n6][n5] = 1;
        final int length = this.distanceGrid.length;
        final int length3 = this.distanceGrid[0].length;
        while (true) {
            int n8 = -1;
            int n9 = -1;
            int n10 = 30000;
            // Finds the open cell with the lowest distance by scanning the whole grid, so cost
            // grows with the square of the cell count.
            for (int k = 0; k < this.openFlags.length; ++k) {
                for (int l = 0; l < this.openFlags[0].length; ++l) {
                    if (this.openFlags[k][l] != 0 && this.distanceGrid[k][l] < n10) {
                        n10 = this.distanceGrid[k][l];
                        n8 = k;
                        n9 = l;
                    }
                }
            }
            // Stops once no open cell is left.
            if (n10 == 30000) {
                break;
            }
            this.openFlags[n8][n9] = 0;
            final int n11;
            // A blocked neighbour still gets a finite distance, 1000 above the normal step. This
            // lets buildPathBytes walk back from a target the unit cannot stand on.
            final int n12 = (n11 = this.distanceGrid[n8][n9] + 1) + 1000;
            for (int n13 = 0; n13 < 8; n13 += 2) {
                final int n14 = n9 + this.dirX[n13];
                final int n15 = n8 + this.dirX[n13 + 1];
                try {
                    int n16;
                    // canPlaceAt returns false outside the grid window, so the bounds check below
                    // can safely come after it.
                    if (this.canPlaceAt(n14 + this.originX, n15 + this.originY, n3, n4)) {
                        n16 = n11;
                    }
                    else {
                        n16 = n12;
                    }
                    // A cell is reopened only when a cheaper distance is found, so each cell's
                    // final value is its lowest cost.
                    if (n15 >= 0 && n15 < length && n14 >= 0 && n14 < length3 && this.distanceGrid[n15][n14] > n16) {
                        this.distanceGrid[n15][n14] = n16;
                        this.openFlags[n15][n14] = 1;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // Walks back from the target to the start and returns the path as (dx, dy) byte pairs;
    // null if no reachable cell can be found
    public final byte[] buildPathBytes(final int n, final int n2) {
        final int n3 = n - this.originX;
        final int n4 = n2 - this.originY;
        int n5 = n4;
        int n6 = n4;
        int n7 = n4;
        int n8 = n3;
        int n9 = n3;
        // The target must lie inside the grid.
        int i = this.distanceGrid[n6][n8];
        // Values of 1000 or more mean the target cannot be stood on. The walk steps down to
        // lower-cost neighbours until it reaches a cell below 1000.
        while (i >= 1000) {
            for (int j = 0; j < 8; j += 2) {
                final int n10 = n9 + this.dirX[j];
                final int n11 = n7 + this.dirX[j + 1];
                try {
                    final int n12 = this.distanceGrid[n11][n10];
                    if (i > n12) {
                        i = n12;
                        n8 = n10;
                        n6 = n11;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // No neighbour is lower than the current cell, so the walk is stuck and no path is
            // returned.
            if (i == this.distanceGrid[n7][n9]) {
                return null;
            }
            n7 = n6;
            n9 = n8;
            i = this.distanceGrid[n6][n8];
        }
        // Two bytes per step. A distance of 0, the start cell itself, gives an empty array.
        int n14 = i * 2;
        final byte[] array = new byte[n14];
        final int length = this.distanceGrid.length;
        final int length2 = this.distanceGrid[0].length;
        while (n14 > 0) {
            final int n15 = n6;
            final int n16 = n8;
            // Cells below 1000 were only ever reached by +1 steps, so a neighbour exactly one
            // lower always exists.
            final int n17 = this.distanceGrid[n6][n8] - 1;
            for (int k = 0; k < 8; k += 2) {
                final int n18 = n8 + this.dirX[k];
                final int n19 = n6 + this.dirX[k + 1];
                try {
                    if (n19 >= 0 && n19 < length && n18 >= 0 && n18 < length2 && this.distanceGrid[n19][n18] == n17) {
                        n8 = n18;
                        n6 = n19;
                        break;
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            // The array is filled from the back, so the pairs come out in order from the start to
            // the target. Each pair is the step taken forward: the later cell minus the earlier
            // one.
            array[n14 - 1] = (byte)(n15 - n6);
            array[n14 - 2] = (byte)(n16 - n8);
            n14 -= 2;
        }
        return array;
    }

    /**
     * True only if the whole w x h footprint at (n, n2) fits inside the grid window and every tile
     * under it in tileMap2 is 0.
     */
    public final boolean canPlaceAt(final int n, final int n2, final int n3, final int n4) {
        final int n5 = n + n3;
        final int n6 = n2 + n4;
        // The end coordinates are exclusive, so they may equal the window's width or height.
        if (n >= this.originX && n2 >= this.originY && n5 - this.originX <= this.distanceGrid[0].length && n6 - this.originY <= this.distanceGrid.length) {
            for (int i = n2; i < n6; ++i) {
                for (int j = n; j < n5; ++j) {
                    if (this.tileMap2[i][j] != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final void updateCamera() {
        if (this.cutsceneActive) {
            // The cursor is followed only when directions[currentTeam] is 0, no events are
            // pending, and currentLevel2 exists and is inactive. Otherwise the camera follows
            // hoverSprite if one is set.
            if (this.directions[this.currentTeam] == 0 && this.cutsceneActive && this.pendingEvents.size() <= 0 && this.currentLevel2 != null && !this.currentLevel2.active) {
                this.desiredCameraX = this.cursorX * 16 - 111 + this.offsetX;
                this.desiredCameraY = this.cursorY * 16 - 151 + this.offsetY2;
            }
            else if (this.hoverSprite != null) {
                this.desiredCameraX = this.hoverSprite.px - 111 + this.offsetX;
                this.desiredCameraY = this.hoverSprite.py - 151 + this.offsetY2;
            }
        }
        else {
            if (this.gameState == 5) {
                // Lead the camera in the player's facing direction
                switch (this.player.frame) {
                    // energy and fadeStep are the x and y leads, each kept within -16 to 16. The
                    // facing axis moves 2 per call and the other axis relaxes by 1 toward 0.
                    case 0: {
                        if (this.energy > -16) {
                            this.energy -= 2;
                        }
                        if (this.fadeStep != 0) {
                            if (this.fadeStep >= 0) {
                                --this.fadeStep;
                                break;
                            }
                            ++this.fadeStep;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 1: {
                        if (this.energy < 16) {
                            this.energy += 2;
                        }
                        if (this.fadeStep != 0) {
                            if (this.fadeStep >= 0) {
                                --this.fadeStep;
                                break;
                            }
                            ++this.fadeStep;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 2: {
                        if (this.fadeStep > -16) {
                            this.fadeStep -= 2;
                        }
                        if (this.energy != 0) {
                            if (this.energy < 0) {
                                ++this.energy;
                                break;
                            }
                            --this.energy;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 3: {
                        if (this.fadeStep < 16) {
                            this.fadeStep += 2;
                        }
                        if (this.energy != 0) {
                            if (this.energy < 0) {
                                ++this.energy;
                                break;
                            }
                            --this.energy;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
            }
            // A full lead of 16 shifts the view 55 pixels on x and 75 on y. For example, energy 8
            // gives 55*8/16 = 27 pixels.
            this.desiredCameraX = this.player.px - 111 + 55 * this.energy / 16 + this.offsetX;
            this.desiredCameraY = this.player.py - 151 + 75 * this.fadeStep / 16 + this.offsetY2;
        }
        // The camera moves at most 10 pixels per axis per call and never overshoots the desired
        // position.
        if (this.cameraX3 > this.desiredCameraX) {
            this.cameraX3 = Math.max(this.desiredCameraX, this.cameraX3 - 10);
        }
        else if (this.cameraX3 < this.desiredCameraX) {
            this.cameraX3 = Math.min(this.desiredCameraX, this.cameraX3 + 10);
        }
        if (this.cameraY3 > this.desiredCameraY) {
            this.cameraY3 = Math.max(this.desiredCameraY, this.cameraY3 - 10);
        }
        else if (this.cameraY3 < this.desiredCameraY) {
            this.cameraY3 = Math.min(this.desiredCameraY, this.cameraY3 + 10);
        }
        // If the minimum bound applies, the maximum is not checked, so the minimum wins when the
        // map is narrower than the view.
        final int n = this.ammo * 16;
        if (this.cameraX3 < n) {
            this.cameraX3 = n;
        }
        else {
            final int n2 = this.clipRight * 16 - 222;
            if (this.cameraX3 > n2) {
                this.cameraX3 = n2;
            }
        }
        final int n3 = this.bombs * 16;
        if (this.cameraY3 < n3) {
            this.cameraY3 = n3;
        }
        else {
            final int n4 = this.clipBottom * 16 - 302;
            if (this.cameraY3 > n4) {
                this.cameraY3 = n4;
            }
        }
        // Visible tile range with a 3-tile margin on each side. For example, cameraX3 = 160 gives
        // columns 10-3 = 7 through (160+222)/16+3 = 26.
        this.gold = this.cameraX3 / 16;
        this.bossHp = (this.cameraX3 + 222) / 16;
        this.offsetY = this.cameraY3 / 16;
        this.bossPhase = (this.cameraY3 + 302) / 16;
        this.gold -= 3;
        this.bossHp += 3;
        this.offsetY -= 3;
        this.bossPhase += 3;
    }

    /**
     * updateCamera can push the tile range outside the map, so this must run after it.
     */
    public final void clampVisibleArea() {
        if (this.gold < 0) {
            this.gold = 0;
        }
        if (this.bossHp > this.mapWidth) {
            this.bossHp = this.mapWidth;
        }
        if (this.offsetY < 0) {
            this.offsetY = 0;
        }
        if (this.bossPhase > this.mapHeight) {
            this.bossPhase = this.mapHeight;
        }
    }
}
