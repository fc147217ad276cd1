package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class Board extends GameCanvas implements Runnable, PlayerListener, Drawable {

	public int frameCounter;

        /**
         * loadLevel sets 2 when entering through a bottom-edge door or on level index 11, and 3
         * through a top-edge door.
         */
        public byte mode= 0;
        public boolean paused= false;

	public int cameraX2;

        public Script scriptParser;

	public TextTable helper         = null;

	/** Held state of the direction keys. */
	public boolean leftPressed = false, upPressed = false, downPressed = false, rightPressed = false;

	/** Set when a direction key goes down; cleared elsewhere once handled. */
	public boolean leftHit = false, upHit = false, downHit = false, rightHit = false;

	public boolean firePressed    = false;

	/** Key code 6 (left soft key). */
	public boolean backPressed = false;

	/** Key code 7 (right soft key). */
	public boolean attackPending  = false;

	public boolean anyKeyPressed    = false;
	public int heldKey        = 0;

    public byte[] tileFlags;

    /** Random seed of each level's layout, set on the first visit. */
    public long[] timestamps;

    public byte[] counters;

    public byte[] actorStates;

        public Vector activeActors;
        public Vector doorZones;
        public Vector enemies;

    public Vector pickups;

	/**
	 * tileMap is layer 3 (marker ids) and tileMap2 layer 2 (solid map), both in fine tiles, three
	 * per coarse cell and 16 pixels each.
	 */
	public byte[][] tileMap;
	public byte[][] tileMap2;

	public byte[] audioSettings;

	public byte[] savedObjects;

    public int checkpointId;

    /** Column of the player's start tile. */
    public int playerX;

    /** Row of the player's start tile. */
    public int eventCounter;

    /**
     * Per level: [0] grid rows, [1] grid columns; [2] and [3] go to generateMap.
     */
    public final int[][] levelParams;

    public final int[][] levelScript;

    /**
     * Per level: pairs of spawn probability (percent) and actor type.
     */
    public final int[][] enemySpawnTable;

    public final int[][][] levelEvents;

    public final int[][][] pickupTable;

    /**
     * Per grid cell: [0] occupied, [1]..[4] the room's tile columns and rows, inclusive, [5]..[8]
     * passage positions, and [11], [12], [13] the door, object and pickup flags.
     */
    public int[][][] animDefs;

    public Random random3;

    /**
     * Working layers 0-3 of loadLevel; null once loading ends.
     */
    public byte[][][] levelLayers;

    /**
     * Builds the coarse walk mask in tile units (six per grid cell), shifted by x1, y1: 1 is
     * solid, 0 open. Rooms are cleared from animDefs [1]..[4] inclusive; [5]..[8] give the row or
     * column of a passage to the left, up, right and down, negative meaning none. Left and upward
     * passages reach back across empty cells; right and downward ones stop at this cell's edge.
     */
    public final byte[][] createWalkMask(int rows, int columns, int x1, int y1, int x2, int y2) {
        byte[][] tile = new byte[y2 - y1][x2 - x1];
        for (int i = 0; i < tile.length; i++) {
            for (int j = 0; j < tile[0].length; j++) {
                tile[i][j] = 1;
            }
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (animDefs[i][j][0] != 0) {
                    // Clear the room's own area
                    for (int v = animDefs[i][j][3]; v <= animDefs[i][j][4]; v++) {
                        for (int h = animDefs[i][j][1]; h <= animDefs[i][j][2]; h++) {
                            tile[v - y1][h - x1] = 0;
                        }
                    }

                    // Passages towards the neighbouring cells
                    if (animDefs[i][j][5] >= 0) {
                        int back;
                        // Walks left past empty cells, so the passage starts right after the
                        // nearest occupied cell; the row must have one to the left, or the index
                        // goes below zero. With j = 5 and cells 4 and 3 empty, back ends at -2 and
                        // the passage starts at tile (5 - 2) * 6 = 18.
                        for (back = 0; animDefs[i][j + back - 1][0] == 0; back--) {}
                        // Horizontal passages are two tiles tall, vertical ones one tile wide.
                        for (int v = 0; v < 2; v++) {
                            for (int h = (j + back) * 6; h < animDefs[i][j][1]; h++) {
                                tile[animDefs[i][j][5] + v - y1][h - x1] = 0;
                            }
                        }
                    }
                    if (animDefs[i][j][6] >= 0) {
                        int back;
                        for (back = 0; animDefs[i + back - 1][j][0] == 0; back--) {}
                        for (int h = 0; h < 1; h++) {
                            for (int v = (i + back) * 6; v < animDefs[i][j][3]; v++) {
                                tile[v - y1][animDefs[i][j][6] + h - x1] = 0;
                            }
                        }
                    }
                    if (animDefs[i][j][7] >= 0) {
                        for (int v = 0; v < 2; v++) {
                            for (int h = animDefs[i][j][2]; h < (j + 1) * 6; h++) {
                                tile[animDefs[i][j][7] + v - y1][h - x1] = 0;
                            }
                        }
                    }
                    if (animDefs[i][j][8] >= 0) {
                        for (int h = 0; h < 1; h++) {
                            for (int v = animDefs[i][j][4]; v < (i + 1) * 6; v++) {
                                tile[v - y1][animDefs[i][j][8] + h - x1] = 0;
                            }
                        }
                    }
                }
            }
        }
        return tile;
    }

    /**
     * Expands layer 0 into layer 1, edge flags per coarse cell; layer 2, the solid map at three
     * times the resolution; and layer 3, marker ids. Only interior cells get flags, so layer 0
     * needs a solid border at least one cell wide.
     */
    public final void buildTileLayers() {
        int height = 0;
        int width = 0;
        width = levelLayers[0][0].length - 1;
        height = levelLayers[0].length - 1;

        // Edge flags of each cell
        levelLayers[1] = new byte[height + 1][width + 1];

        for (int lh = 1; lh <= (height - 1); lh++) {
            for (int h = 1; h <= (width - 1); h++) {
                if (levelLayers[0][lh][h] == 0) {
                    if (levelLayers[0][lh + 1][h] == 0) {
                        // An open cell over open floor gets 32 alone; the other flags apply only
                        // to solid cells.
                        levelLayers[1][lh][h] = 32;
                    }
                } else {
                    if (levelLayers[0][lh + 1][h] == 0) {
                        levelLayers[1][lh][h] |= 8;
                    }
                    if (levelLayers[0][lh][h + 1] == 0) {
                        levelLayers[1][lh][h] |= 1;
                    }
                    if (levelLayers[0][lh][h - 1] == 0) {
                        levelLayers[1][lh][h] |= 4;
                    }
                    if (levelLayers[0][lh - 1][h] == 0) {
                        levelLayers[1][lh][h] |= 0x10;
                    }
                }
            }
        }


        // Create and fill layers at three times the resolution
        levelLayers[2] = new byte[(height + 1) * 3][(width + 1) * 3];
        levelLayers[3] = new byte[(height + 1) * 3][(width + 1) * 3];

        for (int lh = 0; lh <= height; lh++) {
            for (int h = 0; h <= width; h++) {
                for (int lv = 0; lv < 3; lv++) {
                    for (int v = 0; v < 3; v++) {
                        levelLayers[2][lh * 3 + lv][h * 3 + v] = levelLayers[0][lh][h];
                    }
                }

                switch (levelLayers[1][lh][h]) {
                    case 32:
                        levelLayers[3][lh * 3 + 1][h * 3 + 1] = 10;
                        break;
                    default:
                        if ((levelLayers[1][lh][h] & 8) != 0) {
                            // 20% of floor edges get 5 or 6, split on the sign of nextInt with
                            // zero counting as 6; the rest get 3 twice as often as 4, since abs(n
                            // % 3) - 1 clamped at 0 gives 0, 0, 1.
                            if (Math.abs(random3.nextInt() % 100) < 20) {
                                if ((random3.nextInt()) > 0) {
                                    levelLayers[3][lh * 3 + 1][h * 3 + 1] = 5;
                                } else {
                                    levelLayers[3][lh * 3 + 1][h * 3 + 1] = 6;
                                }
                            } else {
                                levelLayers[3][lh * 3 + 1][h * 3 + 1] = (byte) (Math.max(0, Math.abs(random3.nextInt() % 3) - 1) + 3);
                            }
                            // Markers for a solid cell's exposed sides go into the 3x3 block of
                            // the cell above it.
                            levelLayers[3][(lh - 1) * 3 + 2][h * 3 + 1] = 7;
                        }
                        if ((levelLayers[1][lh][h] & 1) != 0) {
                            levelLayers[3][(lh - 1) * 3 + 1][h * 3 + 2] = 1;
                        }
                        if ((levelLayers[1][lh][h] & 4) != 0) {
                            levelLayers[3][(lh - 1) * 3 + 1][h * 3] = 2;
                        }
                        if ((levelLayers[1][lh][h] & 0x10) != 0) {
                            levelLayers[3][(lh - 1) * 3][h * 3 + 1] = 8;
                        }
                        break;
                }
            }
        }

        // Extend every solid cell three rows upwards
        for (int lh = 3; lh <= (height * 3); lh++) {
            for (int h = 0; h <= (width * 3); h++) {
                if (levelLayers[2][lh][h] != 0) {
                    levelLayers[2][lh - 1][h] = levelLayers[2][lh][h];
                    levelLayers[2][lh - 2][h] = levelLayers[2][lh][h];
                    levelLayers[2][lh - 3][h] = levelLayers[2][lh][h];
                }
            }
        }
    }

    public final void loadLevel(int level, int executeEvent) {
        levelLayers = new byte[5][][];
        // Callers pass levels as negative numbers: -1 is index 0, -12 is index 11.
        level = (-level) - 1;

        int levelTiles = levelParams[level][0];
        int horizontalTiles = levelParams[level][1];

        // The seed is stored on the first visit, so the same draws repeat and a revisited level
        // gets the same layout.
        if (timestamps[level] == 0L) {
            timestamps[level] = System.currentTimeMillis();
        }
        random3 = new Random((timestamps[level]));

        if (level == 11) {
            // Fixed layout
            byte[][] terrain = new byte[18][11];
            for (int lv = 0; lv < terrain.length; lv++) {
                for (int v = 0; v < terrain[0].length; v++) {
                    terrain[lv][v] = 1;
                }
            }

            for (int lv = 2; lv < 5; lv++) {
                for (int v = 4; v < 7; v++) {
                    terrain[lv][v] = 0;
                }
            }
            for (int lv = 5; lv < 12; lv++) {
                for (int v = 2; v < 9; v++) {
                    terrain[lv][v] = 0;
                }
            }
            for (int lv = 12; lv < 16; lv++) {
                for (int v = 4; v < 7; v++) {
                    terrain[lv][v] = 0;
                }
            }
            levelLayers[0] = terrain;

            buildTileLayers();

            // Actors come from these definitions only when there are no saved objects; an
            // actorStates value of 2 for the id suppresses one.
            if (savedObjects == null) {
                int[][] definitions = {{0, 264, 176, 7, 8, 1, 10000, 10000, 10000}};
                for (int m = 0; m < definitions.length; m++) {
                    if (actorStates[definitions[m][0]] != 2) {
                        activeActors.addElement(new Unit(definitions[m][1], definitions[m][2], definitions[m][3], definitions[m][4], (byte) definitions[m][0], definitions[m][5] != 0, definitions[m][6], definitions[m][7], definitions[m][8]));
                    }
                }
            }

            playerX = 16;
            eventCounter = 43;
            mode = 2;

            // Zone is {id, left, top, right, bottom} in pixels, 16 per fine tile: here 240, 704,
            // 288, 720. It is added only when tileFlags[153] is non-zero.
            int[][] objectGroups = {{153, (playerX - 1) * 16, (eventCounter + 1) * 16, (playerX + 2) * 16, (eventCounter + 2) * 16}};

            for (int m = 0; m < objectGroups.length; m++) {
                if (tileFlags[objectGroups[m][0]] != 0) {
                    doorZones.addElement(objectGroups[m]);
                }
            }
            levelLayers[3][eventCounter][playerX] = 15;

            levelLayers[3][30][18] = 16;
            levelLayers[3][44][13] = 19;
            levelLayers[3][41][13] = 19;
            levelLayers[3][38][13] = 19;
            levelLayers[3][35][13] = 19;

            levelLayers[3][44][20] = 19;
            levelLayers[3][41][20] = 19;
            levelLayers[3][38][20] = 19;
            levelLayers[3][35][20] = 19;

            levelLayers[3][10][20] = 18;
            levelLayers[3][14][16] = 18;
            levelLayers[3][22][20] = 18;
            levelLayers[3][28][17] = 18;
            levelLayers[3][32][16] = 18;

            levelLayers[3][26][10] = 17;
            levelLayers[3][26][25] = 17;
            levelLayers[3][20][10] = 17;
            levelLayers[3][20][25] = 17;
            levelLayers[3][11][14] = 17;
            levelLayers[3][11][21] = 17;

            // Sets fine rows 0-11, columns 4-24 solid after the layers are built, so the extension
            // pass does not touch them.
            for (int lv = 0; lv < 12; lv++) {
                for (int v = 4; v < 25; v++) {
                    levelLayers[2][lv][v] = 1;
                }
            }
            levelLayers[3][23][16] = 22;
            levelLayers[3][30][11] = 21;
            levelLayers[3][31][23] = 22;
            levelLayers[3][28][18] = 21;

        } else {
            generateMap(levelTiles, horizontalTiles, levelParams[level][2], levelParams[level][3]);

            // Bounding box of all occupied cells
            int x1 = horizontalTiles * 6;
            int x2 = 0;
            int y1 = levelTiles * 6;
            int y2 = 0;

            for (int lv = 0; lv < levelTiles; lv++) {
                for (int v = 0; v < horizontalTiles; v++) {
                    if (animDefs[lv][v][0] != 0) {
                        x1 = Math.min(x1, animDefs[lv][v][1]);
                        x2 = Math.max(x2, animDefs[lv][v][2]);
                        y1 = Math.min(y1, animDefs[lv][v][3]);
                        y2 = Math.max(y2, animDefs[lv][v][4]);
                    }
                }
            }

            // Two solid tiles of margin on each side; the right and bottom bounds are inclusive,
            // so +3 leaves two beyond them. Room columns 4..15 give x1 = 2, x2 = 18 and a 16-wide
            // mask.
            x1 -= 2;
            y1 -= 2;
            x2 += 3;
            y2 += 3;
            levelLayers[0] = createWalkMask(levelTiles, horizontalTiles, x1, y1, x2, y2);

            buildTileLayers();

            // Per grid row, the number of occupied cells still free of a door; the picks below
            // rely on it matching the [11] flags, so every flag set must decrement it.
            int[] roomDistribution = new int[levelTiles];
            int[] midfieldDistribution = new int[horizontalTiles];

            for (int lv = 0; lv < levelTiles; lv++) {
                for (int v = 0; v < horizontalTiles; v++) {
                    if (animDefs[lv][v][0] != 0) {
                        roomDistribution[lv]++;
                        midfieldDistribution[v]++;
                    }
                }
            }

            int column = 0;
            int row = 0;
            int doorId = 300;
            int scriptPos = 0;
            int doorIndex = 0;
            // levelScript entries are command, direction, then arguments (one for -1, two for 1,
            // none otherwise); a command of 0 ends the list.
            int command = levelScript[level][0];
            scriptPos++;

            // Place one door per script entry in a randomly chosen room
            while (command != 0) {
                boolean searching = true;
                int direction = levelScript[level][scriptPos];
                scriptPos++;
                int ex;
                int ey;

                // A non-zero direction puts the door at a room's bottom edge, picked from the
                // lowest row with free rooms; zero puts it at the top edge, picked from the
                // highest.
                if (direction != 0) {
                    for (int v = (levelTiles - 1); v >= 0 && searching; v--) {
                        int sumDistribution;
                        if ((sumDistribution = roomDistribution[v]) > 0) {
                            // pick is 1..count and drops only on free rooms, so it reaches 0
                            // exactly on a free room. If no row has one left, row and column keep
                            // the previous choice.
                            int pick = Math.abs(random3.nextInt() % sumDistribution) + 1;
                            for (int lv = 0; lv < horizontalTiles && searching; lv++) {
                                if (animDefs[v][lv][0] != 0 && animDefs[v][lv][11] == 0) {
                                    pick--;
                                }
                                if (pick == 0) {
                                    animDefs[v][lv][11] = 1;
                                    roomDistribution[v]--;

                                    column = lv;
                                    row = v;
                                    searching = false;
                                }
                            }
                        }
                    }

                    // ex is the fine column of the room centre: room columns 8..13 with x1 = 2
                    // give 3 * (10 - 2) = 24, a zone from pixel 384 to 432.
                    int xOffset = 3 * (animDefs[row][column][1] + (animDefs[row][column][2] - animDefs[row][column][1]) / 2 - x1);
                    int yOffset = 3 * (animDefs[row][column][4] - y1);

                    ex = xOffset;
                    ey = yOffset - 1;

                    xOffset++;
                    yOffset -= 2;

                    levelLayers[3][yOffset][xOffset] = 15;

                    // The door whose index equals executeEvent is where the player enters; for a
                    // bottom door the start tile is the marker tile itself.
                    if (doorIndex == executeEvent) {
                        playerX = ex + 1;
                        eventCounter = ey - 1;
                        mode = 2;
                    }

                } else {
                    for (int v = 0; v < levelTiles && searching; v++) {
                        int sumDistribution;
                        if ((sumDistribution = roomDistribution[v]) > 0) {
                            int pick = Math.abs(random3.nextInt() % sumDistribution) + 1;
                            for (int lv = 0; lv < horizontalTiles && searching; lv++) {
                                if (animDefs[v][lv][0] != 0 && animDefs[v][lv][11] == 0) {
                                    pick--;
                                }
                                if (pick == 0) {
                                    animDefs[v][lv][11] = 1;
                                    roomDistribution[v]--;

                                    column = lv;
                                    row = v;
                                    searching = false;
                                }
                            }
                        }
                    }

                    int xOffset = 3 * (animDefs[row][column][1] + (animDefs[row][column][2] - animDefs[row][column][1]) / 2 - x1);
                    int yOffset = 3 * (animDefs[row][column][3] - y1);

                    ex = xOffset;
                    ey = yOffset;

                    xOffset++;
                    yOffset -= 2;

                    levelLayers[3][yOffset][xOffset] = 9;

                    if (doorIndex == executeEvent) {
                        playerX = ex + 1;
                        // For a top door the player starts five fine rows below the marker.
                        eventCounter = ey + 2 + 1;
                        mode = 3;
                    }
                }

                switch (command) {
                    case -1:
                        {
                            // The argument of -1 is skipped, not stored.
                            int[] newEvent = {doorId, 10};
                            scriptPos++;
                            enemies.addElement(newEvent);
                            break;
                        }
                    case 1:
                        {
                            int[] newEvent = {doorId, 11, levelScript[level][scriptPos], levelScript[level][scriptPos + 1]};
                            scriptPos += 2;
                            enemies.addElement(newEvent);
                            break;
                        }
                    default:
                        break;
                }

                // Door zone in pixels, three fine tiles wide and one tall, from (ex, ey).
                int[] newBarrier = {doorId, ex * 16, ey * 16, (ex + 3) * 16, (ey + 1) * 16};

                doorZones.addElement(newBarrier);

                // Door ids run from 300 in script order.
                doorId++;
                command = levelScript[level][scriptPos];
                scriptPos++;
                doorIndex++;
            }

            // Randomly put objects on the remaining rooms
            for (int v = levelTiles - 1; v >= 0; v--) {
                int sumDistribution = roomDistribution[v];
                for (int lv = 0; lv < horizontalTiles; lv++) {
                    if (animDefs[v][lv][0] != 0 && animDefs[v][lv][11] == 0
                            && animDefs[v][lv][12] == 0) {
                        // 20% of rooms get a type-18 marker at a random tile, otherwise 20% a
                        // type-16 at the centre, 16% overall; flag [12] allows at most one per
                        // room.
                        if (20 > Math.abs(random3.nextInt() % 100)) {
                            animDefs[v][lv][12] = 1;
                            roomDistribution[v]--;

                            int xOffset = 3 * ((animDefs[v][lv][1]) - x1)
                                    + 3 * Math.abs(random3.nextInt() % ((animDefs[v][lv][2]) - (animDefs[v][lv][1]) - 1)) + 2;
                            int yOffset = 3 * ((animDefs[v][lv][3]) - y1)
                                    + 3 * Math.abs(random3.nextInt() % ((animDefs[v][lv][4]) - (animDefs[v][lv][3]) - 1)) + 2;

                            levelLayers[3][yOffset][xOffset] = 18;
                        } else if (20 > Math.abs(random3.nextInt() % 100)) {
                            animDefs[v][lv][12] = 1;
                            roomDistribution[v]--;

                            int xOffset = 3 * ((animDefs[v][lv][1]) - x1) + 3 * ((animDefs[v][lv][2]) - (animDefs[v][lv][1]) + 1) / 2 + 2;
                            int yOffset = 3 * ((animDefs[v][lv][3]) - y1) + 3 * ((animDefs[v][lv][4]) - (animDefs[v][lv][3])) / 2 + 3;

                            levelLayers[3][yOffset][xOffset] = 16;
                        }
                    }
                }
                roomDistribution[v] = sumDistribution;
            }

            // Recount the rooms without a door
            for (int v = 0; v < levelTiles; v++) {
                roomDistribution[v] = 0;
            }

            for (int v = 0; v < horizontalTiles; v++) {
                midfieldDistribution[v] = 0;
            }

            for (int v = 0; v < levelTiles; v++) {
                for (int lv = 0; lv < horizontalTiles; lv++) {
                    if (animDefs[v][lv][0] != 0 && animDefs[v][lv][11] == 0) {
                        roomDistribution[v]++;
                        midfieldDistribution[lv]++;
                    }
                }
            }

            // Place the pickups in random rooms
            for (int m = 0; m < pickupTable[level + 12].length; m++) {
                boolean exec = false;

                for (int v = 0; v < roomDistribution.length && !exec; v++) {
                    if (roomDistribution[v] > 0) {
                        exec = true;
                    }
                }
                if (!exec) {
                    break;
                }

                int ey;
                do {
                    // Rejection-samples a row with free rooms; the check above guarantees one
                    // exists, so this ends.
                    ey = Math.abs(random3.nextInt() % roomDistribution.length);
                } while (roomDistribution[ey] <= 0);
                int pick = Math.abs(random3.nextInt() % roomDistribution[ey]) + 1;

                int d1 = 0;

                while (d1 < horizontalTiles) {
                    if (animDefs[ey][d1][0] != 0 && animDefs[ey][d1][11] == 0
                            && animDefs[ey][d1][13] == 0) {
                        pick--;
                    }
                    if (pick != 0) {
                        d1++;
                        continue;
                    }

                    animDefs[ey][d1][13] = 1;
                    roomDistribution[ey]--;

                    int xOffset = 3 * ((animDefs[ey][d1][1]) + ((animDefs[ey][d1][2]) - (animDefs[ey][d1][1])) / 2 - x1);
                    int yOffset = 3 * ((animDefs[ey][d1][3]) + ((animDefs[ey][d1][4]) - (animDefs[ey][d1][3])) / 2 - y1);

                    int[] pickupEvent = pickupTable[level + 12][m];

                    // The table entry itself receives the pixel position of the room centre. A
                    // pickup whose counters entry is non-zero is not added, yet its room stays
                    // taken.
                    if (counters[pickupEvent[0]] == 0) {
                        pickupEvent[1] = xOffset * 16;
                        pickupEvent[2] = yOffset * 16;

                        pickups.addElement(pickupEvent);
                    }
                    break;
                }
            }

            tileMap2 = levelLayers[2];
            tileMap = levelLayers[3];
            fillTerrain(1);

            if (savedObjects == null) {
                // Spawn enemies on every tile of the rooms without a door
                for (int v = 0; v < levelTiles; v++) {
                    int sumDistribution = roomDistribution[v];

                    // Each row's budget is its count after pickups, but rooms qualify on the door
                    // flag alone, so the first doorless rooms in the row are filled, pickup rooms
                    // included.
                    for (int lv = 0; lv < horizontalTiles && sumDistribution > 0; lv++) {
                        if (animDefs[v][lv][0] != 0 && animDefs[v][lv][11] == 0) {

                            sumDistribution--;

                            // The room's bottom row is excluded; each tile rolls at the centre of
                            // its 3x3 block.
                            for (int y = animDefs[v][lv][3]; y < animDefs[v][lv][4]; y++) {
                                for (int x = animDefs[v][lv][1]; x <= animDefs[v][lv][2]; x++) {
                                    int tileX = 3 * (x - x1) + 1;
                                    int tileY = 3 * (y - y1) + 1;

                                    int u = 0;
                                    // Pairs are tried in order and the first roll below its
                                    // percentage spawns, at most one per tile. With {30, 4, 50,
                                    // 7}: type 4 at 30%, type 7 at 35%, nothing at 35%.
                                    while (u < enemySpawnTable[level].length) {
                                        if (Math.abs(random3.nextInt() % 100) >= enemySpawnTable[level][u]) {
                                            u += 2;
                                            continue;
                                        }
                                        Unit s = new Unit(0, 0, enemySpawnTable[level][u + 1], 8, (byte) 0, true, 10000, 10000, 10000);

                                        placeAt(s, tileX, tileY);

                                        s.markOccupancy();

                                        activeActors.addElement(s);

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            fillTerrain(0);
        }

        tileMap2 = levelLayers[2];
        tileMap = levelLayers[3];

        stampShapes(tileMap2, tileMap);

        for (int u = 0; u < levelEvents[level].length; u++) {
            enemies.addElement(levelEvents[level][u]);
        }

        // Only layers 2 and 3 outlive loading, through tileMap2 and tileMap.
        levelLayers = (byte[][][]) null;
    }

        public final void keyPressed(int keyCode) {
                if (!paused) {
			anyKeyPressed = true;

			// Soft keys match by absolute value, so 6 and -6 both count; they skip heldKey and the
			// direction flags.
			if(Math.abs(keyCode) == 6) {
				backPressed = true;
				return;

			}
			if(Math.abs(keyCode) == 7) {
				attackPending = true;
				return;

			}
			heldKey = keyCode;

			switch(getGameAction(keyCode)) {
			case Canvas.LEFT:
				leftPressed = true;
				leftHit = true;
				break;

			case Canvas.DOWN:
				downPressed = true;
				downHit = true;
				break;
			case Canvas.UP:
				upPressed = true;
				upHit = true;
				break;

			case Canvas.RIGHT:
				rightPressed = true;
				rightHit = true;
				break;

			case Canvas.FIRE:
				firePressed = true;
				break;

			default:
				break;
			}
			return;
		}
		// Any key resumes from pause
		paused = false;

		if(audioSettings != null) {
			audioSettings[2] = 0;
			setMusicVolume(audioSettings[2]);
		}
    }

    public final void keyReleased(int keyCode) {
		if(keyCode == 6) return;
		if(keyCode == 7) return;

		// Only the held flags are cleared; the hit flags and firePressed stay set.
		switch(getGameAction(keyCode)) {
		case Canvas.LEFT:
			leftPressed = false;
			return ;
		case Canvas.RIGHT:
			rightPressed = false;
			break;
		case Canvas.DOWN:
			downPressed = false;
			return ;
		case Canvas.UP:
			upPressed = false;
			return ;
		default:
			break;
		}
    }
}
