package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Holds the current map, its collision grid, door zones and the room generator. Grid arrays are
 * indexed [row][column] throughout.
 */
public final class Board extends GameCanvas implements Runnable, PlayerListener, Drawable {
    public int frameCounter;
    /** Facing of the player when a map is entered. */
    public byte startFacing = 0;
    public boolean creditsAtEnd = false;
    public int subState;
    public Animation primaryAnimation;
    public Animation secondaryAnimation;
    public Overlay overlay = null;
    /** Zone rectangles, each as {type, x1, y1, x2, y2}. */
    public Vector doorZones;
    public int mapWidth;
    /** Tile codes of the current map, indexed [row][column]. */
    public byte[][] tileMap;
    /** 1 where a cell is blocked, indexed [row][column]. */
    public byte[][] collisionMap;
    public int score;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int targetViewX;
    public int targetViewY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    public int shakeX;
    public int shakeY;
    public int shakeTimer;
    /** The zone left out of each group, chosen once at random. */
    public byte[] skippedZones;
    /** Maps a tile code to its footprint kind. */
    public final byte[] tileTypes;
    public int startX;
    public int startY;
    /** Which entrance the player comes through. */
    public int entranceIndex;
    /**
     * Room grid: [0] present, [1]/[2] left/right column, [3]/[4] top/bottom row,
     * [5] link row to the left, [6] link column upwards, [7] link row to the right,
     * [8] link column downwards, [9] reachable, [10] visited.
     */
    public int[][][] roomGrid;
    public Random random;

    /**
     * Sets the start cell and facing for the chosen entrance. Entrance values without a case leave
     * startX, startY and startFacing unchanged.
     */
    public final void enterStage1() {
        switch (entranceIndex) {
            case 0:
                startX = 28;
                startY = 37;
                startFacing = 2;
                return;
            case 1:
                startX = 32;
                startY = 7;
                startFacing = 0;
                return;
            case 2:
                startX = 33;
                startY = 28;
                startFacing = 0;
                break;
            default:
                break;
        }
    }

    public final void enterStage2() {
        switch (entranceIndex) {
            case 0:
                startX = 5;
                startY = 35;
                startFacing = 1;
                break;
            case 1:
                startX = 40;
                startY = 28;
                startFacing = 0;
                break;
            default:
                break;
        }
        // Both items are added for every entrance, including values without a case.
        addItem(new Item(180000));
        addItem(new Item(180000));
    }

    public final void enterStage3() {
        switch (entranceIndex) {
            case 0:
                startX = 10;
                startY = 47;
                startFacing = 2;
                break;
            case 1:
                startX = 40;
                startY = 40;
                startFacing = 1;
                break;
            default:
                break;
        }
        addItem(new Item(180000));
        addItem(new Item(180000));
    }

    public final void enterStage4() {
        switch (entranceIndex) {
            case 0:
                startX = 4;
                startY = 29;
                startFacing = 1;
                return;
            case 1:
                startX = 43;
                startY = 31;
                startFacing = 0;
                break;
            default:
                break;
        }
    }

    public final void enterStage5() {
        switch (entranceIndex) {
            case 0:
                startX = 3;
                startY = 40;
                startFacing = 1;
                return;
            case 1:
                startX = 2;
                startY = 15;
                startFacing = 0;
                break;
            default:
                break;
        }
    }

    public final void enterStage6() {
        switch (entranceIndex) {
            case 0:
                startX = 2;
                startY = 19;
                startFacing = 1;
                break;
            case 1:
                startX = 25;
                startY = 20;
                startFacing = 0;
                break;
            default:
                break;
        }
        // The skipped indices are drawn only while the array is empty, so re-entering keeps the
        // same choice. skippedZones must not be null here.
        if (skippedZones.length == 0) {
            skippedZones = new byte[5];
            skippedZones[0] = (byte) randomInt(3);
            skippedZones[1] = (byte) randomInt(2);
            skippedZones[2] = (byte) randomInt(4);
            skippedZones[3] = (byte) randomInt(3);
            skippedZones[4] = (byte) randomInt(4);
        }
        // Every zone of a group is added except the skipped one
        int[][] firstGroup = {{68, 128, 384, 144, 432}, {68, 128, 512, 144, 576}, {68, 128, 640, 144, 704}};
        // The bound passed to randomInt for each of the first four groups matches that group's
        // size: 3, 2, 4 and 3.
        for (int index = 0; index < firstGroup.length; index++) {
            if (skippedZones[0] != index) {
                // Zones are appended, so doorZones keeps whatever entries it already held.
                doorZones.addElement(firstGroup[index]);
            }
        }
        int[][] secondGroup = {{69, 288, 112, 304, 192}, {69, 272, 528, 304, 592}};
        for (int index = 0; index < secondGroup.length; index++) {
            if (skippedZones[1] != index) {
                doorZones.addElement(secondGroup[index]);
            }
        }
        int[][] thirdGroup = {{70, 448, 32, 464, 96}, {70, 448, 192, 464, 256}, {70, 448, 336, 464, 400},
                {70, 448, 560, 464, 624}};
        for (int index = 0; index < thirdGroup.length; index++) {
            if (skippedZones[2] != index) {
                doorZones.addElement(thirdGroup[index]);
            }
        }
        int[][] fourthGroup = {{71, 608, 224, 624, 288}, {71, 608, 368, 624, 432}, {71, 608, 624, 624, 688}};
        for (int index = 0; index < fourthGroup.length; index++) {
            if (skippedZones[3] != index) {
                doorZones.addElement(fourthGroup[index]);
            }
        }
        addItem(new Item(180000));
    }

    public final void enterStage7() {
        switch (entranceIndex) {
            case 0:
                startX = 25;
                startY = 10;
                startFacing = 1;
                break;
            case 1:
                startX = 4;
                startY = 18;
                startFacing = 0;
                break;
            default:
                break;
        }
        addItem(new Item(180000));
        addItem(new Item(180000));
    }

    public final void enterStage8() {
        switch (entranceIndex) {
            case 0:
                startX = 55;
                startY = 15;
                startFacing = 1;
                break;
            case 1:
                startX = 8;
                startY = 5;
                startFacing = 0;
                break;
            case 2:
                startX = 36;
                startY = 29;
                startFacing = 0;
                break;
            default:
                break;
        }
        addItem(new Item(180000));
    }

    public final void enterStage9() {
        switch (entranceIndex) {
            case 0:
                startX = 52;
                startY = 6;
                startFacing = 1;
                return;
            case 1:
                startX = 4;
                startY = 6;
                startFacing = 0;
                return;
            case 2:
                startX = 48;
                startY = 52;
                startFacing = 0;
                break;
            default:
                break;
        }
    }

    public final void enterStage10() {
        switch (entranceIndex) {
            case 0:
                startX = 52;
                startY = 52;
                startFacing = 1;
                return;
            case 1:
                startX = 40;
                startY = 13;
                startFacing = 0;
                break;
            default:
                break;
        }
    }

    public final void enterStage11() {
        switch (entranceIndex) {
            case 0:
                startX = 2;
                startY = 57;
                startFacing = 1;
                break;
            case 1:
                startX = 53;
                startY = 56;
                startFacing = 0;
                break;
            default:
                break;
        }
        addItem(new Item(180000));
    }

    /** Marks the cells covered by the tile at (row, col) as blocked. */
    public final void markTileFootprint(int row, int col) {
        // The footprint is chosen by tileTypes of the tile code, not by the code itself, and is
        // placed around the anchor (row, col). Types without a case block nothing here.
        switch (tileTypes[tileMap[row][col]]) {
            case 31:
                // Only the cells one left and four right of the anchor are blocked; the anchor and
                // the cells between stay open.
                collisionMap[row][col - 1] = 1;
                collisionMap[row][col + 4] = 1;
                break;
            case 32:
            case 33:
                collisionMap[row][col] = 1;
                // Only some types check the map edge. For the others the whole footprint must lie
                // inside the map.
                if (col + 1 < mapWidth) {
                    collisionMap[row][col + 1] = 1;
                }
                break;
            case 34:
                // An out-of-range index stops the writes midway: cells already set stay blocked
                // and the rest are skipped.
                try {
                    collisionMap[row - 1][col - 2] = 1;
                    collisionMap[row - 1][col - 1] = 1;
                    collisionMap[row - 1][col] = 1;
                    collisionMap[row - 1][col + 1] = 1;
                    collisionMap[row][col - 2] = 1;
                    collisionMap[row][col - 1] = 1;
                    collisionMap[row][col] = 1;
                    collisionMap[row][col + 1] = 1;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 35:
                collisionMap[row][col] = 1;
                if (col + 1 < collisionMap[0].length) {
                    collisionMap[row][col + 1] = 1;
                }
                if (row + 1 < collisionMap.length) {
                    collisionMap[row + 1][col] = 1;
                    if (col + 1 < collisionMap[0].length) {
                        collisionMap[row + 1][col + 1] = 1;
                    }
                }
                break;
            case 36:
                collisionMap[row][col] = 1;
                collisionMap[row][col + 1] = 1;
                collisionMap[row][col + 2] = 1;
                break;
            case 38:
                collisionMap[row][col] = 1;
                break;
            case 39:
                collisionMap[row][col] = 1;
                if (col + 1 < mapWidth) {
                    collisionMap[row][col + 1] = 1;
                }
                if (col + 2 < mapWidth) {
                    collisionMap[row][col + 2] = 1;
                }
                break;
            case 40:
                // The anchor row needs row > 0 and the upper row needs row >= 2, so this shape
                // never touches row 0.
                if (row > 0) {
                    collisionMap[row][col] = 1;
                    collisionMap[row][col + 3] = 1;
                }
                if (row - 1 > 0) {
                    collisionMap[row - 1][col] = 1;
                    collisionMap[row - 1][col + 1] = 1;
                    collisionMap[row - 1][col + 2] = 1;
                    collisionMap[row - 1][col + 3] = 1;
                }
                break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                collisionMap[row][col] = 1;
                break;
            case 46:
                collisionMap[row][col - 1] = 1;
                collisionMap[row][col] = 1;
                collisionMap[row][col + 1] = 1;
                collisionMap[row][col + 2] = 1;
                collisionMap[row + 1][col - 1] = 1;
                collisionMap[row + 1][col] = 1;
                collisionMap[row + 1][col + 1] = 1;
                collisionMap[row + 1][col + 2] = 1;
                collisionMap[row + 2][col - 1] = 1;
                collisionMap[row + 2][col] = 1;
                collisionMap[row + 2][col + 1] = 1;
                collisionMap[row + 2][col + 2] = 1;
                break;
            case 47:
                collisionMap[row - 2][col] = 1;
                collisionMap[row - 2][col + 1] = 1;
                collisionMap[row - 1][col - 2] = 1;
                collisionMap[row - 1][col - 1] = 1;
                collisionMap[row - 1][col] = 1;
                collisionMap[row - 1][col + 1] = 1;
                collisionMap[row - 1][col + 2] = 1;
                collisionMap[row][col - 3] = 1;
                collisionMap[row][col - 2] = 1;
                collisionMap[row][col - 1] = 1;
                collisionMap[row][col] = 1;
                collisionMap[row][col + 1] = 1;
                collisionMap[row][col + 2] = 1;
                collisionMap[row + 1][col - 2] = 1;
                collisionMap[row + 1][col - 1] = 1;
                collisionMap[row + 1][col] = 1;
                break;
            case 48:
                collisionMap[row][col] = 1;
                collisionMap[row][col + 1] = 1;
                collisionMap[row][col + 2] = 1;
                collisionMap[row + 1][col - 1] = 1;
                collisionMap[row + 1][col] = 1;
                collisionMap[row + 1][col + 1] = 1;
                collisionMap[row + 1][col + 2] = 1;
                break;
            case 49:
                collisionMap[row - 1][col - 1] = 1;
                collisionMap[row - 1][col] = 1;
                collisionMap[row - 1][col + 1] = 1;
                collisionMap[row][col - 1] = 1;
                collisionMap[row][col] = 1;
                collisionMap[row][col + 1] = 1;
                collisionMap[row][col + 2] = 1;
                collisionMap[row + 1][col - 1] = 1;
                collisionMap[row + 1][col] = 1;
                collisionMap[row + 1][col + 1] = 1;
                collisionMap[row + 1][col + 2] = 1;
                break;
            case 50:
                collisionMap[row - 1][col - 1] = 1;
                collisionMap[row - 1][col] = 1;
                collisionMap[row - 1][col + 1] = 1;
                collisionMap[row][col - 1] = 1;
                collisionMap[row][col] = 1;
                collisionMap[row][col + 1] = 1;
                break;
            case 51:
                collisionMap[row - 1][col] = 1;
                collisionMap[row][col] = 1;
                collisionMap[row + 1][col] = 1;
                collisionMap[row - 2][col - 1] = 1;
                collisionMap[row - 1][col - 1] = 1;
                collisionMap[row][col - 1] = 1;
                collisionMap[row - 2][col - 2] = 1;
                collisionMap[row - 1][col - 2] = 1;
                collisionMap[row][col - 2] = 1;
                collisionMap[row - 2][col - 3] = 1;
                collisionMap[row - 1][col - 3] = 1;
                collisionMap[row][col - 3] = 1;
                collisionMap[row - 1][col + 1] = 1;
                collisionMap[row][col + 1] = 1;
                collisionMap[row + 1][col + 1] = 1;
                collisionMap[row - 1][col + 2] = 1;
                collisionMap[row][col + 2] = 1;
                collisionMap[row + 1][col + 2] = 1;
                collisionMap[row][col + 3] = 1;
                break;
            default:
                break;
        }
        // Tile code 42 blocks its own cell whatever its type.
        if (tileMap[row][col] == 42) {
            collisionMap[row][col] = 1;
        }
    }

    /**
     * Moves the actor to the nearest free cell around its own tile, which may be the tile it is
     * on.
     */
    public final void snapToFreeCell(Actor actor) {
        placeNear(actor, actor.tileX, actor.tileY);
    }

    /**
     * tileX and tileY are set before syncPosition so the position follows the new cell.
     */
    public final void placeNear(Actor actor, int x, int y) {
        byte[] cell = findFreeCell(actor, x, y);
        actor.tileX = cell[0];
        actor.tileY = cell[1];
        actor.syncPosition();
    }

    /**
     * Searches outwards from (x, y) by growing Manhattan distance for the first
     * cell where the actor's whole footprint is free; returns {x, y}.
     */
    public final byte[] findFreeCell(Actor actor, int x, int y) {
        // {0, 0} is returned when no cell within distance 99 fits. Cells are stored as bytes, so a
        // column or row above 127 comes back negative.
        byte[] cell = {0, 0};
        int maxX = x;
        int minX = x;
        int maxY = y;
        int minY = y;
        // The box grows by one each round and is clamped to the map, so it always holds every cell
        // at the current distance. Within one distance the upper row wins, then the leftmost
        // column.
        for (int distance = 0; distance < 100; distance++) {
            for (int row = minY; row <= maxY; row++) {
                for (int col = minX; col <= maxX; col++) {
                    if (Math.abs(row - y) + Math.abs(col - x) == distance) {
                        boolean free = true;
                        // The footprint reaches right and down from the candidate cell,
                        // widthInTiles by heightInTiles cells.
                        for (int dy = 0; dy < actor.heightInTiles && free; dy++) {
                            for (int dx = 0; dx < actor.widthInTiles && free; dx++) {
                                if (collisionMap[row + dy][col + dx] != 0) {
                                    free = false;
                                }
                            }
                        }
                        if (free) {
                            cell[0] = (byte) col;
                            cell[1] = (byte) row;
                            return cell;
                        }
                    }
                }
            }
            minX = Math.max(minX - 1, 0);
            minY = Math.max(minY - 1, 0);
            maxX = Math.min(maxX + 1, collisionMap[0].length - 1);
            maxY = Math.min(maxY + 1, collisionMap.length - 1);
        }
        return cell;
    }

    /** Blocks in target the area that each large object in objects covers. */
    public final void markObjectFootprints(byte[][] target, byte[][] objects) {
        // objects must have at least one row, and its width is taken from row 0.
        int width = objects[0].length;
        int height = objects.length;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                switch (objects[row][col]) {
                    case 17:
                        // Each object code sits at the bottom-right corner of its rectangle. Code
                        // 17 at row 10, column 8 blocks rows 6 to 10 and columns 5 to 8.
                        fillRect(target, col - 3, row - 4, 4, 5);
                        break;
                    case 19:
                        fillRect(target, col - 1, row - 3, 2, 4);
                        break;
                    case 20:
                        fillRect(target, col - 2, row - 2, 3, 3);
                        break;
                    case 22:
                        fillRect(target, col - 2, row - 2, 3, 3);
                        // Clearing after the fill leaves the top-left corner of the 3x3 open, and
                        // it also clears any earlier block on that cell. Unlike fillRect this
                        // write is not guarded, so a code 22 needs a row and column of at least 2.
                        target[row - 2][col - 2] = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets to 1 the cells in columns x .. x + width - 1 and rows y .. y + height - 1. Each
     * out-of-range cell is skipped on its own, so a rectangle may hang over the edge. A width or
     * height of zero or less fills nothing.
     */
    public final void fillRect(byte[][] cells, int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;
        for (int row = y; row < bottom; row++) {
            for (int col = x; col < right; col++) {
                try {
                    cells[row][col] = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a random grid of linked rooms, keeping only those reachable from the
     * first one, until at least minRooms are counted; returns that count.
     */
    public final int generateRooms(int rows, int cols, int minRooms, int option) {
        int roomCount;
        // Each pass rebuilds the grid from nothing and repeats until enough rooms are counted.
        // Only rooms outside the last row and column are counted, so a minRooms above (rows - 1) *
        // (cols - 1) can never be met and the loop would not end.
        do {
            // Fresh arrays start at 0, and the link tests read 0 as a link, so every present room
            // sets its link slots [5] to [8] to -1 before they count.
            roomGrid = new int[rows][cols][14];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    if (Math.abs(random.nextInt() % 100) < 60) {
                        roomGrid[row][col][0] = 1;
                        int left = Math.abs(random.nextInt() % 3);
                        roomGrid[row][col][1] = left + 0;
                        // left is 0..2 and extraWidth is 0..(2 - left), so the right column ends
                        // between left + 2 and local column 4. Each grid cell spans 6 tiles, so
                        // col 2 with left 1 and extraWidth 1 gives columns 13 to 16.
                        int extraWidth = Math.abs(random.nextInt() % (3 - roomGrid[row][col][1]));
                        roomGrid[row][col][2] = roomGrid[row][col][1] + 2 + extraWidth + col * 6;
                        roomGrid[row][col][1] += col * 6;
                        // x % 1 is always 0, so top is always 1 and extraHeight below is always 0.
                        // Rows start as row*6 + 1 to row*6 + 4, e.g. rows 7 to 10 for row 1,
                        // before any stretching.
                        int top = Math.abs(random.nextInt() % 1);
                        roomGrid[row][col][3] = top + 1;
                        int extraHeight = Math.abs(random.nextInt() % (2 - roomGrid[row][col][3]));
                        roomGrid[row][col][4] = roomGrid[row][col][3] + 3 + extraHeight + row * 6;
                        roomGrid[row][col][3] += row * 6;
                        // Link to the nearest room on the left
                        int step = 0;
                        // -1 means no link. Only cells to the left are scanned, and they were
                        // filled earlier in this pass, so the walk stops at the nearest present
                        // room.
                        roomGrid[row][col][5] = -1;
                        while (col + step > 0) {
                            step--;
                            if (roomGrid[row][col + step][0] == 0) {
                                continue;
                            }
                            // The link row falls in top .. bottom - 2 of this room, e.g. row 7 or
                            // 8 for rows 7 to 10.
                            int offset = Math.abs(random.nextInt()
                                    % (roomGrid[row][col][4] - roomGrid[row][col][3] - 2 + 1));
                            roomGrid[row][col][5] = roomGrid[row][col][3] + offset;
                            // The partner's right link takes the same row, and its rows are
                            // stretched to cover that row and the two below it. Every link is
                            // recorded on both rooms, and the later walks depend on this.
                            roomGrid[row][col + step][7] = roomGrid[row][col][5];
                            if (roomGrid[row][col + step][3] > roomGrid[row][col + step][7]) {
                                roomGrid[row][col + step][3] = roomGrid[row][col + step][7];
                            }
                            if (roomGrid[row][col + step][4] < roomGrid[row][col + step][7] + 2) {
                                roomGrid[row][col + step][4] = roomGrid[row][col + step][7] + 2;
                            }
                            break;
                        }
                        // Link to the nearest room above
                        int rowStep = 0;
                        roomGrid[row][col][6] = -1;
                        while (row + rowStep > 0) {
                            rowStep--;
                            if (roomGrid[row + rowStep][col][0] == 0) {
                                continue;
                            }
                            // The link column falls in left .. right - 1, and the room above is
                            // stretched to cover that column and the one to its right.
                            int offset = Math.abs(random.nextInt()
                                    % (roomGrid[row][col][2] - roomGrid[row][col][1] - 1 + 1));
                            roomGrid[row][col][6] = roomGrid[row][col][1] + offset;
                            roomGrid[row + rowStep][col][8] = roomGrid[row][col][6];
                            if (roomGrid[row + rowStep][col][1] > roomGrid[row + rowStep][col][8]) {
                                roomGrid[row + rowStep][col][1] = roomGrid[row + rowStep][col][8];
                            }
                            if (roomGrid[row + rowStep][col][2] < roomGrid[row + rowStep][col][8] + 1) {
                                roomGrid[row + rowStep][col][2] = roomGrid[row + rowStep][col][8] + 1;
                            }
                            break;
                        }
                        // Right and down links start empty here. Rooms further right or below are
                        // built later in this pass and fill these in through their own left and up
                        // links.
                        roomGrid[row][col][7] = -1;
                        roomGrid[row][col][8] = -1;
                    }
                }
            }
            // Drop rooms without any link
            for (int row = 0; row < rows - 1; row++) {
                // Links are recorded on both ends, so a room with none is pointed at by no other
                // room and can be dropped. The last row and column are not checked here.
                for (int col = 0; col < cols - 1; col++) {
                    if (roomGrid[row][col][0] != 0 && roomGrid[row][col][5] < 0 && roomGrid[row][col][7] < 0
                            && roomGrid[row][col][8] < 0 && roomGrid[row][col][6] < 0) {
                        roomGrid[row][col][0] = 0;
                    }
                }
            }
            // Randomly cut one of two outgoing links
            for (int row = 0; row < rows - 1; row++) {
                for (int col = 0; col < cols - 1; col++) {
                    // Only rooms with both a right and a down link qualify. 40 in 100 of them lose
                    // one of the two, each with even odds, and both ends of the cut link are
                    // cleared.
                    if (roomGrid[row][col][0] != 0 && roomGrid[row][col][7] >= 0 && roomGrid[row][col][8] >= 0
                            && Math.abs(random.nextInt() % 100) < 40) {
                        if (Math.abs(random.nextInt() % 2) != 0) {
                            int offset;
                            // A right link means a present room exists further right, so this walk
                            // ends. The nearest present room is the linked one, since rooms are
                            // only removed after linking.
                            for (offset = 1; roomGrid[row][col + offset][0] == 0; offset++) {}
                            roomGrid[row][col][7] = -1;
                            roomGrid[row][col + offset][5] = -1;
                        } else {
                            int offset;
                            for (offset = 1; roomGrid[row + offset][col][0] == 0; offset++) {}
                            roomGrid[row][col][8] = -1;
                            roomGrid[row + offset][col][6] = -1;
                        }
                    }
                }
            }
            // Mark the first room as reachable
            boolean searching = true;
            // The first present room in row-major order seeds reachability. searching stops the
            // outer loop once it is found.
            for (int row = 0; row < rows && searching; row++) {
                for (int col = 0; col < cols; col++) {
                    if (roomGrid[row][col][0] != 0) {
                        roomGrid[row][col][9] = 1;
                        searching = false;
                        break;
                    }
                }
            }
            // Spread reachability along the links
            boolean changed;
            // [9] marks a room reachable and [10] marks it expanded, so each room expands once.
            // The loop ends after a pass that expands nothing.
            do {
                changed = false;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        if (roomGrid[row][col][0] != 0 && roomGrid[row][col][9] != 0 && roomGrid[row][col][10] == 0) {
                            changed = true;
                            roomGrid[row][col][10] = 1;
                            if (roomGrid[row][col][5] >= 0) {
                                int offset;
                                // Each partner is found as the nearest present room in that
                                // direction, which relies on every link having a partner.
                                for (offset = -1; roomGrid[row][col + offset][0] == 0; offset--) {}
                                roomGrid[row][col + offset][9] = 1;
                            }
                            if (roomGrid[row][col][7] >= 0) {
                                int offset;
                                for (offset = 1; roomGrid[row][col + offset][0] == 0; offset++) {}
                                roomGrid[row][col + offset][9] = 1;
                            }
                            if (roomGrid[row][col][6] >= 0) {
                                int offset;
                                for (offset = -1; roomGrid[row + offset][col][0] == 0; offset--) {}
                                roomGrid[row + offset][col][9] = 1;
                            }
                            if (roomGrid[row][col][8] >= 0) {
                                int offset;
                                for (offset = 1; roomGrid[row + offset][col][0] == 0; offset++) {}
                                roomGrid[row + offset][col][9] = 1;
                            }
                        }
                    }
                }
            } while (changed);
            // Rooms not reached from the seed are removed. Cells that never held a room already
            // have [9] at 0.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    if (roomGrid[row][col][9] == 0) {
                        roomGrid[row][col][0] = 0;
                    }
                }
            }
            roomCount = 0;
            for (int row = 0; row < rows - 1; row++) {
                for (int col = 0; col < cols - 1; col++) {
                    if (roomGrid[row][col][0] != 0) {
                        roomCount++;
                    }
                }
            }
        } while (roomCount < minRooms);
        return roomCount;
    }
}
