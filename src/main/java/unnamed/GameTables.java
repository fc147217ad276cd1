package unnamed;

/**
 * The game's constant tables, shared by every class that implements this interface. Unit types
 * run 0 to 18, item types 0 to 40 and skill rows 0 to 16 (a Placement kind minus one).
 *
 * Image slots these tables use (the resource packs must hold them, each at least the size given):
 * unit sheets 83 to 101 (four cells across and six rows down, one cell the boundsSize of the type:
 * 24x32 for one-tile types, 40x48 for two-tile types, 56x64 for three-tile types), dead-unit marks
 * 102 to 120, stage pictures 121 to 139, unit icons 179 to 193 (20x20), portraits 15 to 23 (40x52),
 * shadow masks 155 (20x8) and 156 (40x16), and the command icon sheet 178 (19 cells of 21x24).
 */
public interface GameTables {

    /**
     * Per unit type: columns 0 to 7 the sheet of each frame, 8 the dead-unit mark, 9 the icon, 10
     * the stage picture, 11 the ground mark under a dead unit (0 none, 1 red, 2 green) and 12 the
     * first animation step.
     */
    int[][] unitFrames = {
            {83, 83, 83, 83, 83, 83, 83, 83, 102, 179, 121, 0, 0},
            {84, 84, 84, 84, 84, 84, 84, 84, 103, 180, 122, 0, 0},
            {85, 85, 85, 85, 85, 85, 85, 85, 104, 181, 123, 0, 0},
            {86, 86, 86, 86, 86, 86, 86, 86, 105, 182, 124, 0, 0},
            {87, 87, 87, 87, 87, 87, 87, 87, 106, 183, 125, 1, 0},
            {88, 88, 88, 88, 88, 88, 88, 88, 107, 184, 126, 1, 0},
            {89, 89, 89, 89, 89, 89, 89, 89, 108, 185, 127, 1, 0},
            {90, 90, 90, 90, 90, 90, 90, 90, 109, 186, 128, 1, 0},
            {91, 91, 91, 91, 91, 91, 91, 91, 110, 187, 129, 1, 0},
            {92, 92, 92, 92, 92, 92, 92, 92, 111, 188, 130, 1, 0},
            {93, 93, 93, 93, 93, 93, 93, 93, 112, 189, 131, 1, 0},
            {94, 94, 94, 94, 94, 94, 94, 94, 113, 190, 132, 1, 0},
            {95, 95, 95, 95, 95, 95, 95, 95, 114, 191, 133, 1, 0},
            {96, 96, 96, 96, 96, 96, 96, 96, 115, 192, 134, 1, 0},
            {97, 97, 97, 97, 97, 97, 97, 97, 116, 193, 135, 1, 0},
            {98, 98, 98, 98, 98, 98, 98, 98, 117, 179, 136, 1, 0},
            {99, 99, 99, 99, 99, 99, 99, 99, 118, 180, 137, 1, 0},
            {100, 100, 100, 100, 100, 100, 100, 100, 119, 181, 138, 1, 0},
            {101, 101, 101, 101, 101, 101, 101, 101, 120, 182, 139, 1, 0}
    };

    /** Frames 0 to 3 walk left, right, up and down; 4 to 7 are the one-shot action frames. */
    int[] FRAME_TICKS = {3, 3, 3, 3, 2, 2, 2, 2};

    int[][] frameTicks = {FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS,
            FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS,
            FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS, FRAME_TICKS};

    /** Sheet column of each animation step; frames 1 and 5 mirror frames 0 and 4. */
    int[][] STEP_COLUMNS = {{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};

    /** Sheet row of each animation step, one row per direction and kind of frame. */
    int[][] STEP_ROWS = {{0, 0, 0, 0}, {0, 0, 0, 0}, {1, 1, 1, 1}, {2, 2, 2, 2}, {3, 3, 3}, {3, 3, 3}, {4, 4, 4}, {5, 5, 5}};

    int[][][] frameOffsetX = {STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS,
            STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS,
            STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS, STEP_COLUMNS};

    int[][][] frameOffsetY = {STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS,
            STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS, STEP_ROWS,
            STEP_ROWS, STEP_ROWS, STEP_ROWS};

    /** Anchor of a sprite cell relative to the unit's pixel position, and the cell size. */
    int[][] ONE_TILE_ORIGIN = {{12, 28}, {12, 28}, {12, 28}, {12, 28}, {12, 28}, {12, 28}, {12, 28},
            {12, 28}};
    int[][] ONE_TILE_SIZE = {{24, 32}, {24, 32}, {24, 32}, {24, 32}, {24, 32}, {24, 32}, {24, 32}, {24, 32}};
    int[][] TWO_TILES_ORIGIN = {{20, 40}, {20, 40}, {20, 40}, {20, 40}, {20, 40}, {20, 40}, {20, 40},
            {20, 40}};
    int[][] TWO_TILES_SIZE = {{40, 48}, {40, 48}, {40, 48}, {40, 48}, {40, 48}, {40, 48}, {40, 48}, {40, 48}};
    int[][] THREE_TILES_ORIGIN = {{28, 56}, {28, 56}, {28, 56}, {28, 56}, {28, 56}, {28, 56}, {28, 56},
            {28, 56}};
    int[][] THREE_TILES_SIZE = {{56, 64}, {56, 64}, {56, 64}, {56, 64}, {56, 64}, {56, 64}, {56, 64},
            {56, 64}};

    int[][][] boundsOrigin = {ONE_TILE_ORIGIN, ONE_TILE_ORIGIN, ONE_TILE_ORIGIN, ONE_TILE_ORIGIN,
            THREE_TILES_ORIGIN, ONE_TILE_ORIGIN, TWO_TILES_ORIGIN, TWO_TILES_ORIGIN, TWO_TILES_ORIGIN,
            TWO_TILES_ORIGIN, TWO_TILES_ORIGIN, TWO_TILES_ORIGIN, TWO_TILES_ORIGIN, TWO_TILES_ORIGIN,
            TWO_TILES_ORIGIN, TWO_TILES_ORIGIN, ONE_TILE_ORIGIN, THREE_TILES_ORIGIN, TWO_TILES_ORIGIN};

    int[][][] boundsSize = {ONE_TILE_SIZE, ONE_TILE_SIZE, ONE_TILE_SIZE, ONE_TILE_SIZE, THREE_TILES_SIZE,
            ONE_TILE_SIZE, TWO_TILES_SIZE, TWO_TILES_SIZE, TWO_TILES_SIZE, TWO_TILES_SIZE, TWO_TILES_SIZE,
            TWO_TILES_SIZE, TWO_TILES_SIZE, TWO_TILES_SIZE, TWO_TILES_SIZE, TWO_TILES_SIZE, ONE_TILE_SIZE,
            THREE_TILES_SIZE, TWO_TILES_SIZE};

    /** Shadow mask of each type, an index into rgbSize and Board.rgbData; -1 for none. */
    int[] rgbIndex = {0, 0, 0, 0, 2, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 2, 2};

    int[][] rgbSize = {{20, 8}, {0, 0}, {40, 16}, {0, 0}, {0, 0}};

    String[] names = {"Hero", "Knight", "Archer", "Mage", "Monster 4", "Monster 5", "Monster 6", "Boss",
            "Monster 8", "Monster 9", "Monster 10", "Monster 11", "Monster 12", "Monster 13", "Monster 14",
            "Monster 15", "Monster 16", "Monster 17", "Monster 18"};

    /** Per icon row: the image slot and the 21-pixel cell in it. */
    int[][] iconFrames = {{178, 0}, {178, 1}, {178, 2}, {178, 3}, {178, 4}, {178, 5}, {178, 6}, {178, 7},
            {178, 8}, {178, 9}, {178, 10}, {178, 11}, {178, 12}, {178, 13}, {178, 14}, {178, 15}, {178, 16},
            {178, 17}, {178, 18}};

    /**
     * Per skill row (Placement kind minus one): [2] the base MP cost, [3] the stat holding the
     * skill level, [4] the step of the level (a row is offered once the stat is above it, and its
     * power counts whole steps) and [6] the flags, where 2 marks a skill for the caster's own side.
     */
    int[][] SKILLS = {
            {0, 0, 0, 40, 3, 0, 0},
            {1, 0, 0, 43, 3, 0, 0},
            {2, 0, 8, 47, 1, 0, 0},
            {3, 0, 10, 47, 2, 0, 2},
            {4, 0, 12, 48, 1, 0, 0},
            {5, 0, 14, 48, 2, 0, 0},
            {6, 0, 16, 50, 1, 0, 0},
            {7, 0, 18, 50, 2, 0, 0},
            {8, 0, 20, 50, 3, 0, 2},
            {9, 0, 22, 51, 1, 0, 0},
            {10, 0, 24, 51, 2, 0, 0},
            {11, 0, 26, 51, 3, 0, 0},
            {12, 0, 28, 51, 4, 0, 0},
            {13, 0, 30, 54, 1, 0, 0},
            {14, 0, 32, 54, 2, 0, 2},
            {15, 0, 34, 54, 3, 0, 2},
            {16, 0, 36, 54, 4, 0, 2}
    };

    /** Diameter in pixels of each generated effect image (Board.effectFrames). */
    int[] sprite_sizes = {16, 12, 12, 12, 16, 16, 16, 16, 24, 53, 48};

    /** Highest unlocked map location an item type needs before the shop sells it. */
    int[] ITEM_UNLOCK_LEVEL = {0, 4, 8, 0, 4, 8, 0, 4, 8, 0, 4, 8, 0, 2, 4, 6, 8, 10, 0, 2, 4, 6, 8, 10, 0, 2,
            4, 6, 8, 10, 0, 2, 4, 6, 8, 10, 3, 5, 7, 9, 11};

    /** Price of each item type; it sells for half. */
    int[] costs = {100, 300, 800, 100, 300, 800, 100, 300, 800, 100, 300, 800, 100, 200, 400, 800, 1600, 3200,
            100, 200, 400, 800, 1600, 3200, 100, 200, 400, 800, 1600, 3200, 100, 200, 400, 800, 1600, 3200,
            500, 500, 500, 500, 500};

    /** Map location (checkpoint) of each quest. */
    int[] QUEST_LOCATIONS = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11};

    int[] UNIT_PORTRAITS = {15, 16, 17, 18, 23, 19, 20, 21, 22, 23, 19, 20, 21, 22, 23, 19, 20, 21, 22};

    /** Speaker of a dialog page to portrait slot. */
    int[] SPEAKER_IMAGES = {15, 16, 17, 18, 19, 20, 21, 22, 23};

    /** Every dialog has two pages, the first said by speaker 0 and the second by speaker 1. */
    int[] TWO_PAGES = {0, 1};

    /** Per dialog id (0 to 109, file id / 55): the speaker of each page. */
    int[][] DIALOG_PAGES = {
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES,
            TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES, TWO_PAGES
    };

    String[] CAMP_MENU_TEXT = {"Camp", "Quest rewards", "Shop", "Leave"};

    /** Length of each event script opcode 0 to 22, the opcode included. */
    int[] opcodeSizes = {3, 3, 8, 2, 2, 2, 4, 2, 1, 1, 1, 3, 3, 3, 3, 2, 3, 1, 3, 4, 3, 2, 1};
}
