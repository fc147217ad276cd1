/*
 * Runs the whole game on one GameCanvas. A thread started by startGameThread ticks every 62 ms and
 * hands update and render to the Script on top of screenStack; when the stack is empty it hands
 * them to the gameState machine (1 splash and loading, 5 field, 9 level script, 101 battle title,
 * 104 battle, 102 game over). Field levels are open 64 by 64 towns or dungeons built from a random
 * room grid. Battles cut a window around the party, fill a step-distance grid for paths, and
 * resolve a queue of Placement actions phase by phase. Progress is kept in record stores as byte
 * records.
 */
package unnamed;

import Container.GameMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// 游戏主画布与核心逻辑
public final class Board extends GameCanvas implements Runnable, PlayerListener, GameTables {
    public int screenMode;
    /**
     * When false, the next drawFrame draws nothing and calls initState instead, which reloads the
     * current state's images and sets this back to true. Code that leaves a dimmed backdrop on
     * screen before entering a Script clears it. The backdrop then stays on the display until that
     * Script has left screenStack and one more frame has passed.
     */
    public boolean needsRedraw;
    public byte soundVol = 0;                // 音量大小
    public GameMIDlet midlet = null;
    public Thread gameThread = null;
    public boolean playerPaused = false;     // 玩家是否暂停游戏
    private boolean isInitialized = false;   // 渲染线程是否结束
    /**
     * Seeded with the time and seeded again in the constructor. random(bound), the cheat spawn and
     * generateRooms draw from it. loadLevel's door, object, pickup, enemy and wall-mark choices
     * use layoutRandom instead.
     */
    public Random random = new Random(System.currentTimeMillis());
    public final TextRenderer textRenderer = new TextRenderer();
    public ResourceReader pakReader = new ResourceReader();
    public GameData gameData = new GameData();
    public int[][] animTables = new int[15][];
    public int mapWidth; // map width in tiles
    public int mapHeight; // map height in tiles
    public int tileSize;
    public int CUR_BOARD_STATUS = 1;
    public Script optionsScreen;
    public Script menuScreen;
    public Script levelSelectScreen;
    public Script messageListScreen;
    public Script pauseScreen;
    public Script imageLoader;
    public Script storyScreen;
    public Script winScreen;
    public Script loseScreen;
    public Script upgradeScreen;
    public Script unitInfoScreen;
    public Script itemListScreen;
    public Script loadingScreen;
    public Script rankScreen;
    public Script soundScreen;
    public Script bonusScreen;
    public Script endingScreen;
    public Hammer hammer = null;
    public long baseTime = 0L;               // 当前循环开始时间
    public long nextTime = 0L;               // 下一帧时间
    public long sleepTime = 0L;
    public long frameRate = 0L;
    public long frameBaseMillis = 0L;        // 渲染起始时间
    public boolean leftPressed = false;
    public boolean upPressed = false;
    public boolean downPressed = false;
    public boolean rightPressed = false;
    public boolean firePressed = false;
    public boolean leftSoftPressed = false;
    public boolean rightSoftPressed = false;
    public boolean softLeftPressed = false;
    public boolean softRightPressed = false;
    public boolean starPressed = false;
    public boolean poundPressed = false;
    public boolean anyKeyPressed = false;
    public int heldKey = 0;
    /**
     * Image slots indexed by image id. The 237 slots match stageFlags and battleImageFlags, whose
     * entries mark which ids imageLoader should hold. The images field further down is the same
     * array object under another name, so writes through either name are seen by both.
     */
    public Image[] tileImages = new Image[237];
    public Image logoImage;
    /**
     * 240 by 320 is the screen area that every full-screen clip in this class uses.
     */
    public Image bufferImage = Image.createImage(240, 320);
    public Graphics bufferGraphics = bufferImage.getGraphics();
    public Image backgroundImage;
    public byte[] recordData;
    public byte[] levelGrid;
    public long[] highScores;
    public byte[] unitFlags;
    public byte[] itemCounts;
    public byte[] levelStates;
    public byte[] upgradeLevels;
    public int levelIndex;
    public int[] scriptCode;
    public int[] scriptArgs;
    public int scriptPos;
    public int scriptTimer;
    public int scriptWait;
    public long scriptStartTime;
    public Unit selectedUnit;
    public boolean selecting;
    public int selectionIndex;
    public Vector scriptList;                // 屏幕栈
    public Vector activeSprites; /* (Unit) */
    public Vector activeActors;
    public Vector enemyPaths;
    public Vector levelScripts;
    public Vector menuStack;
    public Vector particles;
    public Vector collectibles;
    public Script aboutScreen;
    public Unit targetUnit;
    public int cursorX;
    public int cursorY;
    public int cursorCol;
    public int cursorRow;
    public byte[][] mapLayer;
    public byte[][] mapCollision;
    /**
     * Final table filled in the constructor, with one key sequence per row. advanceCheat steps
     * through a row as keys arrive, and the row count sizes comboDone and comboIndex.
     */
    public final int[][] keyCombos;
    /**
     * One flag per keyCombos row, toggled when the row's sequence completes. loadResources may
     * replace the array with the one kept in the settings record, and saveSystemRecord writes it
     * back there.
     */
    public byte[] comboDone;
    /**
     * How far each keyCombos row has been matched; a wrong key sets that row back to 0.
     */
    public int[] comboIndex;
    public int comboShake;
    public byte[][] soundData;
    public Unit player;
    public int[][] spriteTable;
    public boolean spritesLoaded;
    public int scrollX;
    public int scrollY;
    public Vector battleUnits;
    public Unit leaderUnit;
    public int viewX;
    public int viewY;
    public int targetX;
    public int targetY;
    public int gridWidth;
    public int gridHeight;
    public int dragStartX;
    public int dragStartY;
    public int dragEndX;
    public int dragEndY;
    public int[][] pathCost;
    public byte[][] visited;
    public int menuIndex;
    public int menuCount;
    public Graphics screenGraphics;          // 屏幕主画布
    public int messageTimer;
    public int messageY;
    public int shakeTimer;
    public int shakePower;
    public byte gameMode;
    public int money;
    public int lives;
    public int wave;
    public int kills;
    public byte[] tileStatus;
    public byte[] tileHpMax;
    public int tileCount;
    /**
     * The four logo values are set once at the end of the constructor so that the logo sits
     * centred on the 240 by 320 screen. drawSplash uses them as they are.
     */
    public final int logoX;
    public final int logoY;
    public final int logoWidth;
    public final int logoHeight;
    public long loadStartTime;
    public int tileBase;
    public boolean showGrid;
    public Image fadeImage;
    public int fadeSteps;
    /**
     * One row per checkpoint: rows 0 to 12 serve ids from 0 up, and rows from 13 serve negative
     * ids. enterCommandSelect reads each row as (enemy kind, script) pairs.
     */
    public final int[][] defeatTriggers;
    public int hoverIndex;
    public int hoverTimer;
    public boolean dragging;
    public Unit hoveredUnit;
    public int selectionTimer;
    public byte sellMode;
    public int hoveredUnitLevel;
    public boolean handleInput;
    public int normalSellCount;
    public int tutorialStep;
    public int tutorialTimer;
    public Vector playerUnits;
    public Vector equipment;
    public Vector otherItems;
    public Vector slotItems;
    public int waveTimer;
    public boolean waveActive;
    public int[] currentStory;
    public byte[] storyLines;
    public String[] currentLevelLines;
    public byte[] storyFlags;
    public int storyIndex;
    public byte[] unitLevels;
    public byte[] unitCounts;
    public byte[] unitUnlocked;
    public int coins;
    public int gems;
    /**
     * Indexed by a tile code in markTileFootprint, where the byte read selects the footprint case.
     * Its 46 entries cover tile codes 0 to 45.
     */
    public final byte[] keyMap;
    public int visibleEndCol;
    public int bossMaxHp;
    /**
     * One row per dungeon level. loadLevel reads it to place the doors of the level and to build
     * the script behind each door.
     */
    public final int[][] storyList;
    public int musicTrack;
    public int musicVolume;
    public int cameraLeadX;
    public int energyMax;
    public Vector actionQueue;
    public Random levelRandom;
    public int[] skillIds;
    public int[] candidateSkills;
    public boolean skillMenuOpen;
    public int[][] savedStatus;
    public boolean showHelp;
    public boolean firstRun;
    public byte[] saveData;
    public boolean vibrationOn;
    public boolean soundOn;
    public boolean resourcesLoaded;
    public int iconPanelSlide;
    public Overlay overlay;
    public Vector fxList;
    public int fxIndex;
    public long fxStartTime;
    public final byte[] neighbourOffsets;
    public Unit bossUnit;
    public Vector deadUnits;
    public long pauseStart;
    public long pausedTime;
    public int eventIndex;
    /**
     * For each dungeon level, script rows that loadLevel appends to levelScripts. Element 0 of a
     * row is the id that loadScript looks for.
     */
    public final int[][][] levelTriggers;
    public final int[][][] eventModels;
    /**
     * Pickup rows per level. A town uses the row of its own id, and a dungeon uses row level + 12.
     * Each pickup is {counter, x, y, fade, contents...}, laid out as checkInteractions reads it.
     */
    public int[][][] levelEvents;
    public Random eventRandom;
    public byte[][][] mapLayers;
    public VolumeControl volumeControl;
    /**
     * The particle arrays are parallel slots 0 to 99. spawnParticles writes at particleCount and
     * wraps it back to 0, so new particles overwrite the oldest slots.
     */
    public int[] particleX;
    public int[] particleY;
    public int[] particleVx;
    public int[] particleVy;
    public boolean[] particleAlive;
    public int[] particleColor;
    public int[] particleLife;
    public int[] particleSize;
    public int particleCount;
    public int particleSpawnRate;
    public int particleTick;
    public int particleSpeed;
    public int particleLimit;

    public Board() {
        // false keeps ordinary key events going to keyPressed and keyReleased, which is the only
        // way key input reaches this canvas. Field initializers such as the back buffers have
        // already run before this body starts.
        super(false);
        // These progress arrays get the same sizes that resetGame gives them. serializeGameState
        // writes them in a fixed order and loadGame copies each one back by its own length, so
        // their sizes fix the save layout.
        saveData = new byte[24];
        eventFlags = new byte[169];
        timestamps = new long[12];
        counters = new byte[27];
        actorStates = new byte[50];
        unlockedLocations = new byte[13];
        tutorialShown = new byte[18];
        scriptStartTime = 0L;
        screenStack = new Vector();
        activeSprites = new Vector();
        activeActors = new Vector();
        doorZones = new Vector();
        levelScripts = new Vector();
        menuStack = new Vector();
        particles = new Vector();
        pickups = new Vector();
        aboutScreen = null;
        // Each row is a key sequence checked by advanceCheat. A code in a row is compared both
        // with heldKey and with the game action of heldKey.
        keyCombos = new int[][]{{52, 52, 52, 54, 54, 54, 55, 55, 55, 55, 56}, {55, 55, 55, 55, 56, 50, 56},
                {55, 55, 55, 55, 53, 53, 52, 52, 52, 53, 53, 53, 53, 53, 53},
                {55, 55, 55, 55, 53, 53, 52, 52, 52, 56, 56, 56},
                {51, 51, 51, 54, 54, 54, 55, 55, 55, 50, 50, 50, 51, 51}, {52, 52, 52, 51, 51, 55, 55, 51},
                {51, 51, 51, 51, 51, 51, 52, 51, 51, 56, 56, 56, 51, 51, 55, 55, 55},
                {52, 52, 52, 51, 53, 53, 51, 51, 51, 50}, {52, 54, 54, 54, 55, 55, 55, 51, 51},
                {51, 51, 51, 51, 51, 51, 55}, {51, 51, 51, 52, 52, 52, 52, 52, 52, 56}, {35, 54, 54, 54},
                {52, 55, 51, 51, 51}, {55, 56, 50, 55, 54, 52},
                {51, 49, 51, 51, 55, 51, 49, 51, 51, 55, 51, 49, 51, 51, 55}};
        // Both arrays are sized from keyCombos, though loadResources may swap in the comboDone
        // array kept in the settings record.
        comboDone = new byte[keyCombos.length];
        comboIndex = new int[keyCombos.length];
        this.comboShake = 0;
        spriteTable = new int[5][];
        spritesLoaded = false;
        scrollX = 0;
        scrollY = 0;
        altSprites = new Vector();
        leaderUnit = null;
        viewX = 0;
        viewY = 0;
        targetX = 0;
        targetY = 0;
        gridWidth = 15;
        gridHeight = 15;
        dragStartX = 0;
        dragStartY = 0;
        dragEndX = 0;
        dragEndY = 0;
        messageTimer = 0;
        messageY = 0;
        gameMode = 0;
        money = 0;
        kills = 0;
        tileStatus = new byte[237];
        tileHpMax = new byte[237];
        tileCount = 0;
        loadStartTime = 0L;
        tileBase = 157;
        showGrid = false;
        fadeSteps = 10;
        // Row 1 holds (10, 26): when no living activeActor has scriptId 10, script 26 becomes
        // pendingScript, provided eventFlags[26] is 1. Row 14, used for checkpoint -2, holds (8,
        // 27).
        defeatTriggers = new int[][]{new int[0], {10, 26}, new int[0], new int[0], {10, 56}, new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {8, 27}, new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0]};
        hoverIndex = -1;
        hoveredUnit = null;
        hoveredUnitLevel = -1;
        handleInput = false;
        normalSellCount = 0;
        playerUnits = new Vector();
        equipment = new Vector();
        otherItems = new Vector();
        slotItems = new Vector();
        currentStory = null;
        storyLines = null;
        currentLevelLines = new String[5];
        keyMap = new byte[]{25, 36, 38, 32, 39, 40, 26, 27, 28, 29, 30, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35,
                35, 35, 35, 41, 42, 43, 52, 52, 44, 45, 47, 31, 48, 37, 35, 50, 46, 51, 25, 49, 34, 33};
        // One row per dungeon level: grid rows, grid columns, the least room count and a fourth
        // value, all passed by loadLevel to generateRooms. With 3 by 3 cells of 6 tiles each, a
        // layout spans at most 18 by 18 coarse tiles before its margins are added.
        levelParams = new int[][]{{3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5},
                {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}};
        // Example, row 0 {1,1,0,1,1,0,1,2,0}: command 1, direction 1 and arguments 0 and 1 give a
        // bottom door with script {300, 11, 0, 1}. Command 1, direction 0 and arguments 1 and 2
        // then give a top door with script {301, 11, 1, 2}. The final 0 ends the row.
        storyList = new int[][]{{1, 1, 0, 1, 1, 0, 1, 2, 0}, {1, 1, 1, 1, 0}, {1, 1, 2, 1, 0}, {1, 1, 3, 1, 0},
                {1, 1, 4, 1, 0}, {1, 1, 5, 1, 0}, {1, 1, 6, 1, 0}, {1, 1, 7, 1, 0}, {1, 1, 8, 1, 1, 0, 8, 2, 0},
                {1, 1, 9, 1, 1, 0, 9, 2, 0}, {1, 1, 10, 1, 0}, {1, 1, 11, 1, 0}, {1, 1, 12, 1, 0}};
        // Example, level 2 {30, 12, 10, 13}: for each room tile, a 30% roll spawns type 12; if it
        // fails, a fresh 10% roll spawns type 13. The first roll that succeeds ends the row, so a
        // tile gets at most one enemy.
        enemySpawnTable = new int[][]{{20, 12}, {30, 12}, {30, 12, 10, 13}, {30, 12, 20, 13}, {30, 12, 30, 9, 30, 6},
                {10, 12, 40, 13, 5, 10}, {10, 12, 40, 13, 15, 10}, {5, 12, 45, 13, 40, 10}, {5, 12, 50, 13, 25, 10},
                {5, 12, 45, 13, 30, 10}, {5, 12, 45, 13, 40, 10}, {5, 12, 45, 13, 45, 10}, {5, 12, 50, 13, 50, 10}};
        musicTrack = -1;
        // 40 is the same default as audioSettings[2]; loadResources then takes the saved value.
        musicVolume = 40;
        actionQueue = new Vector();
        candidateSkills = new int[14];
        // One slot per index passed to loadRewards. startTurn empties all of them after it has
        // tallied a battle.
        rewardCache = new int[18][];
        showHelp = false;
        firstRun = true;
        vibrationOn = false;
        soundOn = false;
        resourcesLoaded = false;
        effects = new Vector();
        fxIndex = 0;
        // 依次为上、下、左、右的 (dx, dy)
        neighbourOffsets = new byte[]{0, -1, 0, 1, -1, 0, 1, 0};
        levelTriggers = new int[][][]{{new int[0]}, {{27, 1, 5, 2, 0, 22, 1, 8}}, {new int[0]}, {new int[0]},
                {{60, 3, 43, 1, 16, 2, 0, 162, 1, 8}}, {new int[0]}, {new int[0]}, {{116, 0, 165, 1, 1, 13, 2, 8}},
                {new int[0]}, {new int[0]}, {new int[0]}, {{153, 11, 11, 1}, {154, 3, 80, 3, 81, 8}}};
        // Example, row 0 {0, 528, 64, -1, 21, 39, -200}: counter 0, pixel (528, 64), no fade
        // timer, item types 21 and 39, and 200 added to accumulatedScore. loadLevel writes new
        // positions into [1] and [2] of the dungeon rows, so these arrays change while the game
        // runs.
        eventModels = new int[][][]{{{0, 528, 64, -1, 21, 39, -200}}, {{3, 32, 336, -1, -500}},
                {{1, 16, 16, 40, 33}, {2, 32, 416, -1, 15}}, new int[0][],
                {{6, 16, 816, 6, -1, 27}, {7, 32, 32, -1, 4}, {8, 624, 32, -1, -700}},
                {{9, 288, 208, -1, 7, -4000}, {10, 384, 288, -1, 10, -2000}, {11, 560, 416, -1, -3000},
                {12, 304, 416, -1, 19, -1000}}, new int[0][], new int[0][], new int[0][],
                {{13, 288, 208, -1, 5, -10}, {14, 384, 288, -1, -5000}}, new int[0][], new int[0][],
                {{15, 0, 0, -1, -300, 15}}, {{16, 0, 0, -1, 6}}, new int[0][], new int[0][],
                {{26, 0, 0, 60, 10, 7, 40}}, new int[0][], {{20, 0, 0, -1, 1, -1000}},
                {{17, 0, 0, 116, 22}, {17, 0, 0, 116, 16}, {17, 0, 0, 116, 34}},
                {{21, 0, 0, -1, 25, 28}, {22, 0, 0, -1, 10}}, {{23, 0, 0, -1, 14, 20}, {24, 0, 0, -1, 5}},
                {{25, 0, 0, -1, 11}}, new int[0][]};
        particleX = new int[100];
        particleY = new int[100];
        particleVx = new int[100];
        particleVy = new int[100];
        particleAlive = new boolean[100];
        particleColor = new int[100];
        particleLife = new int[100];
        particleSize = new int[100];
        particleCount = 0;
        particleSpawnRate = 20;
        particleTick = 0;
        particleSpeed = 2;
        particleLimit = 100;
        // Called before getGraphics, so screenGraphics is taken after the canvas has switched to
        // full-screen mode.
        setFullScreenMode(true);
        screenGraphics = getGraphics();
        // 16x20 的黑色渐变遮罩，每行透明度从左到右递减
        int[] alphaPixels = new int[320];
        for (int row = 0; row < 20; row++) {
            int alpha = 255;
            for (int col = 0; col < 16; col++) {
                alphaPixels[row * 16 + col] = alpha << 24;
                alpha -= 16;
            }
        }
        // Example: column 15 of every row ends at alpha 255 - 15 * 16 = 15. The RGB part is 0, so
        // the strip fades from opaque black to almost clear.
        fadeImage = Image.createRGBImage(alphaPixels, 16, 20, true);
        hammer = new Hammer(this);
        random.setSeed(System.currentTimeMillis());
        // The logo chunk and then the font icon chunk are read in that order. The pak is closed
        // only after both images exist.
        pakReader.open("/res/res0.pak", (byte) 83, getClass());
        byte[] logoData = pakReader.readChunk();
        logoImage = Image.createImage(logoData, 0, logoData.length);
        byte[] fontData = pakReader.readChunk();
        textRenderer.iconImage = Image.createImage(fontData, 0, fontData.length);
        System.gc();
        pakReader.close();
        // The screens take the text table when they are built.
        textTable = new TextTable(this);
        // The screens are built here, after textTable and after the logo and font. The splash
        // state enters menuScreen, showTutorial enters tutorialScreen and opcode 3 enters
        // dialogScreen.
        menuScreen = new Script(this, 0);
        aboutScreen = new Script(this, 3);
        worldMapScreen = new Script(this, 1);
        optionsScreen = new Script(this, 2);
        helpScreen = new Script(this, 4);
        gameMenu = new Script(this, 5);
        dialogScreen = new Script(this, 6);
        tutorialScreen = new Script(this, 7);
        imageLoader = new Script(this, 8);
        saveScreen = new Script(this, 9);
        loadScreen = new Script(this, 10);
        questScreen = new Script(this, 11);
        characterScreen = new Script(this, 12);
        equipmentScreen = new Script(this, 13);
        itemListScreen = new Script(this, 14);
        shopScreen = new Script(this, 15);
        campScreen = new Script(this, 16);
        rewardScreen = new Script(this, 18);
        locationScreen = new Script(this, 19);
        confirmScreen = new Script(this, 21);
        messageListScreen = new Script(this, 22);
        // Example: a 100 by 60 logo gives logoX 120 - 50 = 70 and logoY 160 - 30 = 130.
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        logoX = 120 - logoWidth / 2;
        logoY = 160 - logoHeight / 2;
    }

    public final void startGameThread() {
        // run keeps looping only while gameThread is the running thread and isInitialized is
        // false, so both are set before start.
        gameThread = new Thread(this);
        isInitialized = false;
        gameThread.start();
    }

    /**
     * This does not wait for the thread. run exits at its next check of isInitialized and
     * gameThread, which can be after the current frame finishes.
     */
    public final void stopGameThread() {
        // Setting the flag and dropping gameThread each end the loop condition in run.
        isInitialized = true;
        gameThread = null;
        // 100 matches no case of updateGameState, drawScreen or initState, so a frame that is
        // still in progress does no state work.
        gameState = 100;
    }

    public final void run() {
        // These statics are set on the game thread before the first state change. MapEffect, Unit,
        // Script and Stats can reach this board from the first update on.
        MapEffect.board = this;
        Unit.game = this;
        Script.game = this;
        Stats.board = this;

        // baseTime is taken before the state is set, so initState, reached through exitState,
        // starts the 3000 ms splash timer from this moment.
        baseTime = System.currentTimeMillis();
        gameState = 1;
        exitState();

        // The test uses Thread.currentThread, so a second startGameThread call makes an older loop
        // stop at its next pass.
        while (!isInitialized && gameThread == Thread.currentThread()) {
            baseTime = System.currentTimeMillis();
            if (baseTime >= nextTime) {
                if (!paused) {
                    try {
                        // frameRate counts 1 to 9 and then wraps through -1 to 0. Each time it is
                        // 0, frameBaseMillis is stamped again, which happens once every ten
                        // frames.
                        if (frameRate == 0L) {
                            frameBaseMillis = baseTime;
                        }
                        else if (frameRate == 9L) {
                            frameRate = -1L;
                        }
                        ++frameRate;
                        // The next frame is due 62 ms after this one started, about 16 frames a
                        // second.
                        nextTime = baseTime + 62L;
                        // 更新和绘制
                        updateCurrentScreen();
                        resetActionFlags();
                        // Drawing is skipped when stopGameThread ran during the update.
                        if (!isInitialized) {
                            renderScreen();
                            flushGraphics();
                        }
                    }
                    catch (Exception ex) {
                        // A failing frame is printed and the loop goes on to the next frame.
                        ex.printStackTrace();
                    }
                }
                else {
                    // While paused nothing is updated; the pause screen is redrawn on each due
                    // frame instead.
                    drawPauseScreen();
                    flushGraphics();
                }
            }
            baseTime = System.currentTimeMillis();
            // If the frame overran, sleepTime is 0 or less and the next pass runs at once.
            sleepTime = nextTime - baseTime;
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void drawPauseScreen() {
        screenGraphics.setClip(0, 0, 240, 320);
        // The whole screen is cleared to black before the two lines are drawn. Anchor 17 is
        // HCENTER | TOP, so x 120 is the centre of each line.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawString("\u6e38\u620f\u6682\u505c\uff01", 120, 150, 17);
        screenGraphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\uff01", 120, 170, 17);
    }

    public final void showNotify() {
        // Keys held when the canvas was hidden are dropped, so no stale press acts when it shows
        // again.
        clearActionKeys();
        clearDirectionKeys();
    }

    public final void hideNotify() {
        clearActionKeys();
        clearDirectionKeys();
        // 最小化时暂停游戏并静音
        paused = true;
        // setMusicVolume(0) mutes and stops the player. keyPressed and pointerPressed restore
        // audioSettings[2] when they end the pause.
        setMusicVolume(0);
    }

    public final void renderScreen() {
        // The font is set on whatever graphics TextRenderer held from the last frame before it is
        // switched to the screen graphics.
        if (TextRenderer.graphics != null) {
            TextRenderer.graphics.setFont(TextRenderer.font);
        }
        screenGraphics.setClip(0, 0, 240, 320);
        TextRenderer.setGraphics(screenGraphics);
        // applyShake translates the screen graphics while shakeTime lasts, before either the top
        // screen or the game frame is drawn.
        applyShake(screenGraphics);
        // Only the top screen of the stack is drawn; the game frame is drawn only when the stack
        // is empty.
        int top = screenStack.size() - 1;
        if (top >= 0) {
            ((Script) screenStack.elementAt(top)).render(screenGraphics);
        }
        else {
            drawFrame(screenGraphics);
        }
    }

    public final void updateCurrentScreen() {
        int top = screenStack.size() - 1;
        // While any Script is on screenStack the game state machine does not advance; the top
        // screen gets the whole update.
        if (top >= 0) {
            ((Script) screenStack.elementAt(top)).update();
            return;
        }
        updateGameState();
    }

    public final void updateGameState() {
        switch (gameState) {
            case 1: {
                // Loading waits until 3000 ms have passed since stateStartTime or a key is pressed.
                // Once resourcesLoaded is set, this state never loads again.
                if (baseTime - stateStartTime < 3000L && !anyKeyPressed || resourcesLoaded) {
                    break;
                }
                // The loading text goes onto the screen graphics before loadResources and the
                // first image loads begin.
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.drawString("\u8d44\u6e90\u8f7d\u5165\u4e2d", 120, 160, 17);

                // loadResources sets resourcesLoaded, which keeps this branch from running again.
                loadResources();
                resetActionFlags();
                // Images 53 to 54 and 155 to 156 are requested and loaded without progress
                // drawing. The two masks are read from tileImages 155 and 156 right after that,
                // before the range is marked for release and only image 53 is requested again.
                imageLoader.requestRange(53, 54);
                imageLoader.requestRange(155, 156);
                imageLoader.drawProgress = false;
                imageLoader.enter();
                spriteTable[0] = extractColorMask(tileImages[155], false);
                spriteTable[2] = extractColorMask(tileImages[156], false);
                imageLoader.markRangeForRelease(53, 54);
                imageLoader.markRangeForRelease(155, 156);
                imageLoader.requestRange(53, 53);
                imageLoader.drawProgress = true;
                // The main menu goes on screenStack, so from the next frame its Script takes all
                // updates.
                menuScreen.enter();
                return;
            }
            case 5: {
                // Field frame: updateTurn moves the party and the actors, then every active sprite
                // animates.
                updateTurn();
                for (int i = 0; i < activeSprites.size(); ++i) {
                    ((Unit) activeSprites.elementAt(i)).animate();
                }
                break;
            }
            case 9: {
                // Level script frame: one instruction runs, then the party, actors and sprites
                // keep moving, so walks started by the script carry on while it waits.
                executeInstruction();

                Unit unit = null;
                // Each party member follows the one before it in playerUnits; the first member
                // gets null as its leader.
                for (int i = 0; i < playerUnits.size(); i++) {
                    final Unit leader = unit;
                    unit = (Unit) playerUnits.elementAt(i);
                    unit.advance(leader);
                }
                final Enumeration elements = activeActors.elements();
                while (elements.hasMoreElements()) {
                    final Unit enemy = (Unit) elements.nextElement();
                    enemy.checkAlarm();
                }
                for (int i = 0; i < activeSprites.size(); ++i) {
                    final Unit sprite = (Unit) activeSprites.elementAt(i);
                    sprite.updateAi();
                    sprite.animate();
                }
                // Once the last instruction has moved scriptPc past the end, the script is dropped
                // and the field state returns.
                if (scriptPc == instructionOffsets.length) {
                    unloadLevelInfo();
                    return;
                }
                break;
            }
            case 101: {
                // Battle title: any key moves on to the battle state.
                if (anyKeyPressed) {
                    gameState = 104;
                    return;
                }
                break;
            }
            case 102: {
                // Game over: any key clears the scene and returns to the menu.
                if (anyKeyPressed) {
                    stopGame();
                }
                break;
            }
            case 104: {
                // Battle frame: tutorial 2 shows only the first time. checkEventTrigger queues the
                // end of the battle once a single team is left standing.
                showTutorial(2);
                checkEventTrigger();

                // Once combo 5 of keyCombos is complete, holding '*' (key code 42) sets stat 0 of
                // every battle unit that is not a player unit to 0 and marks it dead.
                if (comboDone[5] != 0 && heldKey == 42) {
                    for (int k = 0; k < altSprites.size(); k++) {
                        final Unit enemy = (Unit) altSprites.elementAt(k);
                        if (!this.playerUnits.contains(enemy)) {
                            enemy.setStat(0, 0);
                            enemy.dead = true;
                        }
                    }
                }
                // The turn driver runs every frame of the battle.
                processQueue();

                for (int i = 0; i < altSprites.size(); ++i) {
                    final Unit unit = (Unit) altSprites.elementAt(i);
                    unit.animate();
                }
                break;
            }
            default:
                break;
        }
    }

    public final void unloadLevelInfo() {
        instructionOffsets = null;
        scriptCode = null;

        // Back to the field without calling initState, so images and music stay as the script left
        // them.
        gameState = 5;
    }

    public final void drawFrame(Graphics graphics) {
        // A cleared needsRedraw means a backdrop that a Script left is still on the display. This
        // frame draws nothing, and initState reloads the state's images and sets needsRedraw
        // again, so drawing resumes on the next frame.
        if (!needsRedraw) {
            initState();
            return;
        }
        drawScreen(graphics);
    }

    public int mainCounter;
    public boolean started = false;
    public Config config = new Config();
    public int[][] tables = new int[15][];
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int barLength;
    /**
     * Values in use: 1 splash, 5 field, 9 level script, 101 battle title, 102 game over and 104
     * battle. The 100 set by stopGameThread and the -1 set by stopGame match no case.
     */
    public int gameState = 1;
    public Script eventScript;
    public Script introScript;
    public Script battleScript;
    public Script menuScript;
    public Script shopScript;
    public Script endingScript;
    public Script dialogScript;
    public TextTable texts = null;
    public boolean skipPressed = false;
    public boolean zeroPressed = false;
    public boolean clearPressed = false;
    public int pressedKey = 0;
    /**
     * The same array object as tileImages, so both names see the same loaded images.
     */
    public Image[] images = tileImages;
    public Image splashImage;
    /**
     * offscreen and offscreenGraphics below are assigned this same image and graphics. Dimmed
     * backdrops drawn through either name therefore end up in the one buffer that applyColorFilter
     * reads.
     */
    public Image backBuffer = Image.createImage(240, 320);
    public Graphics backGraphics = backBuffer.getGraphics();
    public Image offscreen = backBuffer;
    public Graphics offscreenGraphics = backGraphics;
    public byte[] eventEnabled;
    public byte[] eventTriggered;
    public boolean rebuildView;
    public int stageIndex;
    public Vector runningScripts;
    public Vector allyUnits;
    public Vector enemyUnits;
    public Vector screens;
    public CommandMenu commandMenu;
    public byte[][] tileMap;
    public byte[][] reachMap;
    public boolean showPrompt;
    public Vector allUnits;
    public Unit activeUnit;
    public int minCol;
    public int minRow;
    public int maxCol;
    public int maxRow;
    public int reachRange;
    public int reachOffsetX;
    public int reachOffsetY;
    public byte[] menuImageFlags;
    public byte[] battleImageFlags;
    public int blinkCounter;
    public int splashX;
    public int splashY;
    public long stateStartTime;
    public int cursorImage;
    public boolean targetInvalid;
    public int[][] stageTriggers;
    public int pendingScript;
    public byte messageIndex;
    public int selectedIcon;
    public boolean iconPanelShown;
    public int iconPanelOffset;
    public Vector partyUnits;
    public boolean levelEntered;
    public byte[] options;
    public int levelId;
    public int levelEntryPoint;
    public int levelParam;
    public Vector animations;
    /**
     * drawSoftKeys draws the battle soft keys only when one of these two flags is set.
     */
    public boolean showLeftSoftKey;
    public boolean showRightSoftKey;

    public final void drawScreen(Graphics graphics) {
        // blinkCounter runs 0 to 5. Values 0 to 2 show blinking text and give the cursor a bob of
        // 0 pixels; values 3 to 5 hide the text and bob the cursor by 1 pixel.
        this.blinkCounter++;
        if (this.blinkCounter == 6) {
            this.blinkCounter = 0;
        }
        switch (this.gameState) {
            case 1:
                drawSplash(graphics);
                return;
            case 5:
            case 9:
                // Field and script frames: a black fill, then the map, the border, the timed
                // message and the soft key.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                renderFrame(graphics);
                drawFrameBorder(graphics);
                paintMessage(graphics);
                drawSoftKeys(graphics);
                return;
            case 104:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                renderFrame(graphics);
                // The cursor shows only on a human team's turn, with the menu closed and no
                // actions queued. Example: cursorX 5 and cameraX 32 draw it at x 80 + 9 - 32 + 8 =
                // 65, plus the bob.
                if (this.activeUnit != null && this.teamIsAi[this.activeUnit.team] == 0 && this.activeMenu != null && !this.activeMenu.active && this.actionQueue.size() <= 0) {
                    graphics.drawImage(this.images[this.cursorImage], this.cursorX * 16 + 9 - this.cameraX + 8 + this.blinkCounter / 3, this.cursorY * 16 + 9 - this.cameraY + 8 + this.blinkCounter / 3, 0);
                    if (this.targetInvalid) {
                        graphics.drawImage(this.images[159], this.cursorX * 16 + 9 - this.cameraX + 8 + this.blinkCounter / 3, this.cursorY * 16 + 9 - this.cameraY + 8 + this.blinkCounter / 3, 0);
                    }
                }
                updateParticles();
                drawParticles(graphics);
                // The turn number follows the label from list3[6], drawn at the top left of the
                // view.
                this.textRenderer.drawString(this.textTable.list3[6] + this.turnNumber, 10, 9, 0);
                // Party column: one portrait every 23 pixels from y 24, framed black, green for
                // the active unit and red for a dead one. Red is set last, so it wins.
                for (int i = 0; i < this.playerUnits.size(); i++) {
                    Unit unit = (Unit) this.playerUnits.elementAt(i);
                    graphics.drawImage(this.images[GameTables.unitFrames[unit.type][9]], 10, 24 + i * 23, 0);
                    graphics.setColor(0, 0, 0);
                    if (unit == this.activeUnit) {
                        graphics.setColor(0, 170, 0);
                    }
                    if (unit.dead) {
                        graphics.setColor(255, 0, 0);
                    }
                    graphics.drawRect(10, 24 + i * 23, 20, 20);
                    this.hp = unit.getStat(0);
                    this.maxHp = unit.getStat(14);
                    // The bars are 21 pixels high and fill from the bottom. Example: hp 30 of 60
                    // gives 30 * 21 / 60 = 10 pixels.
                    this.barLength = this.hp * 21 / this.maxHp;
                    graphics.setColor(0, 50, 0);
                    graphics.fillRect(32, 24 + i * 23, 2, 21);
                    graphics.setColor(0, 255, 0);
                    graphics.fillRect(32, 24 + i * 23 + 21 - this.barLength, 2, this.barLength);
                    // Types 0 and 1 have no second bar; the others show stat 1 against stat 15
                    // beside the first bar.
                    if (unit.type != 1 && unit.type != 0) {
                        this.mp = unit.getStat(1);
                        this.maxMp = unit.getStat(15);
                        this.barLength = this.mp * 21 / this.maxMp;
                        graphics.setColor(0, 0, 50);
                        graphics.fillRect(35, 24 + i * 23, 2, 21);
                        graphics.setColor(0, 0, 255);
                        graphics.fillRect(35, 24 + i * 23 + 21 - this.barLength, 2, this.barLength);
                    }
                }
                // Slide the icon panel in or out
                if (this.actionPending) {
                    // The panel slides 4 pixels a frame between 24 (hidden) and 0, six frames each
                    // way. actionPending, set by setMenuSelection, pulls it in.
                    if (this.iconPanelSlide > 0) {
                        this.iconPanelSlide -= 4;
                    }
                } else if (this.iconPanelSlide < 24) {
                    this.iconPanelSlide += 4;
                }
                // iconFrames[skill] gives the image and the cell within that strip. Shifting the
                // strip left by cell * 21 inside a 22 by 24 clip shows one cell. Example: cell 2
                // draws the strip at 208 - 42 plus the slide.
                if (this.hoveredSkill >= 0) {
                    graphics.setClip(208 + this.iconPanelSlide, 10, 22, 24);
                    graphics.drawImage(this.images[GameTables.iconFrames[this.hoveredSkill][0]], 208 - GameTables.iconFrames[this.hoveredSkill][1] * 21 + this.iconPanelSlide, 11, 0);
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(208 + this.iconPanelSlide, 10, 21, 21);
                    graphics.setClip(0, 0, 240, 320);
                }
                drawFrameBorder(graphics);
                paintMessage(graphics);
                drawSoftKeys(graphics);
                return;
            case 101:
                // Battle title: the dimmed frame that startBattle drew into the offscreen buffer,
                // with the list3[5] prompt on three frames of the six-frame cycle. Anchor 20 is
                // TOP | LEFT.
                graphics.drawImage(this.offscreen, 0, 0, 20);
                if (this.showPrompt && this.blinkCounter < 3) {
                    TextRenderer.setGraphics(graphics);
                    this.textRenderer.drawString(this.textTable.list3[5], 120, 297, 17);
                    return;
                }
                break;
            case 102:
                // Game over: the same prompt over the frame that showGameOver drew into the back
                // buffer.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.offscreen, 0, 0, 20);
                if (this.blinkCounter < 3) {
                    TextRenderer.setGraphics(graphics);
                    this.textRenderer.drawString(this.textTable.list3[5], 120, 297, 17);
                }
                break;
            default:
                break;
        }
    }

    public final void exitState() {
        switch (this.gameState) {
            case 5:
                // exit() has to remove the script from screenStack, otherwise this loop never
                // ends.
                while (this.screenStack.size() > 0) {
                    ((Script) this.screenStack.elementAt(0)).exit();
                }
                resetScreen();
                // Rebuilds the level at checkpointId through the entrance held in checkpointCount.
                // Opcode 11 and loadGame set those two values before they call here.
                enterLevel(this.checkpointId, this.checkpointCount);
                this.levelEntered = true;
                break;
            default:
                break;
        }
        // Runs for every state, so the state being entered gets its images, music and timer.
        initState();
    }

    public final void resetScreen() {
        this.splashImage = null;
        this.levelEntered = false;
        // exitState's closing initState sets needsRedraw back to true.
        this.needsRedraw = false;
    }

    public final void initState() {
        this.needsRedraw = true;
        switch (this.gameState) {
            case 1:
                // Starts the splash wait that updateGameState measures against 3000 ms.
                this.stateStartTime = this.baseTime;
                break;
            case 5:
            case 8:
            case 9:
                // Field and script states release every image, keep those marked in stageFlags,
                // load them, and start track 1.
                this.imageLoader.markAllForRelease();
                this.imageLoader.applyLoadMask(this.stageFlags);
                this.imageLoader.enter();
                startMusic(1);
                // A new back buffer is made only when backBuffer is null; that path returns before
                // the closing break.
                if (this.backBuffer == null) {
                    this.backBuffer = Image.createImage(240, 320);
                    this.backBuffer.getGraphics();
                    return;
                }
                break;
            case 104:
                this.imageLoader.markAllForRelease();
                // The battle keeps the music that is already playing and loads the images marked
                // in battleImageFlags by startBattle.
                this.imageLoader.applyLoadMask(this.battleImageFlags);
                this.imageLoader.enter();
                if (this.backBuffer == null) {
                    this.backBuffer = Image.createImage(240, 320);
                    this.backBuffer.getGraphics();
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final int random(int bound) {
        // The remainder of nextInt by bound lies between -(bound - 1) and bound - 1, and abs folds
        // it into 0 to bound - 1. Example: bound 3 gives remainders -2 to 2, so results 0 to 2. A
        // bound of 0 throws ArithmeticException.
        return Math.abs(this.random.nextInt() % bound);
    }

    public final void clearActionKeys() {
        this.firePressed = false;
        this.leftSoftPressed = false;
        this.rightSoftPressed = false;
        this.starPressed = false;
        this.poundPressed = false;
        this.skipPressed = false;
        this.zeroPressed = false;
        this.clearPressed = false;
        // The one-frame hit flags for the four directions are cleared here too; the held flags
        // stay until keyReleased.
        this.anyKeyPressed = this.leftHit = this.upHit = this.downHit = this.rightHit = false;
        this.heldKey = 0;
    }

    public final void clearDirectionKeys() {
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
        // heldKey is cleared by both methods, so advanceCheat sees no key after either of them.
        this.heldKey = 0;
    }

    public final boolean showTutorial(int eventIndex) {
        // Each event fires at most once. A zero in audioSettings[3] (tutorials off) suppresses all
        // events.
        if (this.tutorialShown[eventIndex] == 0 && this.audioSettings[3] != 0) {
            this.tutorialShown[eventIndex] = 1;
            // No unit panel is drawn under the tutorial backdrop.
            this.hoveredUnit = null;
            // The current frame is drawn into the offscreen buffer and greyed to 60% by averaging
            // the channels. needsRedraw false makes drawFrame run initState once the tutorial has
            // left the stack.
            renderFrame(this.offscreenGraphics);
            applyColorFilter(this.offscreenGraphics, 6, 6, 6, 60);
            this.needsRedraw = false;
            this.tutorialScreen.textId = eventIndex;
            this.tutorialScreen.enter();
            return true;
        }
        return false;
    }

    public final void drawSplash(Graphics graphics) {
        // 16777215 is white. Anchor 20 places the logo by its top-left corner at the centring
        // offsets.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.logoImage, this.logoX, this.logoY, 20);
    }

    // Picks the cursor icon for the selected command and whether the tile under the cursor is an invalid target
    public final void updateCursorState() {
        // The unit under the cursor, if any, decides between the move and attack rules below;
        // fogged units are not found.
        this.hoveredUnit = findUnitAt(this.cursorX, this.cursorY);
        this.cursorImage = 157;
        this.targetInvalid = false;
        int command = this.activeMenu.item.itemType;
        switch (command) {
            case 0:
                if (this.activeUnit.route.length / 2 > this.activeUnit.getStat(2)) {
                    this.targetInvalid = true;
                }
                // An empty tile is a move target with cursor 157. A unit there turns the command
                // into an attack with cursor 158, which needs one move to spare after the path.
                if (this.hoveredUnit == null) {
                    this.cursorImage = 157;
                    this.targetInvalid = cannotMoveTo(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY);
                    break;
                }
                this.cursorImage = 158;
                this.targetInvalid = cannotAttack(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY);
                break;
            case 1:
                this.cursorImage = 157;
                this.targetInvalid = cannotMoveTo(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY);
                break;
            case 4:
                this.cursorImage = 161;
                // Needs an enemy (different team) within Manhattan range.
                if (this.hoveredUnit != null && this.hoveredUnit.team != this.activeUnit.team && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    break;
                }
                this.targetInvalid = true;
                break;
            case 7:
            case 10:
                if (this.hoveredUnit != null && this.hoveredUnit.team != this.activeUnit.team && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    break;
                }
                this.targetInvalid = true;
                break;
            case 8:
                // Case 8 is invalid unless the unit is in range and is on the same team or of type
                // 13 or 10.
                this.targetInvalid = true;
                if (this.hoveredUnit != null && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY) && (this.hoveredUnit.team == this.activeUnit.team || this.hoveredUnit.type == 13 || this.hoveredUnit.type == 10)) {
                    this.targetInvalid = false;
                }
                break;
            case 11:
            case 18:
                // Only living enemies within range are valid here.
                if (this.hoveredUnit != null && !this.hoveredUnit.dead && this.hoveredUnit.team != this.activeUnit.team && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    break;
                }
                this.targetInvalid = true;
                break;
            case 13:
            case 19:
            case 20:
            case 21:
                // Only living allies within range are valid here.
                if (this.hoveredUnit != null && !this.hoveredUnit.dead && this.hoveredUnit.team == this.activeUnit.team && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    break;
                }
                this.targetInvalid = true;
                break;
            default:
                // Unlike isBlockedTile, this looks up the solid map blockedTiles at the cursor
                // itself, without the grid origin.
                if (this.hoveredUnit == null && this.blockedTiles[this.cursorY][this.cursorX] == 1 || isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY) || isBlockedTile(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    this.targetInvalid = true;
                }
                break;
        }
        // Commands 7 and up use cursor 160, whatever their case chose.
        if (command >= 7) {
            this.cursorImage = 160;
        }
        // A unit that is not aggressive is never a valid target, whatever the command.
        if (this.hoveredUnit != null && !this.hoveredUnit.aggressive) {
            this.targetInvalid = true;
        }
    }

    public final boolean isBlockedTile(Unit unit, Unit target, int x, int y) {
        // distanceGrid is indexed relative to originX/Y. A value of 1000 or more marks an empty
        // tile as blocked.
        if (target == null && this.distanceGrid[y - this.originY][x - this.originX] >= 1000) {
            return true;
        }
        return false;
    }

    public final boolean isOutOfRange(Unit unit, Unit target, int x, int y) {
        if (Math.abs(x - unit.tileCol) + Math.abs(y - unit.tileRow) > unit.getStat(18)) {
            return true;
        }
        return false;
    }

    public final boolean cannotMoveTo(Unit unit, Unit target, int x, int y) {
        if (unit.cost < 1000 && unit.route.length / 2 <= unit.getStat(2)) {
            return false;
        }
        return true;
    }

    public final boolean cannotAttack(Unit unit, Unit target, int x, int y) {
        if (target != null && unit.team != target.team && unit.cost < 2000 && unit.route.length / 2 < unit.getStat(2)) {
            return false;
        }
        return true;
    }

    public final void paintMessage(Graphics graphics) {
        if (this.gameState == 104) {
            if (this.activeMenu != null && this.activeMenu.active && this.actionQueue.size() <= 0) {
                this.activeMenu.draw(graphics);
                return;
            }
            if (this.messageTicks > 0) {
                graphics.setClip(0, 0, 240, 320);
                this.messageTicks--;
                this.textRenderer.drawString(this.textTable.list4[this.messageIndex], 120, 182, 17);
                return;
            }
            if (this.hoveredUnit != null) {
                graphics.drawImage(this.images[GameTables.unitFrames[this.hoveredUnit.type][9]], 58, 260, 0);
                TextRenderer.setGraphics(graphics);
                graphics.setColor(47, 222, 0);
                this.hp = this.hoveredUnit.getStat(0);
                this.maxHp = this.hoveredUnit.getStat(14);
                this.mp = this.hoveredUnit.getStat(1);
                this.maxMp = this.hoveredUnit.getStat(15);
                if (this.hoveredUnit.hasStatusEffect()) {
                    graphics.fillRect(121, 262, this.hp * 40 / this.maxHp, 6);
                    graphics.setColor(23, 109, 0);
                    graphics.drawRect(121, 261, 40, 7);
                    graphics.setColor(0, 53, 252);
                    graphics.fillRect(121, 271, this.mp * 40 / this.maxMp, 6);
                    graphics.setColor(0, 29, 137);
                    graphics.drawRect(121, 270, 40, 7);
                } else {
                    graphics.fillRect(121, 267, this.hp * 40 / this.maxHp, 6);
                    graphics.setColor(23, 109, 0);
                    graphics.drawRect(121, 266, 40, 7);
                }
                int row = 0;
                Enumeration entries = this.hoveredUnit.baseStats.entries.elements();
                while (entries.hasMoreElements()) {
                    int[] entry = (int[]) entries.nextElement();
                    int icon = entry[4];
                    if (icon >= 0) {
                        graphics.setClip(210, 135 - row * 21, 21, 24);
                        graphics.drawImage(this.images[GameTables.iconFrames[icon][0]], 210 - GameTables.iconFrames[icon][1] * 21, 135 - row * 21, 0);
                        row++;
                    }
                }
            }
        } else if (this.messageTicks > 0) {
            graphics.setClip(0, 0, 240, 320);
            this.messageTicks--;
            this.textRenderer.drawString(this.textTable.list4[this.messageIndex], 120, 182, 17);
        }
    }

    public final void drawFrameBorder(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.images[10], 9, 0, 20);
        graphics.drawImage(this.images[10], 129, 0, 20);
        graphics.drawImage(this.images[8], 0, 0, 20);
        graphics.drawImage(this.images[8], 0, 120, 20);
        graphics.drawImage(this.images[9], 240, 0, 24);
        graphics.drawImage(this.images[9], 240, 120, 24);
        graphics.drawImage(this.images[10], 9, 320, 36);
        graphics.drawImage(this.images[10], 129, 320, 36);
    }

    public final void drawSoftKeys(Graphics graphics) {
        if (this.gameState != 104) {
            if (this.gameState != 9) {
                graphics.setClip(11, 299, 12, 10);
                graphics.drawImage(this.images[6], -13, 299, 0);
                return;
            }
        } else if (this.showLeftSoftKey || this.showRightSoftKey) {
            graphics.setClip(11, 299, 12, 10);
            if (this.activeUnit != null && this.teamIsAi[this.activeUnit.team] != 0 || this.activeMenu != null && this.activeMenu.active && this.activeMenu.parentMenu == this.activeMenu || this.actionQueue.size() > 0) {
                graphics.drawImage(this.images[6], -13, 299, 0);
            } else {
                graphics.drawImage(this.images[6], -1, 299, 0);
            }
            if (this.activeUnit != null && this.teamIsAi[this.activeUnit.team] == 0) {
                graphics.setClip(217, 299, 12, 10);
                graphics.drawImage(this.images[6], 181, 299, 0);
            }
        }
    }

    public final void updateTurn() {
        if (this.leftSoftPressed) {
            openGameMenu();
            return;
        }
        if (this.pendingScript != -1) {
            loadScript(this.pendingScript);
            this.pendingScript = -1;
        }
        Unit previous = null;
        for (int i = 0; i < this.playerUnits.size(); i++) {
            Unit unit = (Unit) this.playerUnits.elementAt(i);
            unit.advance(previous);
            previous = unit;
        }
        for (int i = 0; i < this.activeActors.size(); i++) {
            ((Unit) this.activeActors.elementAt(i)).checkAlarm();
        }
        for (int i = 0; i < this.activeSprites.size(); i++) {
            ((Unit) this.activeSprites.elementAt(i)).updateAi();
        }
        if (this.enemyTurn) {
            buildView();
            return;
        }
        checkInteractions();
    }

    // Shows the battle title screen and marks the images the battle needs
    public final void startBattle() {
        this.gameState = 101;
        this.imageLoader.requestRange(GameTables.unitFrames[this.alertUnitType][10], GameTables.unitFrames[this.alertUnitType][10]);
        this.imageLoader.requestRange(218, 221);
        this.imageLoader.requestRange(2, 10);
        this.imageLoader.setWaitTarget(20);
        this.imageLoader.enter();
        this.imageLoader.setWaitTarget(100);
        renderFrame(this.offscreenGraphics);
        applyColorFilter(this.offscreenGraphics, 6, 6, 6, 60);
        this.offscreenGraphics.setClip(9, 9, 222, 302);
        TextRenderer.setGraphics(this.offscreenGraphics);
        this.textRenderer.drawString("开始战斗！", 120, 29, 17);
        this.textRenderer.drawString(this.textTable.list9[this.alertUnitType * 2], 120, 99, 17);
        this.textRenderer.drawString(this.textTable.list9[this.alertUnitType * 2 + 1], 120, 129, 17);
        renderScreen();
        flushGraphics();
        this.gameState = 5;
        this.needsRedraw = false;
        this.showPrompt = true;
        for (int i = 0; i < this.battleImageFlags.length; i++) {
            this.battleImageFlags[i] = 0;
        }
        for (int i = 2; i <= 10; i++) {
            this.battleImageFlags[i] = 1;
        }
        for (int i = 218; i <= 221; i++) {
            this.battleImageFlags[i] = 1;
        }
        for (int i = 157; i <= 178; i++) {
            this.battleImageFlags[i] = 1;
        }
        Enumeration units = this.altSprites.elements();
        while (units.hasMoreElements()) {
            Unit unit = (Unit) units.nextElement();
            this.battleImageFlags[GameTables.unitFrames[unit.type][0]] = 1;
            this.battleImageFlags[GameTables.unitFrames[unit.type][1]] = 1;
            this.battleImageFlags[GameTables.unitFrames[unit.type][2]] = 1;
            this.battleImageFlags[GameTables.unitFrames[unit.type][3]] = 1;
            this.battleImageFlags[GameTables.unitFrames[unit.type][4]] = 1;
            this.battleImageFlags[GameTables.unitFrames[unit.type][5]] = 1;
            this.battleImageFlags[GameTables.unitFrames[unit.type][6]] = 1;
            this.battleImageFlags[GameTables.unitFrames[unit.type][7]] = 1;
            this.battleImageFlags[GameTables.unitFrames[unit.type][8]] = 1;
            this.battleImageFlags[GameTables.unitFrames[unit.type][9]] = 1;
        }
        Enumeration sprites = this.activeSprites.elements();
        while (sprites.hasMoreElements()) {
            Unit unit = (Unit) sprites.nextElement();
            if (unit.dead) {
                this.battleImageFlags[GameTables.unitFrames[unit.type][8]] = 1;
            }
        }
        if (this.checkpointId >= 0) {
            int firstCol = Math.max(0, this.areaMinCol - 7);
            int firstRow = Math.max(0, this.areaMinRow - 7);
            int lastCol = Math.min(this.mapWidth, this.areaMaxCol + 7);
            int lastRow = Math.min(this.mapHeight, this.areaMaxRow + 7);
            for (int row = firstRow; row < lastRow; row++) {
                for (int col = firstCol; col < lastCol; col++) {
                    byte tile = this.tileMap[row][col];
                    if (tile < 0) {
                        tile = (byte) (-tile - 1);
                    }
                    this.battleImageFlags[tile] = 1;
                }
            }
            if (this.battleImageFlags[41] != 0) {
                this.battleImageFlags[52] = 1;
                this.battleImageFlags[53] = 1;
            }
            if (this.battleImageFlags[42] != 0) {
                this.battleImageFlags[52] = 1;
                this.battleImageFlags[53] = 1;
            }
            if (this.battleImageFlags[35] != 0) {
                this.battleImageFlags[35] = 1;
            }
            // The background of the fixed maps is drawn under every tile.
            this.battleImageFlags[25] = 1;
        } else {
            // A negative checkpointId marks images 55 to 70 instead of scanning a tile map.
            for (int i = 55; i <= 70; i++) {
                this.battleImageFlags[i] = 1;
            }
        }
        this.battleImageFlags[236] = 1;
        this.battleImageFlags[54] = 1;
        this.gameState = 104;
        initState();
        this.gameState = 101;
    }

    public final void removeDeadEffects() {
        for (int i = 0; i < this.effects.size(); i++) {
            if (((MapEffect) this.effects.elementAt(i)).done) {
                this.effects.removeElementAt(i);
                i--;
            }
        }
    }

    public final void enterCommandSelect() {
        renderFrame(this.offscreenGraphics);
        applyColorFilter(this.offscreenGraphics, 6, 6, 6, 70);
        removeDeadEffects();
        fillTerrain(0);
        this.gameState = 5;
        this.needsRedraw = false;
        int triggerRow;
        if (this.checkpointId < 0) {
            // Negative levels use rows from 13 up, e.g. checkpointId -1 is row 13 and -2 is row 14.
            triggerRow = -this.checkpointId - 1 + 13;
        } else {
            triggerRow = this.checkpointId;
        }
        // Queue the script of the first trigger whose enemy kind has no survivors
        for (int i = 0; i < this.defeatTriggers[triggerRow].length; i += 2) {
            boolean allDefeated = true;
            int kind = this.defeatTriggers[triggerRow][i];
            Enumeration enemies = this.activeActors.elements();
            while (enemies.hasMoreElements()) {
                Unit unit = (Unit) enemies.nextElement();
                if (unit.scriptId == kind && !unit.dead) {
                    allDefeated = false;
                    break;
                }
            }
            // Rows are (kind, script) pairs, where kind is compared to the enemies' scriptId.
            // 10000 means no script, and the script must be enabled. The first matching pair wins.
            if (allDefeated) {
                int script = this.defeatTriggers[triggerRow][i + 1];
                if (script != 10000 && this.eventFlags[script] == 1) {
                    this.pendingScript = script;
                    break;
                }
            }
        }
        // A dead aggressive unit's deathScript value is read as a script index. A later match here
        // overrides any trigger chosen above, so the last such unit wins.
        for (int j = 0; j < this.altSprites.size(); j++) {
            Unit unit = (Unit) this.altSprites.elementAt(j);
            int script = unit.deathScript;
            if (unit.dead && unit.aggressive && script != 10000 && this.eventFlags[script] == 1) {
                this.pendingScript = script;
            }
        }
        for (int j = 0; j < this.playerUnits.size(); j++) {
            ((Unit) this.playerUnits.elementAt(j)).aggressive = false;
        }
        startTurn();
    }

	public int confirmCount;
	public boolean paused = false;
	public int[][] effectFrames = new int[15][];
	public Script worldMapScreen;
	public Script gameMenu;
	public Script shopScreen;
	public Script bossScreen, locationScreen, confirmScreen;
	public TextTable textTable = null;


	public byte[] actorStates;
	public byte[] unlockedLocations;
	public boolean enemyTurn;
	public Vector effects;
	public CommandMenu activeMenu;
	public int cameraX, cameraY;
	public boolean cutsceneActive;
	public Vector altSprites;
	public int areaMinCol, areaMinRow, areaMaxCol, areaMaxRow;
	public int areaCols, areaRows, cameraMinCol, cameraMinRow, cameraEndCol, cameraEndRow;
	public int[][] distanceGrid;
	public byte[][] openFlags;
	public int originX, targetRange;
	public int shownRange;
	public boolean canMoveHere;
	public int turnNumber;
	public boolean isShowingRange;
	public Unit lastTarget;
	public int messageTicks;
	public int hoveredSkill;
	public boolean actionPending;
	public int accumulatedScore;
	public int checkpointId;
	public int levelStartY;
	public int[] candidateIndices;
	public boolean busy;
	public boolean gameMenuOpen;
	public Vector targetCells;
	public Unit hoverSprite;

	public final void startTurn() {
		this.cameraMinCol = 0;
		this.cameraMinRow = 0;
		this.cameraEndCol = this.mapWidth;
		this.cameraEndRow = this.mapHeight;
		this.candidateIndices = null;
		this.cutsceneActive = false;
		this.enemyTurn = false;
		this.lastTarget = null;
		this.activeUnit = null;
		setPendingAction((byte) 7);
		this.gameState = 5;
		this.distanceGrid = null;
		this.openFlags = null;
		removeDeadEffects();
		this.actionQueue.removeAllElements();

		int gold = 0;
		int expGain = 0;
		int[] droppedItems = new int[41];

		// one below the highest index with a non-zero entry
		int maxFoundItem = 0;
		for (int i = 1; i < this.unlockedLocations.length; i++) {
			if (this.unlockedLocations[i] != 0) {
				maxFoundItem = i;
			}
		}
		maxFoundItem--;

		int expFactor = growthPercent(this.checkpointId >= 0 ? this.checkpointId : -this.checkpointId - 1);

		int expBonus = 0;
		for (int i = 0; i < this.playerUnits.size(); i++) {
			Unit member = (Unit) this.playerUnits.elementAt(i);

			member.baseStats.entries.removeAllElements();
			member.refreshStats();
			expBonus += member.stats.values[13];
		}
		for (int i = 0; i < this.altSprites.size(); i++) {
			Unit unit = (Unit) this.altSprites.elementAt(i);

			if (!unit.dead) {
				unit.clearOccupancy();
				unit.snapToTile();
				unit.centerOnTile();
				unit.updateTile();
			} else {
				if ((unit.aggressive == false) && ((this.checkpointId != -12) || (unit.type != 1))) {
					unit.dead = false;
					unit.fogged = false;
				}
				unit.clearOccupancy();
				if ((!this.playerUnits.contains(unit)) && (unit.aggressive == true)) {
					int[] rewards = loadRewards(unit.type);
					gold += rewards[0] * expFactor / 100;
					// Experience is rewards[1] plus a random spread sized rewards[2]-rewards[1]+1,
					// scaled by expFactor/100. For example, rewards[0]=40 with expFactor=150 adds
					// 60 gold.
					expGain += (rewards[1] + random(rewards[2] - rewards[1] + 1)) * expFactor / 100;
					int rewardLength = rewards.length;
					for (int j = 3; j < rewardLength; j++) {
						int itemType = j - 3;
						// A negative chance entry always drops the item. Otherwise the roll is out
						// of 10000, scaled by expFactor and the party's summed values[13]. For
						// example, rewards[j]=200, expFactor=100 and expBonus=50 give
						// 200*100*150/10000 = 300, a 3% chance.
						if ((rewards[j] < 0) || ((GameTables.ITEM_UNLOCK_LEVEL[itemType] <= maxFoundItem) && (random(10000) < rewards[j] * expFactor * (100 + expBonus) / 10000))) {
							addItemByType(itemType);
							droppedItems[itemType] += 1;
						}
					}
				}
			}
		}
		clearRewardCache();

		boolean[] expLevelFlags = new boolean[this.playerUnits.size()];
		int expLevelFlagIndex = 0;

		for (Enumeration e = this.playerUnits.elements(); e.hasMoreElements();) {
			Unit member = (Unit) e.nextElement();
			member.baseStats.entries.removeAllElements();

			int origExperience = member.statPoints;
			member.addExperience(gold);
			if (member.statPoints != origExperience) {
				expLevelFlags[expLevelFlagIndex] = true;
			} else {
				expLevelFlags[expLevelFlagIndex] = false;
			}
			expLevelFlagIndex++;

			if ((this.checkpointId != -12) || (member.type != 1)) {
				member.reset();
			}
			placeAt(member, this.player.tileCol, this.player.tileRow);
			member.initHistory();
		}
		this.accumulatedScore += expGain;
		this.needsRedraw = false;
		this.confirmScreen.setReward(expGain, gold * this.playerUnits.size(), droppedItems, expLevelFlags);
		this.confirmScreen.enter();
	}

	public final void stopGame() {
		finishScene();
		this.menuScreen.enter();
		this.gameState = -1;
	}

	public final void buildView() {
		this.messageTicks = 0;
		this.turnNumber = 0;
		this.iconPanelSlide = 24;
		this.activeUnit = null;
		this.activeMenu = null;
		this.lastTarget = null;
		this.menuStack.removeAllElements();
		this.altSprites.removeAllElements();

		fillTerrain(1);
		// areaMinCol, areaMinRow, areaMaxCol and areaMaxRow hold the left, top, right and bottom
		// tile bounds, with 16-pixel tiles. For example, cameraX=64 gives columns 4 to 18.
		this.areaMinCol = (this.cameraX / 16);
		this.areaMinRow = (this.cameraY / 16);
		this.areaMaxCol = (this.areaMinCol + 13 + 1);
		this.areaMaxRow = (this.areaMinRow + 18 + 1);

		for (int i = 0; i < this.playerUnits.size(); i++) {
			Unit member = (Unit) this.playerUnits.elementAt(i);

			this.areaMinCol = Math.min(member.pixelX / 16 - member.tileWidth / 2 - 2, this.areaMinCol);
			this.areaMinRow = Math.min(member.pixelY / 16 - member.tileHeight / 2 - 2, this.areaMinRow);

			this.areaMaxCol = Math.max(member.pixelX / 16 + member.tileWidth / 2 + 2, this.areaMaxCol);
			this.areaMaxRow = Math.max(member.pixelY / 16 + member.tileHeight / 2 + 2, this.areaMaxRow);
		}

		// grow the view around alerted actors until no further sprite is pulled in
		boolean change = true;
		while (change) {
			change = false;

			for (int i = 0; i < this.activeActors.size(); i++) {
				Unit unit = (Unit) this.activeActors.elementAt(i);
				if (unit.alerted && !unit.dead) {
					if (this.actorStates[unit.ownerIndex] == 0)
					{
						this.areaMinCol = Math.min(unit.tileCol - 2, this.areaMinCol);
						this.areaMinRow = Math.min(unit.tileRow - 2, this.areaMinRow);

						this.areaMaxCol = Math.max(unit.tileCol + unit.tileWidth + 2, this.areaMaxCol);
						this.areaMaxRow = Math.max(unit.tileRow + unit.tileHeight + 2, this.areaMaxRow);
					}
				}
			}
			for (int i = 0; i < this.activeSprites.size(); i++) {
				Unit unit = (Unit) this.activeSprites.elementAt(i);
				if (!unit.dead && !unit.alerted && unit.tileCol + unit.tileWidth >= this.areaMinCol && unit.tileCol <= this.areaMaxCol && unit.tileRow + unit.tileHeight >= this.areaMinRow && unit.tileRow <= this.areaMaxRow) {
					if (this.actorStates[unit.ownerIndex] == 0)
					{
						unit.alerted = true;
						change = true;
					}
				}
			}
		}

		// Row and column 0 are kept out. When the left edge is clamped, at least 12 columns stay
		// visible; for example, areaMinCol 1 gives areaMaxCol of at least 12.
		if (this.areaMinCol < 1) { this.areaMinCol = 1;

			this.areaMaxCol = Math.max(this.areaMinCol + 11, this.areaMaxCol);
		}
		if (this.areaMinRow < 1) { this.areaMinRow = 1;

			this.areaMaxRow = Math.max(this.areaMinRow + 13, this.areaMaxRow);
		}

		// Pulling in the right edge shifts the left edge so the 12-column minimum still holds. For
		// example, mapWidth 40 gives areaMaxCol 39 and areaMinCol at most 28.
		if (this.areaMaxCol >= this.mapWidth) { this.areaMaxCol = (this.mapWidth - 1);

			this.areaMinCol = Math.min(this.areaMaxCol - 11, this.areaMinCol);
		}
		if (this.areaMaxRow >= this.mapHeight) { this.areaMaxRow = (this.mapHeight - 1);

			this.areaMinRow = Math.min(this.areaMaxRow - 13, this.areaMinRow);
		}

		this.areaCols = (this.areaMaxCol - this.areaMinCol + 1);
		this.areaRows = (this.areaMaxRow - this.areaMinRow + 1);
		this.cameraMinCol = this.areaMinCol;
		this.cameraMinRow = this.areaMinRow;
		this.cameraEndCol = (this.areaMaxCol + 1);
		this.cameraEndRow = (this.areaMaxRow + 1);
		this.cursorX = (this.player.pixelX / 16);
		this.cursorY = (this.player.pixelY / 16);

		initGrid(this.areaMinCol, this.areaMinRow, this.areaCols, this.areaRows);

		for (int i = 0; i < this.playerUnits.size(); i++) {
			Unit member = (Unit) this.playerUnits.elementAt(i);
			member.aggressive = true;
			this.altSprites.addElement(member);
		}
		for (int i = 0; i < this.activeActors.size(); i++) {
			Unit unit = (Unit) this.activeActors.elementAt(i);
			if (unit.alerted && !unit.dead)
				this.altSprites.addElement(unit);
		}

		startBattle();
		buildSpriteTables();

		for (int i = 0; i < this.altSprites.size(); i++) {
			Unit unit = (Unit) this.altSprites.elementAt(i);
			unit.clearOccupancy();
			unit.snapToTile();
		}

		for (int i = 0; i < this.altSprites.size(); i++) {
			Unit unit = (Unit) this.altSprites.elementAt(i);

			unit.moving = false;

			snapToFreeCell(unit);
			unit.reset();
			unit.markOccupancy();
			unit.updateTile();

			unit.stats.values[0] = unit.stats.values[14];
			unit.stats.values[1] = unit.stats.values[15];
			unit.baseStats.update(21, unit.stats.values[21] * 4 * unit.stats.values[2] / unit.stats.values[16], 1, 17);
			unit.baseStats.update(22, unit.stats.values[22] * 4 * unit.stats.values[2] / unit.stats.values[16], 1, -1);
		}
		// From here on the board draws and steers the battle.
		this.cutsceneActive = true;
		resetBattle();
	}

	public final int[] createTintedPixels(Image source, long tintColor) {
		int w = source.getWidth(), h = source.getHeight();
		Image tinted = Image.createImage(w, h);
		Graphics g = tinted.getGraphics();
		g.setColor(255);
		g.fillRect(0, 0, w, h);
		g.drawImage(source, 0, 0, 0);

		int[] rgb = new int[w * h];
		tinted.getRGB(rgb, 0, w, 0, 0, w, h);
		// the bottom-right pixel is taken as the background colour and made transparent
		int bgPixel = rgb[(w * h - 1)];
		for (int pixel = 0; pixel < rgb.length; pixel++)
		{
			long argb = rgb[pixel];

			if (argb == bgPixel) {
				rgb[pixel] = 0;
			} else {
				rgb[pixel] = ((int)((argb | 0xFF000000L) & (tintColor << 24 | 0xFFFFFFL)));
			}
		}
		return rgb;
	}

	public final void buildSpriteTables() {
		int diam;

		// orange glow fading out from the centre
		int baseRed = 235;
		int baseGreen = 115;
		int baseBlue = 35;
		int baseColor = (baseRed << 16) + (baseGreen << 8) + baseBlue;
		int[] data = new int[GameTables.sprite_sizes[0] * GameTables.sprite_sizes[0]];
		diam = GameTables.sprite_sizes[0];
		int radius = diam / 2;
		for (int y = 0; y < diam; y++) {
			for (int x = 0; x < diam; x++) {
				int glowAlpha = 0;

				int dist = integerSqrt((x - radius) * (x - radius) + (y - radius) * (y - radius));
				if (dist < radius) {
					glowAlpha = 255 - dist * 255 / radius;
					data[(y * diam + x)] = (baseColor + (glowAlpha << 24));
				} else {
					data[(y * diam + x)] = 0;
				}
			}
		}
		this.effectFrames[0] = data;

		// pale blue glow fading out from the centre
		baseRed = 214;
		baseGreen = 234;
		baseBlue = 250;
		baseColor = (baseRed << 16) + (baseGreen << 8) + baseBlue;
		data = new int[GameTables.sprite_sizes[4] * GameTables.sprite_sizes[4]];
		diam = GameTables.sprite_sizes[4];
		radius = diam / 2;
		for (int y = 0; y < diam; y++) {
			for (int x = 0; x < diam; x++) {
				int glowAlpha = 0;

				int dist = integerSqrt((x - radius) * (x - radius) + (y - radius) * (y - radius));
				if (dist < radius) {
					glowAlpha = 255 - dist * 255 / radius;
					data[(y * diam + x)] = (baseColor + (glowAlpha << 24));
				} else {
					data[(y * diam + x)] = 0;
				}
			}
		}
		this.effectFrames[4] = data;

		// three solid orange discs with slightly decreasing alpha
		baseRed = 235;
		baseGreen = 115;
		baseBlue = 2;
		baseColor = (baseRed << 16) + (baseGreen << 8) + baseBlue;
		diam = GameTables.sprite_sizes[1];
		radius = diam / 2;
		int i = 0; int alpha = 153; for (; i < 3; i++, alpha -= 3) {
			data = new int[diam * diam];
			for (int y = 0; y < diam; y++) {
				for (int x = 0; x < diam; x++) {
					int dist = integerSqrt((x - radius) * (x - radius) + (y - radius) * (y - radius));
					if (dist < radius) {
						data[(y * diam + x)] = (baseColor + (alpha << 24));
					} else {
						data[(y * diam + x)] = 0;
					}
				}
			}
			this.effectFrames[(1 + i)] = data;
		}

		// three green crosses with slightly decreasing alpha
		baseRed = 0;
		baseGreen = 255;
		baseBlue = 0;
		baseColor = (baseRed << 16) + (baseGreen << 8) + baseBlue;
		diam = GameTables.sprite_sizes[5];
		i = 0; alpha = 153; for (; i < 3; i++, alpha -= 3) {
			data = new int[diam * diam];
			for (int y = 0; y < diam; y++) {
				for (int x = 0; x < diam; x++) {
					if (((x > 3) && (x < 12)) || ((y > 3) && (y < 12)))
					{
						data[(y * diam + x)] = (baseColor + (alpha << 24));
					} else {
						data[(y * diam + x)] = 0;
					}
				}
			}
			this.effectFrames[(5 + i)] = data;
		}

		this.effectFrames[9] = createTintedPixels(this.tileImages[172], 127L);
		this.tileImages[172] = null;

		this.effectFrames[8] = createTintedPixels(this.tileImages[168], 127L);
		this.tileImages[168] = null;

		this.effectFrames[10] = createTintedPixels(this.tileImages[175], 175L);
		this.tileImages[175] = null;
	}

	public final void setPendingAction(byte messageIndex) {
		this.messageTicks = 20;
		this.messageIndex = messageIndex;
	}

	public final void refreshCamera() {
		if (this.isShowingRange)
			this.activeUnit.pathTo(this.cursorX, this.cursorY);
		updateCursorState();
	}

	public final Unit findUnitAt(int col, int row) {
		for (int i = 0; i < this.altSprites.size(); i++) {
			Unit unit = (Unit) this.altSprites.elementAt(i);

			if ((col >= unit.tileCol) && (col < unit.tileCol + unit.tileWidth) && (row >= unit.tileRow) && (row < unit.tileRow + unit.tileHeight) && (!unit.fogged))
			{
				return unit;
			}
		}
		return null;
	}

	public final void addEvent(MapEffect e) {
		if (!e.done)
			this.effects.addElement(e);
	}

	public final boolean showCommandTutorial(int key) {
		switch (key) {
		case 0:
			return showTutorial(3);
		case 1:
			return showTutorial(4);
		case 2:
			return showTutorial(5);
		}
		return false;
	}

	public final void handleInput() {
		if (this.leftSoftPressed) {
			if (this.activeMenu.parentMenu != this.activeMenu) {
				this.activeMenu.active = false;
				this.activeMenu = this.activeMenu.parentMenu;
				this.activeMenu.active = true;
			}
			else {
				openGameMenu();
			}
			return;
		}
		if (this.rightPressed) {
			this.activeMenu.moveRight();
			return;
		}
		if (this.leftPressed) {
			this.activeMenu.moveLeft();
			return;
		}
		if ((this.firePressed) && (this.activeMenu.item.enabled))
		{
			// true means showTutorial handled the key, so the menu stays active and no action is
			// taken.
			if (showCommandTutorial(this.activeMenu.item.itemType))
			{
				return;
			}
			this.activeMenu.active = false;
			switch (this.activeMenu.item.itemType) {
			case 0:
			case 1:
				showMoveRange();
				setMenuSelection(this.activeMenu.item.param);
				break;
			case 2:
				setPendingAction((byte) 4);
				queueAction(new Placement(this.activeUnit, this.activeMenu.item.actionKind, this.cursorX, this.cursorY));
				queueAction(new Placement(this.activeUnit, 19, 200, 0));
				setMenuSelection(this.activeMenu.item.param);
				break;
			case 5:
				this.activeMenu = this.activeMenu.item.subMenu;
				this.activeMenu.active = true;
				// A submenu whose menuId is 1 triggers showTutorial(6) when opened.
				if (this.activeMenu.menuId == 1) {
					showTutorial(6);
				}
				break;
			default:
				clearRange();
				setMenuSelection(this.activeMenu.item.param);
			}
		}
	}

	public final void handleMovement() {
		int itemType = this.activeMenu.item.itemType;

		if (this.leftSoftPressed) {
			if (this.targetCells.size() > 0) {
				this.targetCells.removeElementAt(this.targetCells.size() - 1);
			}
			else {
				this.activeMenu.active = true;
				this.isShowingRange = false;
				this.actionPending = false;
			}
			return;
		}
		if (this.rightPressed) {
			// The cursor stays within the view, columns areaMinCol to areaMaxCol and rows
			// areaMinRow to areaMaxRow.
			if (this.cursorX < this.areaMinCol + this.areaCols - 1) {
				this.cursorX += 1;
				refreshCamera();
			}
			return;
		}
		if (this.leftPressed) {
			if (this.cursorX > this.areaMinCol) {
				this.cursorX -= 1;
				refreshCamera();
			}
			return;
		}
		if (this.downPressed) {
			if (this.cursorY < this.areaMinRow + this.areaRows - 1) {
				this.cursorY += 1;
				refreshCamera();
			}
			return;
		}
		if (this.upPressed) {
			if (this.cursorY > this.areaMinRow) {
				this.cursorY -= 1;
				refreshCamera();
			}
			return;
		}
		if ((this.firePressed) && (!this.targetInvalid))
		{
			// Unless shownRange already equals targetRange, the first fire only syncs them and
			// returns. The next fire carries out the action.
			if (this.shownRange != this.targetRange) {
				this.shownRange = this.targetRange;
				return;
			}

			this.isShowingRange = false;
			this.actionPending = false;

			switch (itemType) {
			case 0:
				queueAction(new Placement(this.activeUnit, 0, this.cursorX, this.cursorY));
				if (this.lastTarget != null) {
					int shots = (this.activeUnit.stats.values[40] - 1) / 3 + 1;
					for (int i = 0; i < shots; i++) {
						queueAction(new Placement(this.activeUnit, this.activeMenu.item.actionKind, this.cursorX, this.cursorY));
					}
					queueAction(new Placement(this.activeUnit, 19, 500, 0));
				} else if (this.activeUnit.getStat(2) <= this.activeUnit.route.length / 2)
				{
					queueAction(new Placement(this.activeUnit, 19, 0, 0));
					return;
				}
				break;
			case 1:
				queueAction(new Placement(this.activeUnit, this.activeMenu.item.actionKind, this.cursorX, this.cursorY));
				if (this.activeUnit.getStat(2) <= this.activeUnit.route.length / 2)
				{
					queueAction(new Placement(this.activeUnit, 19, 0, 0));
					return;
				}
				break;
			case 4:
				int targetCount = (this.activeUnit.stats.values[43] - 1) / 3 + 1;

				// collect target cells until enough are chosen, then fire at all of them
				if (this.targetCells.size() >= targetCount - 1) {
					for (int i = 0; i < this.targetCells.size(); i++) {
						int[] cell = (int[]) this.targetCells.elementAt(i);
						queueAction(new Placement(this.activeUnit, this.activeMenu.item.actionKind, cell[0], cell[1]));
					}
					this.targetCells.removeAllElements();

					queueAction(new Placement(this.activeUnit, this.activeMenu.item.actionKind, this.cursorX, this.cursorY));
					queueAction(new Placement(this.activeUnit, 19, 500, 0));
					this.hoverSprite = null;
				}
				else
				{
					this.actionPending = true;

					int[] coords = new int[2];
					coords[0] = this.cursorX;
					coords[1] = this.cursorY;
					this.targetCells.addElement(coords);
				} break;
			default:
				queueAction(new Placement(this.activeUnit, this.activeMenu.item.actionKind, this.cursorX, this.cursorY));
				queueAction(new Placement(this.activeUnit, 19, 500, 0));
				this.hoverSprite = null;
			}
		}
	}

	public final void showCommandMenu() {
		this.activeMenu = buildCommandMenu();
		this.activeMenu.active = true;
		this.actionPending = false;
		this.isShowingRange = false;

		boolean canAct = this.activeUnit.getStat(2) > 0;

		for (Enumeration e = this.activeMenu.entries.elements(); e.hasMoreElements();) {
			CommandMenuEntry menuItem = (CommandMenuEntry) e.nextElement();
			menuItem.enabled = canAct;
		}
	}

	public final void setMenuSelection(int skill) {
		this.hoveredSkill = skill;
		this.actionPending = true;
		this.iconPanelSlide = 24;
	}

	public final CommandMenu buildCommandMenu() {
		this.menuStack.removeAllElements();

		CommandMenu menu = new CommandMenu(this, 0);
		this.menuStack.addElement(menu);

		menu.setBounds(33, 180, 120, 160);

		int moves = this.activeUnit.getStat(2);

		if ((this.activeUnit.getStat(40) != 0) || (this.activeUnit.getStat(41) != 0) || (this.activeUnit.getStat(42) != 0)) {
			menu.addItem(162, 0, this.textTable.list1[0], 0, 1, 1, null, moves > 0);
		}

		if ((this.activeUnit.getStat(45) != 0) || (this.activeUnit.getStat(44) != 0) || (this.activeUnit.getStat(43) != 0)) {
			menu.addItem(162, 5, this.textTable.list1[5], 4, 18, 18, null, moves > 0);
		}

		if ((this.activeUnit.getStat(51) > 1) || (this.activeUnit.getStat(54) > 1) || (this.activeUnit.getStat(50) > 1) || (this.activeUnit.getStat(47) > 1) || (this.activeUnit.getStat(48) > 1)) {
			CommandMenu subMenu = new CommandMenu(this, 1);

			menu.addItem(162, 4, this.textTable.list1[4], 5, -1, -1, subMenu, true);

			subMenu.parentMenu = menu;
			this.menuStack.addElement(subMenu);
			subMenu.setBounds(33, 180, 120, 160);

			int budget = this.activeUnit.getStat(1);
			int startStat = 7;

			for (int i = startStat; i <= 21; i++)
			{
				// Loop values 7 to 21 map to UPGRADE_TABLE rows 2 to 16. A row is listed only when
				// the stat it names exceeds column 4, and it is enabled only when budget (stat 1)
				// covers the cost.
				if (this.activeUnit.getStat(GameTables.SKILLS[(i - 7 + 2)][3]) > GameTables.SKILLS[(i - 7 + 2)][4])
				{
					int cost = computeUpgradeCost(GameTables.SKILLS[(i - 7 + 2)][2], this.activeUnit, i - 7 + 2);

					subMenu.addItem(163, i - 7, this.textTable.list2[i - 7] + cost + this.textTable.list2[15], i,
							2 + (i - 7), 3 + (i - 7), null, budget >= cost);
				}
			}

			subMenu.addItem(162, 3, this.textTable.list1[3], 5, -1, -1, subMenu.parentMenu, true);
		}

		menu.addItem(162, 1, this.textTable.list1[1], 1, 0, 0, null, moves > 0);

		menu.addItem(162, 2, this.textTable.list1[2], 2, 17, 2, null, moves > 0);

		return menu;
	}

	public final void showMoveRange()
	{
		this.shownRange = 0;
		this.targetRange = this.activeUnit.getStat(2);
		computeRouteFor(this.activeUnit);
		this.isShowingRange = true;
		refreshCamera();
	}

	public final void clearRange() {
		this.shownRange = 0;
		this.targetRange = this.activeUnit.stats.values[18];
		this.isShowingRange = false;
		updateCursorState();
	}

	public final void checkEventTrigger() {
		int firstTeam = -1;
		boolean sameTeam = false;

		if ((this.checkpointId == -12) && (!this.busy))
		{
			for (int i = 0; i < this.altSprites.size(); i++) {
				Unit unit = (Unit) this.altSprites.elementAt(i);
				if (unit.type == 7 && unit.dead) {
					this.busy = true;

					Unit revivedUnit = null;
					Unit heroUnit = null;
					for (int t = 0; t < this.altSprites.size(); t++) {
						Unit candidate = (Unit) this.altSprites.elementAt(t);
						if (candidate.type == 7) {
							revivedUnit = candidate;
						}
						if (candidate.type == 1) {
							heroUnit = candidate;
						}
					}
					revivedUnit.dead = false;

					Placement placement = new Placement(revivedUnit, 10, heroUnit.pixelX / 16, heroUnit.pixelY / 16);
					addEvent(new Bomb2(placement));

					return;
				}
			}
		}

		// the stage ends when every living aggressive unit belongs to the same team
		for (int i = 0; i < this.altSprites.size(); i++) {
			Unit unit = (Unit) this.altSprites.elementAt(i);
			if (!unit.dead)
			{
				// The first living unit sets firstTeam even if it is not aggressive. Later ones
				// break the match only when aggressive and on another team. If no unit is alive,
				// no end event is queued.
				if (sameTeam == true) {
					if ((unit.team != firstTeam) && (unit.aggressive)) {
						sameTeam = false;
						break;
					}
				}
				else
				{
					firstTeam = unit.team;
					sameTeam = true;
				}
			}
		}

		if ((sameTeam) && (!this.busy)) {
			queueAction(new Placement(null, 20, firstTeam, 0));
		}
	}

	public final void openGameMenu() {
		renderFrame(this.backGraphics);
		applyColorFilter(this.backGraphics, 6, 6, 6, 60);
		this.needsRedraw = false;
		this.gameMenu.enter();
		this.gameMenuOpen = true;
	}

	public int tx;
    public int ty;
    public int originY;

    public int visibleMinCol;
    public byte[][] blockedTiles;
    public int teamCount;
    public byte[] teamIsAi;
    public int currentTeam;
    public Placement currentAction;
    public byte actionPhase;
    public int moveTimer;
    public Random random2;
    public Vector pickups;

	public final void selectNextUnit() {
		checkEventTrigger();

		for (int i = 0; i < altSprites.size(); ++i) {
			Unit unit = (Unit) altSprites.elementAt(i);
			if (unit.team == this.currentTeam
					&& unit.canAct()
					&& unit.aggressive) {
				this.selectUnit(unit);
				return;
			}
		}

		this.nextPhase();
	}

	public final void nextPhase() {
		this.fillTerrain(1);
		++this.currentTeam;
		// Every team has moved: start a new round
		if (this.currentTeam >= this.teamCount) {
			this.currentTeam = 0;
			++this.turnNumber;
			
			for (int i = 0; i < this.effects.size(); ++i) {
				MapEffect effect = (MapEffect) this.effects.elementAt(i);
				try {
					effect.tick();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		for (int i = 0; i < this.altSprites.size(); ++i) {
			Unit unit = (Unit) this.altSprites.elementAt(i);
			if (!unit.dead) {
				if (unit.team == this.currentTeam) {
					unit.turnReady = true;
					unit.baseStats.refresh();
					unit.resetTurn();
					if (unit.stats.values[0] <= 0) {
						unit.dead = true;
					}
				}
			}
		}

		if (this.teamIsAi[this.currentTeam] != 0) {
			setPendingAction((byte) 10);
		}

		this.selectNextUnit();
	}

	public final void selectUnit(Unit unit) {
		this.activeUnit = unit;
		this.lastTarget = this.activeUnit;
		this.hoverSprite = this.activeUnit;
		this.cursorX = this.activeUnit.pixelX / 16;
		this.cursorY = this.activeUnit.pixelY / 16;
		if (this.teamIsAi[unit.team] == 0) {
			showCommandMenu();
		}
	}

	public final int randomIndex(int bound) {
		return Math.abs(this.random2.nextInt() % bound);
	}

	public final boolean trySkillAction() {
		int count = 0;
		if (this.activeUnit.getStat(2) <= 0) {
			return false;
		} else {
			int budget = this.activeUnit.getStat(1);

			int skill;
			for (skill = 7; skill <= 21; ++skill) {
				int row = skill - 7 + 2;
				int cost = this.computeUpgradeCost(GameTables.SKILLS[row][2],
						this.activeUnit, row);
				if (this.activeUnit
						.getStat(GameTables.SKILLS[row][3]) >= GameTables.SKILLS[row][4]
						&& budget >= cost
						&& (GameTables.SKILLS[row][6] & 2) == 0) {
					this.candidateSkills[count] = skill - 7 + 2;
					++count;
				}
			}

			if (count <= 0) {
				return false;
			} else {
				skill = this.candidateSkills[this.random(count)];
				count = 0;

				int idx;
				for (idx = 0; idx < this.altSprites.size(); ++idx) {
					Unit candidate = (Unit) this.altSprites.elementAt(idx);
					if (!candidate.dead
							&& ((candidate.team == this.activeUnit.team) == ((GameTables.SKILLS[skill][6] & 2) != 0))
							&& !this.isOutOfRange(this.activeUnit, candidate,
									candidate.tileCol, candidate.tileRow)) {
						this.candidateIndices[count] = idx;
						++count;
					}
				}

				if (count <= 0) {
					return false;
				} else {
					idx = this.random(count);
					Unit target = (Unit) this.altSprites
							.elementAt(this.candidateIndices[idx]);
					this.queueAction(new Placement(this.activeUnit, 3 + skill - 2,
							target.tileCol, target.tileRow));
					this.queueAction(new Placement(this.activeUnit, 19, 500, 0));
					return true;
				}
			}
		}
	}

	public final boolean tryAttackAction() {
		int count = 0;
		if (this.activeUnit.stats.values[2] <= 0) {
			return false;
		} else {
			for (int i = 0; i < this.altSprites.size(); ++i) {
				Unit unit = (Unit) this.altSprites.elementAt(i);
				this.activeUnit.pathTo(unit.tileCol, unit.tileRow);
				if (!unit.dead
						&& !this.cannotAttack(this.activeUnit, unit, 0, 0)) {
					this.candidateIndices[count] = i;
					++count;
				}
			}
			if (count <= 0) {
				return false;
			} else {
				Unit target = (Unit) this.altSprites
						.elementAt(this.candidateIndices[this.random(count)]);
				this.lastTarget = target;
				this.activeUnit.pathTo(target.tileCol, target.tileRow);
				this.queueAction(new Placement(this.activeUnit, 0, target.tileCol,
						target.tileRow));
				int shots = (this.activeUnit.stats.values[40] - 1) / 3 + 1;

				for (int i = 0; i < shots; ++i) {
					this.queueAction(new Placement(this.activeUnit, 1,
							target.tileCol, target.tileRow));
				}

				this.queueAction(new Placement(this.activeUnit, 19, 500, 0));
				return true;
			}
		}
	}

	public final boolean tryRepairAction() {
		int count = 0;
		int moves = this.activeUnit.stats.values[2];
		if (moves <= 0) {
			return false;
		} else {
			for (int i = 0; i < this.altSprites.size(); ++i) {
				Unit unit = (Unit) this.altSprites.elementAt(i);
				this.activeUnit.pathTo(unit.tileCol, unit.tileRow);
				if (unit.team != this.currentTeam && !unit.dead
						&& this.activeUnit.route != null
						&& this.activeUnit.route.length > 0) {
					this.candidateIndices[count] = i;
					++count;
				}
			}

			if (count <= 0) {
				return false;
			} else {
				Unit target = (Unit) this.altSprites
						.elementAt(this.candidateIndices[this.random(count)]);
				this.activeUnit.pathTo(target.tileCol, target.tileRow);
				// Cut the route down to the steps the unit can still take
				if (this.activeUnit.route.length / 2 > moves) {
					byte[] shortened = new byte[moves * 2];
					System.arraycopy(this.activeUnit.route, 0, shortened, 0,
							shortened.length);
					this.activeUnit.route = shortened;
				}

				this.queueAction(new Placement(this.activeUnit, 0, target.tileCol,
						target.tileRow));
				this.queueAction(new Placement(this.activeUnit, 19, 500, 0));
				return true;
			}
		}
	}

	public final boolean tryReviveAction() {
		int count = 0;
		int moves = this.activeUnit.getStat(2);
		if (moves <= 0) {
			return false;
		} else {
			for (int i = 0; i < this.altSprites.size(); ++i) {
				Unit unit = (Unit) this.altSprites.elementAt(i);
				this.activeUnit.pathTo(unit.tileCol, unit.tileRow);
				if (unit.dead && !unit.fogged
						&& this.activeUnit.cost < 2000
						&& this.activeUnit.route.length / 2 < moves) {
					this.candidateIndices[count] = i;
					++count;
				}
			}

			if (count <= 0) {
				return false;
			} else {
				Unit target = (Unit) this.altSprites
						.elementAt(this.candidateIndices[this.random(count)]);
				this.activeUnit.pathTo(target.tileCol, target.tileRow);
				this.queueAction(new Placement(this.activeUnit, 0, target.tileCol,
						target.tileRow));
				this.queueAction(new Placement(this.activeUnit, 1, target.tileCol,
						target.tileRow));
				this.queueAction(new Placement(this.activeUnit, 19, 500, 0));
				return true;
			}
		}
	}

	public final void idleAction() {
		if (this.activeUnit.getStat(2) > 0) {
			this.queueAction(new Placement(this.activeUnit, 2, 0, 0));
		}

		this.queueAction(new Placement(this.activeUnit, 19, 200, 0));
	}

	// Picks and queues the actions of a computer-controlled unit
	public final void aiTurn() {
		this.computeRouteFor(this.activeUnit);
		if (this.activeUnit.getStat(40) > 0 || this.activeUnit.getStat(41) > 0 || this.activeUnit.getStat(42) > 0) {
			if (!this.tryAttackAction()) {
				if (!this.tryRepairAction()) {
					if (!this.tryReviveAction()) {
						this.idleAction();
						return;
					}
				}
			}
		} else {
			if (!this.trySkillAction()) {
				if (!this.tryRepairAction()) {
					this.idleAction();
				}
			}
		}
	}
	
	  // Runs the queued actions; when none are left, the current team's controller acts
	  public final void processQueue() {
	        if (actionQueue.size() > 0) {
	            if (leftSoftPressed) {
	                openGameMenu();
	                return;
	            }
	            if (pendingEffects <= 0) {
	                if (currentAction == null) {
	                    actionPhase = 0;
	                    actionState = 0;
	                    currentAction = (Placement) actionQueue.elementAt(0);
	                    runPendingCommand();
	                } else if (actionState <= 0) {
	                    ++actionPhase;
	                    if (actionPhase >= 4) {
	                        currentAction = null;
	                        actionQueue.removeElementAt(0);
	                        for (int i = 0; i < altSprites.size(); ++i) {
	                            Unit unit = (Unit) altSprites.elementAt(i);
	                            unit.updateLabelY();
	                            if (unit.stats.values[0] <= 0) {
	                                unit.dead = true;
	                            }
	                        }
						checkEventTrigger();
	                    } else {
	                        runPendingCommand();
	                    }
	                } else {
	                    runPendingCommand();
	                }
	            }
	        } else {
	        	switch (teamIsAi[currentTeam]) {
	        	case 0:
		            if (rightSoftPressed) {
		                selectNextReadyUnit();
		                return;
		            } else if (activeMenu != null && activeMenu.active) {
		                handleInput();
		                return;
		            } else {
		                handleMovement();
		                return;
		            }
	        	case 1:
	                if (leftSoftPressed) {
	                    openGameMenu();
	                    return;
	                }else {
	                	aiTurn();
	                	return;
	                }
	        	case 2:
	                if (leftSoftPressed) {
	                    openGameMenu();
	                    return;
	                }
	        	}
		    }
		}


public final void queueAction(Placement action) {
    synchronized (this) {
        actionQueue.addElement(action);
    }
}

public final void resetBattle() {
    actionQueue.removeAllElements();
    currentAction = null;
    removeDeadEffects();
    targetCells.removeAllElements();
    candidateIndices = new int[altSprites.size()];
    for (int i = 0; i < altSprites.size(); ++i) {
        Unit unit = (Unit) altSprites.elementAt(i);
        unit.resetTurn();
        unit.updateLabelY();
    }
    // 255 + 1 is at least teamCount for any team count up to 256, so nextPhase restarts at team 0
    // and begins a new round.
    currentTeam = 255;
    nextPhase();
    turnNumber = 1;
}

// Writes the given tile value into the 2x2 tiles under every pickup
public final void fillTerrain(int value) {
    byte tile = (byte)value;
    Enumeration items = this.pickups.elements();

    while(items.hasMoreElements()) {
        int[] pickup = (int[])items.nextElement();
        int col = pickup[1] / 16;
        int row = pickup[2] / 16;

        for(int dy = 0; dy < 2; ++dy) {
            for(int dx = 0; dx < 2; ++dx) {
                try {
                    this.blockedTiles[dy + row][dx + col] = tile;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
	
	// Selects the next ready unit of the current team after the active one
	public final void selectNextReadyUnit() {
	    checkEventTrigger();
		
	    int passedActive = 0;
		
		for(int i = 0; i < this.altSprites.size(); ++i) {
			Unit unit = (Unit)this.altSprites.elementAt(i);
			if (passedActive == 0) {
				if (unit == this.activeUnit) {
					passedActive = 1;
				}
			} else if (unit.team == this.currentTeam && unit.canAct() && unit.aggressive) {
				this.selectUnit(unit);
				return;
			}

		}

		this.selectNextUnit();
	}


/**
 * Canvas that runs the board: it resolves queued unit actions in phases, finds step-cost paths on
 * a grid window over blockedTiles, and scrolls the camera in 16-pixel tiles.
 */
    public int state;
    public byte levelStartFacing = 0;
    public int subState;
    public int step;


    public Script dialogScreen;
    public Script questScreen;
    public Script campScreen;

    public int shakeX;     
    public int shakeY;    

    public int cameraLeadY;
    public int visibleMinRow;
    public int visibleEndRow;
    public int pathMarkerImage;
    public int desiredCameraX;
    public int desiredCameraY;
    public int actionState; 
    public long lastTick; 
    // Neighbour offsets stored as (dx, dy) pairs
    
    /**
     * Runs one phase of currentAction per call. actionPhase picks the phase: 0 sets the action up,
     * 1 starts or waits on it, and 2 applies its effects and moves actionPhase to 3. No case
     * matches 3 or 100, so later calls do nothing until actionPhase is reset.
     */
    public final void runPendingCommand() {
        this.activeUnit = this.currentAction.actor;

        if (this.currentAction.kind != 19 && this.currentAction.kind != 20 && this.currentAction.actor != null && (this.currentAction.actor.dead || this.currentAction.actor.hidden || this.currentAction.actor.getStat(4) != 0)) {
            this.actionState = 0;
            this.actionPhase = 100;
        } else {
            switch (this.actionPhase) {
                case 0:
                    Unit currentTarget = findUnitAt(this.currentAction.col, this.currentAction.row);
                    this.actionPending = false;
                    switch (this.currentAction.kind) {
                        case 0:
                            // actor.route holds (dx, dy) byte pairs, so half its length is the
                            // number of steps, and that is taken from stat 2.
                            int steps = this.currentAction.actor.route.length / 2;
                            if (steps > 0) {
                                this.currentAction.actor.movedSteps = steps;
                                this.currentAction.actor.stats.values[2] -= steps;
                            }
                            this.currentAction.actor.setPath(this.currentAction.actor.route);
                            this.currentAction.actor.route = null;
                            break;
                        case 2:
                            this.currentAction.actor.baseStats.update(21, this.currentAction.actor.stats.values[21] * 4 * this.currentAction.actor.stats.values[2] / this.currentAction.actor.stats.values[16], 1, 17);
                            this.currentAction.actor.baseStats.update(22, this.currentAction.actor.stats.values[22] * 4 * this.currentAction.actor.stats.values[2] / this.currentAction.actor.stats.values[16], 1, -1);
                            this.currentAction.actor.turnReady = false;
                            this.lastTick = this.baseTime + 500;
                            setMenuSelection(17);
                            break;
                        case 19:
                            this.lastTick = this.baseTime + this.currentAction.col;
                            this.currentAction.actor.turnReady = false;
                            break;
                        case 20:
                            this.lastTick = this.baseTime + 1000L;
                            break;
                        default:
                            this.currentAction.actor.moving = true;
                            this.currentAction.actor.frame = 0;
                            this.currentAction.actor.turnReady = false;
                            if (this.currentAction.actor.type == 12 && this.currentAction.kind == 1) {
                                this.currentAction.actor.offset = 8;
                            }

                            // Face the target unit, or the target cell if it is empty
                            if (currentTarget == null) {
                                int dx = this.currentAction.col * 16 - this.currentAction.actor.pixelX;
                                int dy = this.currentAction.row * 16 - this.currentAction.actor.pixelY;
                                if (Math.abs(dx) > Math.abs(dy)) {
                                    if (dx < 0) {
                                        this.currentAction.actor.frame = 4;
                                        return;
                                    }

                                    this.currentAction.actor.frame = 5;
                                    return;
                                }

                                if (dy < 0) {
                                    this.currentAction.actor.frame = 6;
                                    return;
                                }

                                this.currentAction.actor.frame = 7;
                                return;
                            }

                            int dx = currentTarget.pixelX - this.currentAction.actor.pixelX;
                            int dy = currentTarget.pixelY - this.currentAction.actor.pixelY;
                            if (Math.abs(dx) > Math.abs(dy)) {
                                if (dx < 0) {
                                    this.currentAction.actor.frame = 4;
                                    return;
                                }

                                this.currentAction.actor.frame = 5;
                                return;
                            }

                            if (dy < 0) {
                                this.currentAction.actor.frame = 6;
                                return;
                            }

                            this.currentAction.actor.frame = 7;
                            return;
                    }
                    return;
                case 1:
                    this.actionState = 1;
                    Unit target = findUnitAt(this.currentAction.col, this.currentAction.row);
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
                            if (target != null) {
                                this.lastTarget = target;
                            }
                            this.hoverSprite = null;
                            this.desiredCameraX = this.currentAction.col * 16 - 111 + this.shakeX;
                            this.desiredCameraY = this.currentAction.row * 16 - 151 + this.shakeY;
                            this.currentAction.actor.handleAction(2, this.currentAction.col, this.currentAction.row);
                            return;
                    }
                case 2:
                    Unit currentEnemy = findUnitAt(this.currentAction.col, this.currentAction.row);
                    switch (this.currentAction.kind) {
                        case 1:
                            if (currentEnemy != null)
                                currentEnemy.stats.apply(this.currentAction.actor.stats.createPacket(0));
                            break;
                        case 3:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[2][2], this.currentAction.actor, 2);
                            this.addEvent(new Projectile(this.currentAction));
                            break;
                        case 4:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[3][2], this.currentAction.actor, 3);
                            this.addEvent(new Heal(this.currentAction));
                            break;
                        case 5:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[4][2], this.currentAction.actor, 4);
                            int skill4Level = (this.currentAction.actor.stats.values[GameTables.SKILLS[4][3]] - 1) / GameTables.SKILLS[4][4];
                            try {
                                this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col, this.currentAction.row, this.baseTime));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Spread outwards in the four directions, one ring every 200 ms
                            for (int ring = 1; ring < skill4Level; ring++) {
                                try {
                                    this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col + ring, this.currentAction.row, this.baseTime + ring * 200));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                try {
                                    this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col - ring, this.currentAction.row, this.baseTime + ring * 200));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                try {
                                    this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col, this.currentAction.row + ring, this.baseTime + ring * 200));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                try {
                                    this.addEvent(new Fire2(this.currentAction.actor, this.currentAction.col, this.currentAction.row - ring, this.baseTime + ring * 200));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        case 6:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[5][2], this.currentAction.actor, 5);
                            this.addEvent(new Projectile2(this.currentAction));
                            break;
                        case 7:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[6][2], this.currentAction.actor, 6);
                            int skill6Level = (this.currentAction.actor.stats.values[GameTables.SKILLS[6][3]] - 1) / GameTables.SKILLS[6][4];
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 0, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 90, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 180, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 270, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 45, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 135, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 225, 2));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 315, 2));
                            currentEnemy.baseStats.update(16, -skill6Level, skill6Level, 6);
                            break;
                        case 8:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[7][2], this.currentAction.actor, 7);
                            int skill7Level = (this.currentAction.actor.stats.values[GameTables.SKILLS[7][3]] - 1) / GameTables.SKILLS[7][4];
                            int[][] firePositions = new int[skill7Level][2];
                            firePositions[0][0] = this.currentAction.col;
                            firePositions[0][1] = this.currentAction.row;
                            for (int i = 1; i < skill7Level; i++) {
                                // Each extra fire lands at the target shifted by (random(3) -
                                // 1) * 2 cells on each axis.
                                firePositions[i][0] = this.currentAction.col + (this.random(3) - 1) * 2;
                                firePositions[i][1] = this.currentAction.row + (this.random(3) - 1) * 2;
                            }
                            for (int i = 0; i < skill7Level; i++) {
                                try {
                                    this.addEvent(new Fire(this.currentAction.actor, firePositions[i][0], firePositions[i][1]));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        case 9:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[8][2], this.currentAction.actor, 8);
                            int skill8Level = (this.currentAction.actor.stats.values[GameTables.SKILLS[8][3]] - 1) / GameTables.SKILLS[8][4];
                            for (int i = 0; i < 5; i++) {
                                try {
                                    this.addEvent(new Drop(this.currentAction.col, this.currentAction.row));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            currentEnemy.baseStats.update(38, 10 * skill8Level, -1, 8);
                            break;
                        case 10:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[9][2], this.currentAction.actor, 9);
                            this.addEvent(new Bomb2(this.currentAction));
                            break;
                        case 11:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[10][2], this.currentAction.actor, 10);
                            this.addEvent(new Whirlwind(this.currentAction.actor, this.currentAction.col, this.currentAction.row));
                            break;
                        case 12:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[11][2], this.currentAction.actor, 11);
                            this.currentAction.actor.placeMarkers(this.currentAction.col, this.currentAction.row);
                            break;
                        case 13:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[12][2], this.currentAction.actor, 12);
                            this.addEvent(new Bomb2(this.currentAction));
                            break;
                        case 14:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[13][2], this.currentAction.actor, 13);
                            int skill13Level = (this.currentAction.actor.stats.values[GameTables.SKILLS[13][3]] - 1) / GameTables.SKILLS[13][4];
                            if (2000 * skill13Level / currentEnemy.stats.values[22] > this.random(100)) {
                                currentEnemy.baseStats.update(21, currentEnemy.baseStats.values[21], skill13Level, 13);
                                this.addEvent(new Silhouette(currentEnemy, this.currentAction.actor, (byte) 1, skill13Level));
                                break;
                            }
                            this.addEvent(new Effect(currentEnemy.pixelX, currentEnemy.labelY, "" + this.textTable.list5[74].charAt(3)));
                            currentEnemy.labelY -= 10;
                            break;
                        case 15:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[14][2], this.currentAction.actor, 14);
                            int skill14Level = (this.currentAction.actor.stats.values[GameTables.SKILLS[14][3]] - 1) / GameTables.SKILLS[14][4];
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 0, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 90, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 180, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 270, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 45, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 135, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 225, 3));
                            this.addEvent(new Ring(this.currentAction.actor, currentEnemy, 315, 3));
                            currentEnemy.baseStats.update(16, skill14Level, skill14Level, 14);
                            break;
                        case 16:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[15][2], this.currentAction.actor, 15);
                            int skill15Level = (this.currentAction.actor.stats.values[GameTables.SKILLS[15][3]] - 1) / GameTables.SKILLS[15][4];
                            currentEnemy.baseStats.update(13, 10 * skill15Level, 5, 15);
                            currentEnemy.baseStats.update(11, 5 * skill15Level, 5, -1);
                            this.addEvent(new Curtain(this.currentAction));
                            break;
                        case 17:
                            this.currentAction.actor.stats.values[1] -= computeUpgradeCost(GameTables.SKILLS[16][2], this.currentAction.actor, 16);
                            int skill16Level = (this.currentAction.actor.stats.values[GameTables.SKILLS[16][3]] - 1) / GameTables.SKILLS[16][4];
                            currentEnemy.baseStats.update(21, skill16Level * 10, skill16Level, 16);
                            currentEnemy.baseStats.update(22, skill16Level * 10, skill16Level, -1);
                            this.addEvent(new Silhouette(currentEnemy, this.currentAction.actor, (byte) 0, 0));
                            break;
                        case 18:
                            if (currentEnemy != null) {
                                currentEnemy.stats.apply(this.currentAction.actor.stats.createPacket(1));
                                break;
                            }
                            break;
                        case 19:
                            this.selectNextReadyUnit();
                            break;
                        case 20:
                            if (this.currentAction.col == -1)
                                break;
                            if (this.teamIsAi[this.currentAction.col] == 0) {
                                // When checkpointId is -12, the frame is drawn once, dimmed, and
                                // frozen (needsRedraw is false), and the menu, about and dialog
                                // scripts are reset instead of starting the player turn.
                                if (this.checkpointId != -12) {
                                    this.enterCommandSelect();
                                } else {
                                    this.renderFrame(this.backGraphics);
                                    this.applyColorFilter(this.backGraphics, 6, 6, 6, 60);
                                    this.needsRedraw = false;
                                    this.menuScreen.enter();
                                    this.busy = true;
                                    this.aboutScreen.enter();
                                    this.aboutScreen.ready = false;
                                    this.dialogScreen.textId = 80;
                                    this.dialogScreen.enter();
                                }
                                break;
                            }
                            this.showGameOver(1);
                            break;
                        default:
                            break;
                    }
                    this.actionPhase += 1;
                    break;
            }
        }
    }

    /**
     * The grids are indexed [row][column], with rowCount rows and columnCount columns, and start at
     * map cell (originCol, originRow).
     */
    public final void initGrid(final int originCol, final int originRow, final int columnCount, final int rowCount) {
        this.originX = originCol;
        this.originY = originRow;
        this.distanceGrid = new int[rowCount][columnCount];
        this.openFlags = new byte[rowCount][columnCount];
    }

    public final void computeRouteFor(final Unit sprite) {
        sprite.clearOccupancy();
        this.computeDistances(sprite.tileCol, sprite.tileRow, sprite.tileWidth, sprite.tileHeight);
        sprite.markOccupancy();
    }

    // Fills distanceGrid with step counts from the start cell; cells the footprint
    // cannot occupy cost an extra 1000
    public final void computeDistances(final int startCol, final int startRow, final int width, final int height) {
        final int localCol = startCol - this.originX;
        final int localRow = startRow - this.originY;
        for (int i = 0; i < this.distanceGrid.length; ++i) {
            for (int j = 0; j < this.distanceGrid[0].length; ++j) {
                this.distanceGrid[i][j] = 30000;
                this.openFlags[i][j] = 0;
            }
        }
        this.distanceGrid[localRow][localCol] = 0;
        this.openFlags[localRow][localCol] = 1;
        final int gridRows = this.distanceGrid.length;
        final int gridCols = this.distanceGrid[0].length;
        while (true) {
            int bestRow = -1;
            int bestCol = -1;
            int bestDist = 30000;
            for (int k = 0; k < this.openFlags.length; ++k) {
                for (int l = 0; l < this.openFlags[0].length; ++l) {
                    if (this.openFlags[k][l] != 0 && this.distanceGrid[k][l] < bestDist) {
                        bestDist = this.distanceGrid[k][l];
                        bestRow = k;
                        bestCol = l;
                    }
                }
            }
            if (bestDist == 30000) {
                break;
            }
            this.openFlags[bestRow][bestCol] = 0;
            final int openCost = this.distanceGrid[bestRow][bestCol] + 1;
            final int blockedCost = openCost + 1000;
            for (int dir = 0; dir < 8; dir += 2) {
                final int nextCol = bestCol + this.neighbourOffsets[dir];
                final int nextRow = bestRow + this.neighbourOffsets[dir + 1];
                try {
                    int cost;
                    if (this.canPlaceAt(nextCol + this.originX, nextRow + this.originY, width, height)) {
                        cost = openCost;
                    }
                    else {
                        cost = blockedCost;
                    }
                    if (nextRow >= 0 && nextRow < gridRows && nextCol >= 0 && nextCol < gridCols && this.distanceGrid[nextRow][nextCol] > cost) {
                        this.distanceGrid[nextRow][nextCol] = cost;
                        this.openFlags[nextRow][nextCol] = 1;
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
    public final byte[] buildPathBytes(final int targetCol, final int targetRow) {
        final int localCol = targetCol - this.originX;
        final int localRow = targetRow - this.originY;
        int row = localRow;
        int scanRow = localRow;
        int col = localCol;
        int scanCol = localCol;
        int dist = this.distanceGrid[row][col];
        while (dist >= 1000) {
            for (int j = 0; j < 8; j += 2) {
                final int nextCol = scanCol + this.neighbourOffsets[j];
                final int nextRow = scanRow + this.neighbourOffsets[j + 1];
                try {
                    final int nextDist = this.distanceGrid[nextRow][nextCol];
                    if (dist > nextDist) {
                        dist = nextDist;
                        col = nextCol;
                        row = nextRow;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (dist == this.distanceGrid[scanRow][scanCol]) {
                return null;
            }
            scanRow = row;
            scanCol = col;
            dist = this.distanceGrid[row][col];
        }
        // Two bytes per step. A distance of 0, the start cell itself, gives an empty path.
        int end = dist * 2;
        final byte[] path = new byte[end];
        final int gridRows = this.distanceGrid.length;
        final int gridCols = this.distanceGrid[0].length;
        while (end > 0) {
            final int laterRow = row;
            final int laterCol = col;
            final int wantedDist = this.distanceGrid[row][col] - 1;
            for (int k = 0; k < 8; k += 2) {
                final int nextCol = col + this.neighbourOffsets[k];
                final int nextRow = row + this.neighbourOffsets[k + 1];
                try {
                    if (nextRow >= 0 && nextRow < gridRows && nextCol >= 0 && nextCol < gridCols && this.distanceGrid[nextRow][nextCol] == wantedDist) {
                        col = nextCol;
                        row = nextRow;
                        break;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The path is filled from the back, so the pairs come out in order from the start to
            // the target. Each pair is the step taken forward: the later cell minus the earlier
            // one.
            path[end - 1] = (byte)(laterRow - row);
            path[end - 2] = (byte)(laterCol - col);
            end -= 2;
        }
        return path;
    }

    /**
     * True only if the whole w x h footprint at (col, row) fits inside the grid window and every
     * tile under it in blockedTiles is 0.
     */
    public final boolean canPlaceAt(final int col, final int row, final int width, final int height) {
        final int endCol = col + width;
        final int endRow = row + height;
        if (col >= this.originX && row >= this.originY && endCol - this.originX <= this.distanceGrid[0].length && endRow - this.originY <= this.distanceGrid.length) {
            for (int i = row; i < endRow; ++i) {
                for (int j = col; j < endCol; ++j) {
                    if (this.blockedTiles[i][j] != 0) {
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
            // The cursor is followed only when teamIsAi[currentTeam] is 0, no events are
            // pending, and activeMenu exists and is inactive. Otherwise the camera follows
            // hoverSprite if one is set.
            if (this.teamIsAi[this.currentTeam] == 0 && this.cutsceneActive && this.actionQueue.size() <= 0 && this.activeMenu != null && !this.activeMenu.active) {
                this.desiredCameraX = this.cursorX * 16 - 111 + this.shakeX;
                this.desiredCameraY = this.cursorY * 16 - 151 + this.shakeY;
            }
            else if (this.hoverSprite != null) {
                this.desiredCameraX = this.hoverSprite.pixelX - 111 + this.shakeX;
                this.desiredCameraY = this.hoverSprite.pixelY - 151 + this.shakeY;
            }
        }
        else {
            if (this.gameState == 5) {
                // Lead the camera in the player's facing direction
                switch (this.player.frame) {
                    // cameraLeadX and cameraLeadY are the x and y leads, each kept within -16 to
                    // 16. The facing axis moves 2 per call and the other axis relaxes by 1 toward
                    // 0.
                    case 0: {
                        if (this.cameraLeadX > -16) {
                            this.cameraLeadX -= 2;
                        }
                        if (this.cameraLeadY != 0) {
                            if (this.cameraLeadY >= 0) {
                                --this.cameraLeadY;
                                break;
                            }
                            ++this.cameraLeadY;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 1: {
                        if (this.cameraLeadX < 16) {
                            this.cameraLeadX += 2;
                        }
                        if (this.cameraLeadY != 0) {
                            if (this.cameraLeadY >= 0) {
                                --this.cameraLeadY;
                                break;
                            }
                            ++this.cameraLeadY;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 2: {
                        if (this.cameraLeadY > -16) {
                            this.cameraLeadY -= 2;
                        }
                        if (this.cameraLeadX != 0) {
                            if (this.cameraLeadX < 0) {
                                ++this.cameraLeadX;
                                break;
                            }
                            --this.cameraLeadX;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 3: {
                        if (this.cameraLeadY < 16) {
                            this.cameraLeadY += 2;
                        }
                        if (this.cameraLeadX != 0) {
                            if (this.cameraLeadX < 0) {
                                ++this.cameraLeadX;
                                break;
                            }
                            --this.cameraLeadX;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
            }
            // A full lead of 16 shifts the view 55 pixels on x and 75 on y. For example,
            // cameraLeadX 8 gives 55*8/16 = 27 pixels.
            this.desiredCameraX = this.player.pixelX - 111 + 55 * this.cameraLeadX / 16 + this.shakeX;
            this.desiredCameraY = this.player.pixelY - 151 + 75 * this.cameraLeadY / 16 + this.shakeY;
        }
        if (this.cameraX > this.desiredCameraX) {
            this.cameraX = Math.max(this.desiredCameraX, this.cameraX - 10);
        }
        else if (this.cameraX < this.desiredCameraX) {
            this.cameraX = Math.min(this.desiredCameraX, this.cameraX + 10);
        }
        if (this.cameraY > this.desiredCameraY) {
            this.cameraY = Math.max(this.desiredCameraY, this.cameraY - 10);
        }
        else if (this.cameraY < this.desiredCameraY) {
            this.cameraY = Math.min(this.desiredCameraY, this.cameraY + 10);
        }
        final int minCameraX = this.cameraMinCol * 16;
        if (this.cameraX < minCameraX) {
            this.cameraX = minCameraX;
        }
        else {
            final int maxCameraX = this.cameraEndCol * 16 - 222;
            if (this.cameraX > maxCameraX) {
                this.cameraX = maxCameraX;
            }
        }
        final int minCameraY = this.cameraMinRow * 16;
        if (this.cameraY < minCameraY) {
            this.cameraY = minCameraY;
        }
        else {
            final int maxCameraY = this.cameraEndRow * 16 - 302;
            if (this.cameraY > maxCameraY) {
                this.cameraY = maxCameraY;
            }
        }
        // Visible tile range with a 3-tile margin on each side. For example, cameraX = 160 gives
        // columns 10-3 = 7 through (160+222)/16+3 = 26.
        this.visibleMinCol = this.cameraX / 16;
        this.visibleEndCol = (this.cameraX + 222) / 16;
        this.visibleMinRow = this.cameraY / 16;
        this.visibleEndRow = (this.cameraY + 302) / 16;
        this.visibleMinCol -= 3;
        this.visibleEndCol += 3;
        this.visibleMinRow -= 3;
        this.visibleEndRow += 3;
    }

    public final void clampCameraBounds() {
        if (this.visibleMinCol < 0) {
            this.visibleMinCol = 0;
        }
        if (this.visibleEndCol > this.mapWidth) {
            this.visibleEndCol = this.mapWidth;
        }
        if (this.visibleMinRow < 0) {
            this.visibleMinRow = 0;
        }
        if (this.visibleEndRow > this.mapHeight) {
            this.visibleEndRow = this.mapHeight;
        }
    }

// Game canvas: draws the map layers, sprites, effects and overlays, and checks the player
// against door zones and pickups.

   public Vector doorZones;
   public Vector drawList;
   public Script loadScreen;
   public int fadeTimer;
   public int arcPhase;
   public byte[] eventFlags;
   public byte menuCursor;
   public byte[] counters;

   public final void drawMapLayer(Graphics g) {
      byte tile = 0;
      if (this.checkpointId >= 0) {
         g.setClip(9, 9, 222, 302);

         for(int row = 0; row < 8; ++row) {
            for(int col = 0; col < 6; ++col) {
               // The background scrolls with the camera modulo its 100 by 116 size. At cameraX =
               // 250 the first column starts at -50+9 = -41. A 6 by 8 grid covers the 222 by 302
               // view with one tile to spare.
               g.drawImage(this.tileImages[25], -(this.cameraX % 100) + 9 + col * 100, -(this.cameraY % 116) + 9 + row * 116, 0);
            }
         }

         for(int row = this.visibleMinRow; row < this.visibleEndRow; ++row) {
            for(int col = this.visibleMinCol; col < this.visibleEndCol; ++col) {
               int dx = 0;
               int dy = 0;
               tile = this.tileMap[row][col];
               if (tile >= 26 && tile <= 35) {
                  if (this.tileMap[row][col] >= 35) {
                     ++this.tileMap[row][col];
                     if (this.tileMap[row][col] >= 36) {
                        this.tileMap[row][col] = 35;
                     }
                  }

                  if (tile == 34) {
                     dx = -45;
                     dy = -35;
                  }

                  g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9 + dx, row * 16 - this.cameraY + 9 + dy, 0);
               }

               switch(tile) {
               case 41:
               case 42:
                  g.drawImage(this.tileImages[53], col * 16 - this.cameraX - 15 + 9, row * 16 - this.cameraY - 22 + 9, 0);
               default:
               }
            }
         }
      } else {
         g.setClip(9, 9, 222, 302);

         for(int row = -(this.cameraY % 48); row < 302; row += 48) {
            for(int col = -(this.cameraX % 48); col < 222; col += 48) {
               g.drawImage(this.tileImages[55], col + 9, row + 9, 0);
            }
         }

         // visibleEndCol and visibleEndRow are the end column and end row of the scan. They are
         // changed in place, so drawEntities and drawDecor scan the widened range in the same
         // frame. clampCameraBounds runs again because the loops index tileMap with these bounds
         // directly.
         this.visibleEndCol += 5;
         this.visibleEndRow += 5;
         this.clampCameraBounds();

         for(int row = this.visibleMinRow; row < this.visibleEndRow; ++row) {
            for(int col = this.visibleMinCol; col < this.visibleEndCol; ++col) {
               tile = this.tileMap[row][col];
               switch(tile) {
               case 3:
               case 4:
               case 5:
               case 6:
                  g.drawImage(this.tileImages[60], (col - 1) * 16 - this.cameraX + 9, (row - 1) * 16 - this.cameraY + 9, 0);
                  break;
               case 9:
                  g.drawImage(this.tileImages[62], (col - 1) * 16 - this.cameraX + 9, (row - 1) * 16 - this.cameraY + 9, 0);
                  break;
               case 10:
                  g.drawImage(this.tileImages[56], (col - 1) * 16 - this.cameraX + 9, (row - 1) * 16 - this.cameraY + 9, 0);
                  break;
               case 15:
                  g.drawImage(this.tileImages[63], (col - 1) * 16 - this.cameraX + 9, (row - 1) * 16 - this.cameraY + 9, 0);
                  break;
               case 16:
                  g.drawImage(this.tileImages[68], (col - 5) * 16 + 8 - this.cameraX + 9, (row - 5) * 16 - this.cameraY + 9, 0);
                  break;
               case 17:
                  g.drawImage(this.tileImages[66], (col - 3) * 16 + 4 - this.cameraX + 9, (row - 4) * 16 - this.cameraY + 9, 0);
                  break;
               case 18:
                  g.drawImage(this.tileImages[69], (col - 1) * 16 - this.cameraX + 9, (row - 1) * 16 - this.cameraY + 9, 0);
                  break;
               case 19:
                  g.drawImage(this.tileImages[67], (col - 1) * 16 - this.cameraX + 9, (row - 3) * 16 - this.cameraY + 9, 0);
                  break;
               case 20:
                  g.drawImage(this.tileImages[70], (col - 2) * 16 - this.cameraX + 9, (row - 3) * 16 + 8 + 4 - this.cameraY + 9, 0);
                  break;
               case 21:
                  g.drawImage(this.tileImages[64], (col - 3) * 16 + 8 - this.cameraX + 9, (row - 3) * 16 + 8 - this.cameraY + 9, 0);
                  break;
               case 22:
                  g.drawImage(this.tileImages[65], (col - 2) * 16 + 8 + 2 - this.cameraX + 9, (row - 2) * 16 + 8 - 4 - this.cameraY + 9, 0);
                  break;
               case 23:
                  g.drawImage(this.tileImages[34], (col - 5) * 16 - this.cameraX + 9, (row - 4) * 16 + 8 - this.cameraY + 9, 0);
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public final void drawSprites(Graphics g) {
      int spriteCount = this.activeSprites.size();
      g.setClip(9, 9, 222, 302);

      for(int i = 0; i < spriteCount; ++i) {
         ((Unit)this.activeSprites.elementAt(i)).drawMarker(g);
      }

      g.setClip(9, 9, 222, 302);
      int count = this.drawList.size();

      for(int i = 0; i < count; ++i) {
         ((Unit)this.drawList.elementAt(i)).drawIcon(g);
      }

      for(int i = 0; i < this.pickups.size(); ++i) {
         int[] data = (int[])this.pickups.elementAt(i);
         g.drawImage(this.tileImages[236], data[1] - this.cameraX + 9 + 2, data[2] - this.cameraY + 9 + 3, 0);
      }

   }

   public final void drawOverlays(Graphics g) {
      g.setClip(9, 9, 222, 302);
      this.drawEffects(g, 0);
      this.drawRangeOverlay(g);
      this.drawTargetRing(g);
      this.drawPathMarkers(g);
   }

   public final void drawEntities(Graphics g) {
      byte tile = 0;
      this.visibleEndRow += 4;
      if (this.visibleEndRow > this.mapHeight) {
         this.visibleEndRow = this.mapHeight;
      }

      if (this.checkpointId >= 0) {
         g.setClip(9, 9, 222, 302);

         for(int row = this.visibleMinRow; row < this.visibleEndRow; ++row) {
            for(int col = this.visibleMinCol; col < this.visibleEndCol; ++col) {
               tile = this.tileMap[row][col];
               if (tile >= 36 && tile <= 51) {
                  switch(tile) {
                  case 36:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9 + 8 - 11, row * 16 - this.cameraY + 9 - 8, 0);
                     break;
                  case 37:
                  case 44:
                  case 45:
                  default:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9, row * 16 - this.cameraY + 9, 0);
                     break;
                  case 38:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9 + 8 - 17, row * 16 - this.cameraY + 9 - 15, 0);
                     break;
                  case 39:
                  case 40:
                     if (tile != 39 && tile != 40) {
                        break;
                     }

                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9, row * 16 - this.cameraY - 64 + 9, 0);
                     break;
                  case 41:
                  case 42:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX - 12 + 9, row * 16 - this.cameraY - 15 + 9, 0);
                     break;
                  case 43:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9, row * 16 - 5 - this.cameraY + 9, 0);
                     break;
                  case 46:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9 + 8 - 27, row * 16 - this.cameraY + 9 - 23, 0);
                     break;
                  case 47:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9 + 8 - 50, row * 16 - this.cameraY + 9 - 50, 0);
                     break;
                  case 48:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9 + 8 - 20, row * 16 - this.cameraY + 9 - 25, 0);
                     break;
                  case 49:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9 + 8 - 32, row * 16 - this.cameraY + 9 - 46, 0);
                     break;
                  case 50:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9 + 8 - 37, row * 16 - this.cameraY + 9 - 110, 0);
                     break;
                  case 51:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX + 9 + 8 - 62, row * 16 - this.cameraY + 9 - 52, 0);
                  }
               }

               for(int i = this.drawList.size() - 1; i >= 0; --i) {
                  Unit unit = (Unit)this.drawList.elementAt(i);
                  if (unit.gridCol == col && unit.gridRow == row) {
                     unit.draw(g);
                     g.setClip(9, 9, 222, 302);
                  }
               }

               for(int i = 0; i < this.effects.size(); ++i) {
                  MapEffect fx = (MapEffect)this.effects.elementAt(i);
                  if (fx.tileX == col && fx.tileY == row) {
                     try {
                        fx.render(g, 1);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     g.setClip(9, 9, 222, 302);
                  }
               }
            }
         }
      } else {
         for(int row = this.visibleMinRow; row < this.visibleEndRow; ++row) {
            for(int col = this.visibleMinCol; col < this.visibleEndCol; ++col) {
               for(int i = this.drawList.size() - 1; i >= 0; --i) {
                  Unit unit = (Unit)this.drawList.elementAt(i);
                  if (unit.gridCol == col && unit.gridRow == row) {
                     unit.draw(g);
                     g.setClip(9, 9, 222, 302);
                  }
               }

               for(int i = 0; i < this.effects.size(); ++i) {
                  MapEffect fx = (MapEffect)this.effects.elementAt(i);
                  if (fx.tileX == col && fx.tileY == row) {
                     try {
                        fx.render(g, 1);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     g.setClip(9, 9, 222, 302);
                  }
               }
            }
         }
      }

   }

   public final void drawDecor(Graphics g) {
      byte tile = 0;
      if (this.checkpointId >= 0) {
         for(int row = this.visibleMinRow; row < this.visibleEndRow; ++row) {
            for(int col = this.visibleMinCol; col < this.visibleEndCol; ++col) {
               tile = this.tileMap[row][col];
               switch(tile) {
               case 41:
               case 42:
                  g.drawImage(this.tileImages[52], col * 16 - this.cameraX - 35 + 9, row * 16 - this.cameraY - 79 + 9, 0);
                  break;
               case 52:
                  g.drawImage(this.tileImages[52], col * 16 - this.cameraX - 35 + 9, row * 16 - this.cameraY - 47 + 9, 0);
                  break;
               default:
                  break;
               }
            }
         }
      } else {
         g.setClip(9, 9, 222, 302);

         for(int row = this.visibleMinRow; row < this.visibleEndRow; ++row) {
            for(int col = this.visibleMinCol; col < this.visibleEndCol; ++col) {
               tile = this.tileMap[row][col];
               switch(tile) {
               case 1:
                  g.drawImage(this.tileImages[57], (col + 1) * 16 - this.cameraX + 9, (row - 1) * 16 - this.cameraY + 9, 24);
                  break;
               case 2:
                  g.drawImage(this.tileImages[58], col * 16 - this.cameraX + 9, (row - 1) * 16 - this.cameraY + 9, 0);
                  break;
               case 7:
                  g.drawImage(this.tileImages[61], (col - 1) * 16 - this.cameraX + 9, (row + 1) * 16 - this.cameraY + 9, 36);
                  break;
               case 8:
                  g.drawImage(this.tileImages[59], (col - 1) * 16 - this.cameraX + 9, row * 16 - this.cameraY + 9, 0);
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   public final void drawTopEffects(Graphics g) {
      g.setClip(9, 9, 222, 302);
      this.drawEffects(g, 2);
   }

   public final void renderFrame(Graphics g) {
      if (this.gameState == 104) {
         this.drawList = this.altSprites;
      } else {
         this.drawList = this.activeSprites;
      }

      this.updateCamera();
      this.clampCameraBounds();
      this.drawMapLayer(g);
      this.drawSprites(g);
      this.drawOverlays(g);
      this.drawEntities(g);
      this.drawDecor(g);
      this.drawTopEffects(g);
   }

   public final void drawEffects(Graphics g, int layer) {
      for(int i = this.effects.size() - 1; i >= 0; --i) {
         MapEffect fx = (MapEffect)this.effects.elementAt(i);
         g.setClip(9, 9, 222, 302);

         try {
            fx.render(g, layer);
         } catch (Exception e) {
            e.printStackTrace();
         }

         // finished effects are dropped after their last draw
         if (fx.done) {
            this.effects.removeElementAt(i);
         }
      }

   }

   public final void drawTargetRing(Graphics g) {
      if (this.activeUnit != null && this.cutsceneActive && this.actionQueue.size() <= 0) {
         g.setColor(0, 80, 255);

         for(int i = 0; i < this.targetCells.size(); ++i) {
            // pulsing inset, bouncing between 0 and 6
            // Example: arcPhase 96, i = 1 gives (2+6)%11 = 8, and 8 is above 6, so the inset is 4.
            int inset = (i * 2 + this.arcPhase / 16) % 11;
            if (inset > 6) {
               inset = 12 - inset;
            }

            int[] tile = (int[])this.targetCells.elementAt(i);
            // Each targetCells entry must name a tile with a unit on it, because the result is
            // used without a null test.
            Unit targetUnit = this.findUnitAt(tile[0], tile[1]);

            for(int j = 0; j < 3; ++j) {
               int arcW = targetUnit.tileWidth * 16;
               int arcH = targetUnit.tileHeight * 16 / 2;
               g.drawArc(targetUnit.pixelX - arcW / 2 - this.cameraX + 9 + inset, targetUnit.pixelY - arcH / 2 - this.cameraY + 9 + inset, arcW - inset * 2, arcH - inset * 2, this.arcPhase + 30 + j * 120, 60);
            }
         }

         g.setColor(0, 255, 0);

         int arcW;
         int arcH;
         for(int i = 0; i < 3; ++i) {
            if (this.activeUnit.tileWidth > 1) {
               arcW = this.activeUnit.tileWidth * 16;
               arcH = this.activeUnit.tileHeight * 16 / 2;
            } else {
               arcW = 32;
               arcH = 16;
            }

            g.drawArc(this.activeUnit.pixelX - arcW / 2 - this.cameraX + 9, this.activeUnit.pixelY - arcH / 2 - this.cameraY + 9, arcW, arcH, this.arcPhase + i * 120, 60);
         }

         this.arcPhase += 8;
         if (this.arcPhase == 360) {
            this.arcPhase = 0;
         }

      }
   }

   public final void drawRangeOverlay(Graphics g) {
      if (this.teamIsAi[this.currentTeam] == 0 && this.cutsceneActive && this.actionQueue.size() <= 0 && !this.activeMenu.active) {
         switch(this.activeMenu.item.itemType) {
         case 0:
         case 1:
            for(int row = 0; row < this.distanceGrid.length; ++row) {
               for(int col = 0; col < this.distanceGrid[0].length; ++col) {
                  // Cells nearer than shownRange use image 176; cells exactly at shownRange use 177
                  // as the edge of the range.
                  if (this.distanceGrid[row][col] < this.shownRange) {
                     g.drawImage(this.tileImages[176], (col + this.originX) * 16 - this.cameraX + 9, (row + this.originY) * 16 - this.cameraY + 9, 0);
                  } else if (this.distanceGrid[row][col] == this.shownRange) {
                     g.drawImage(this.tileImages[177], (col + this.originX) * 16 - this.cameraX + 9, (row + this.originY) * 16 - this.cameraY + 9, 0);
                  }
               }
            }
            break;
         default:
            for(int row = 0; row < this.distanceGrid.length; ++row) {
               for(int col = 0; col < this.distanceGrid[0].length; ++col) {
                  // Cells blocked in blockedTiles (value 1) are skipped. The reach is the Manhattan
                  // distance in tiles from the active unit.
                  if (this.blockedTiles[row + this.originY][col + this.originX] != 1 && Math.abs(this.activeUnit.pixelX / 16 - this.originX - col) + Math.abs(this.activeUnit.pixelY / 16 - this.originY - row) <= this.shownRange) {
                     Unit occupant = this.findUnitAt(col + this.originX, row + this.originY);
                     if (occupant == null) {
                        g.setClip((col + this.originX) * 16 - this.cameraX + 9, (row + this.originY) * 16 - this.cameraY + 9, 16, 16);
                        g.drawImage(this.tileImages[176], (col + this.originX) * 16 - this.cameraX + 9, (row + this.originY) * 16 - this.cameraY + 9, 0);
                     } else {
                        g.setClip((col + this.originX) * 16 - this.cameraX + 9, (row + this.originY) * 16 - this.cameraY + 9, 16, 16);
                        g.drawImage(this.tileImages[176], (col + this.originX) * 16 - this.cameraX + 9, (row + this.originY) * 16 - this.cameraY + 9, 0);
                     }
                  }
               }
            }
         }

         g.setClip(9, 9, 222, 302);
         // step the shown range one tile per frame towards its target
         if (this.shownRange < this.targetRange) {
            ++this.shownRange;
         }

         if (this.shownRange > this.targetRange) {
            --this.shownRange;
         }

      }
   }

   public final void drawPathMarkers(Graphics g) {
      if (this.isShowingRange && this.activeUnit != null && this.activeUnit.route != null && this.activeMenu != null && !this.activeMenu.active) {
         int col = this.activeUnit.pixelX / 16;
         int row = this.activeUnit.pixelY / 16;

         // the route holds (dx, dy) steps in tiles
         for(int i = 0; i < this.activeUnit.route.length; i += 2) {
            col += this.activeUnit.route[i];
            row += this.activeUnit.route[i + 1];
            if (this.distanceGrid[row - this.originY][col - this.originX] <= this.activeUnit.getStat(2)) {
               this.pathMarkerImage = 218;
            } else {
               this.pathMarkerImage = 219;
            }

            if (this.menuCursor == i / 2) {
               this.pathMarkerImage += 2;
            }

            // pathMarkerImage holds the image index here. It is 218 within getStat(2) and 219
            // beyond, and the highlighted step adds 2 to give 220 or 221. Anchor 3 is
            // HCENTER|VCENTER on the tile centre.
            g.drawImage(this.tileImages[this.pathMarkerImage], col * 16 + 8 + 9 - this.cameraX, row * 16 + 8 + 9 - this.cameraY, 3);
         }

         ++this.menuCursor;
         if (this.menuCursor >= this.activeUnit.route.length / 2) {
            this.menuCursor = 0;
         }

      }
   }

   // Builds a translucent mask from the image, keyed on the colour of its top-left pixel.
   public final int[] extractColorMask(Image img, boolean invert) {
      int width = img.getWidth();
      int height = img.getHeight();
      int count = width * height;
      int[] pixels = new int[width * height];
      Image copy = Image.createImage(width, height);
      copy.getGraphics().drawImage(img, 0, 0, 0);
      copy.getRGB(pixels, 0, width, 0, 0, width, height);
      int key = pixels[0];
      if (invert) {
         for(int i = 0; i < count; ++i) {
            if (pixels[i] != key) {
               pixels[i] = 0;
            } else {
               pixels[i] = 1761607680;
            }
         }
      } else {
         for(int i = 0; i < count; ++i) {
            if (pixels[i] == key) {
               pixels[i] = 0;
            } else {
               pixels[i] = 1761607680;
            }
         }
      }

      return pixels;
   }

   public final Unit findEntityById(int id) {
      Unit found = null;

      for(int i = 0; i < this.playerUnits.size(); ++i) {
         // Matches on scriptId. The first match wins, and null is returned
         // when none matches.
         if (((Unit)this.playerUnits.elementAt(i)).scriptId == id) {
            found = (Unit)this.playerUnits.elementAt(i);
            break;
         }
      }

      return found;
   }

   public final boolean checkInteractions() {
      int[] rewardCounts = new int[41];
      int score = 0;

      for(int i = 0; i < this.doorZones.size(); ++i) {
         int[] doorData = (int[])this.doorZones.elementAt(i);
         // Ids of 300 and up are always open; lower ids open only once eventFlags[id] is 1. The id
         // test comes first, so eventFlags is never indexed with 300 or more. The box [1]..[3] by
         // [2]..[4] includes its edges, and the first matching door returns true before any pickup
         // is checked.
         if ((doorData[0] >= 300 || this.eventFlags[doorData[0]] == 1) && this.player.pixelX >= doorData[1] && this.player.pixelX <= doorData[3] && this.player.pixelY >= doorData[2] && this.player.pixelY <= doorData[4]) {
            this.loadScript(doorData[0]);
            return true;
         }
      }

      for(int i = this.pickups.size() - 1; i >= 0; --i) {
         int[] pickupData = (int[])this.pickups.elementAt(i);
         if (this.player.pixelX >= pickupData[1] && this.player.pixelX <= pickupData[1] + 32 && this.player.pixelY >= pickupData[2] && this.player.pixelY <= pickupData[2] + 32) {
            this.counters[pickupData[0]] = 1;
            this.pickups.removeElementAt(i);

            // non-negative entries are item types, negative ones add to the score
            for(int k = 4; k < pickupData.length; ++k) {
               if (pickupData[k] >= 0) {
                  this.addItemByType(pickupData[k]);
                  // rewardCounts has 41 slots, so item types in pickup data must be 0..40 or this
                  // throws.
                  ++rewardCounts[pickupData[k]];
               } else {
                  score -= pickupData[k];
               }
            }

            this.accumulatedScore += score;
            if (pickupData[3] >= 0) {
               this.fadeTimer = pickupData[3];
            }

            this.renderFrame(this.backGraphics);
            this.applyColorFilter(this.backGraphics, 6, 6, 6, 60);
            this.needsRedraw = false;
            this.confirmScreen.setReward(score, 0, rewardCounts, null);
            this.confirmScreen.enter();
            return false;
         }
      }

      return false;
   }

   public final void addItemByType(int type) {
      // Types 0..35 go to equipment, 36..40 to slotItems, and 41 and up to otherItems.
      if (type < 36) {
         this.equipment.addElement(new Item(type));
      } else if (type < 41) {
         this.slotItems.addElement(new Item(type));
      } else {
         this.otherItems.addElement(new Item(type));
      }

   }


   public ResourceReader imagePackReader = new ResourceReader();
   public int currentHp;
   public int barHeight;
   public Script helpScreen;
   public Script tutorialScreen;
   public Script characterScreen;
   public long nextFrameTime = 0L;
   public long[] timestamps;
   public byte[] tutorialShown;
   public int currentScriptId; // Id of the currently running script.
   public int[] instructionOffsets;
   public int scriptPc; // index into instructionOffsets[] of the current instruction
   public long shakeStartTime;
   public Unit focusActor;
   public int alertUnitType;
   public byte[][] collisionLayers;
   public boolean actionQueued;
   public int[] previewPixels;
   public byte[] previewData;
   public int frameIndex;
   public int checkpointCount;
   public boolean loaded;
   public long playTimeMillis;
   public long lastSampleMillis;

   /**
    * Looks up the script whose first element equals id in levelScripts. scriptCode is nulled
    * before the search and after each mismatch, so with no match nothing below runs and the state
    * is left unchanged.
    */
   public final void loadScript(int id) {
      this.scriptCode = null;
      for (int i = 0; i < this.levelScripts.size(); i++) {
         this.scriptCode = (int[]) this.levelScripts.elementAt(i);
         if (this.scriptCode[0] == id) {
            break;
         }
         this.scriptCode = null;
      }
      if (this.scriptCode != null) {
         for (int i = 0; i < this.activeSprites.size(); i++) {
            Unit sprite =
                  (Unit) this.activeSprites.elementAt(i);
            sprite.moving = false;
         }
         this.currentScriptId = id;
         this.scriptPc = 0;
         int offset = 1;
         int count = 0;
         // First pass counts the instructions. Element 0 is the script id, so decoding starts at 1
         // and each opcode's length comes from GameTables.opcodeSizes. Example: if the opcodes at 1
         // and 4 have sizes 3 and 2, the offsets become {1, 4}.
         while (offset < this.scriptCode.length) {
            offset +=
                  GameTables.opcodeSizes[this.scriptCode[offset]];
            count++;
         }
         this.instructionOffsets = new int[count];
         int position = 1;
         for (int k = 0; k < this.instructionOffsets.length; k++) {
            this.instructionOffsets[k] = position;
            position +=
                  GameTables.opcodeSizes[this.scriptCode[position]];
         }
         this.gameState = 9;
      }
   }

   // Runs the current script instruction; opcodes that must wait return without advancing.
   public final void executeInstruction() {
      int offset = this.instructionOffsets[this.scriptPc];
      switch (this.scriptCode[offset]) {
         case 0:
            this.eventFlags[this.scriptCode[offset + 1]] =
                  (byte) this.scriptCode[offset + 2];
            break;
         case 1:
            if (this.saveData[this.scriptCode[offset + 1]] != 3
                  && this.saveData[this.scriptCode[offset + 1]] != 2) {
               this.saveData[this.scriptCode[offset + 1]] =
                     (byte) this.scriptCode[offset + 2];
               setPendingAction((byte) 8);
            }
            break;
         case 2:
            if (this.focusActor == null) {
               this.focusActor = findActor(this.scriptCode[offset + 1]);
               int targetX = this.scriptCode[offset + 4] * 16;
               int targetY = this.scriptCode[offset + 5] * 16;
               Unit anchor = findActor(this.scriptCode[offset + 2]);
               if (anchor != null) {
                  targetX += anchor.pixelX;
                  targetY += anchor.pixelY;
               }
               if (this.scriptCode[offset + 3] == 1) {
                  targetY = this.focusActor.pixelY;
               }
               if (this.scriptCode[offset + 3] == 2) {
                  targetX = this.focusActor.pixelX;
               }
               int startX = Math.max(Math.min(this.focusActor.pixelX / 16, targetX / 16) - 5, 0);
               int startY = Math.max(Math.min(this.focusActor.pixelY / 16, targetY / 16) - 5, 0);
               int endX = Math.min(Math.max(this.focusActor.pixelX / 16, targetX / 16) + 5, this.mapWidth);
               int endY = Math.min(Math.max(this.focusActor.pixelY / 16, targetY / 16) + 5, this.mapHeight);
               int width = endX - startX;
               int height = endY - startY;
               this.focusActor.clearOccupancy();
               initGrid(startX, startY, width, height);
               this.focusActor.tileCol = this.focusActor.pixelX / 16;
               this.focusActor.tileRow = this.focusActor.pixelY / 16;
               computeRouteFor(this.focusActor);
               this.focusActor.pathChecked = (this.scriptCode[offset + 7] & 2) != 0;
               this.focusActor.path = buildPathBytes(targetX / 16, targetY / 16);
               if ((this.scriptCode[offset + 7] & 1) != 0) {
                  int tileX = this.focusActor.tileCol;
                  int tileY = this.focusActor.tileRow;
                  int minTileX = this.cameraX / 16 - this.focusActor.tileWidth - 2;
                  int maxTileX = (this.cameraX + 222) / 16 + this.focusActor.tileWidth + 2;
                  int minTileY = this.cameraY / 16 - this.focusActor.tileHeight - 2;
                  int maxTileY = (this.cameraY + 302) / 16 + this.focusActor.tileHeight + 2;
                  for (int index = 0; index < this.focusActor.path.length; index += 2) {
                     tileX += this.focusActor.path[index];
                     tileY += this.focusActor.path[index + 1];
                     if (tileX >= minTileX && tileX <= maxTileX && tileY >= minTileY && tileY <= maxTileY) {
                        if (index > 0) {
                           this.focusActor.tileCol = tileX;
                           this.focusActor.tileRow = tileY;
                           this.focusActor.centerOnTile();
                           byte[] trimmed = new byte[this.focusActor.path.length - index];
                           System.arraycopy(this.focusActor.path, index, trimmed, 0, trimmed.length);
                           this.focusActor.path = trimmed;
                        }
                        break;
                     }
                  }
               }
               this.focusActor.setPath(this.focusActor.path);
               this.focusActor.updateTile();
               this.focusActor.speed = this.scriptCode[offset + 6];
            }
            this.loaded = true;
            if (this.focusActor.path != null) {
               return;
            }
            this.loaded = false;
            this.focusActor.clearOccupancy();
            this.focusActor.pathChecked = false;
            this.focusActor = null;
            break;
         case 3:
            this.dialogScreen.textId = this.scriptCode[offset + 1];
            this.dialogScreen.enter();
            break;
         case 4:
            // shakeStartTime == 0 means the shake has not started. The shake lasts 100 ms per
            // operand unit.
            if (this.shakeStartTime != 0L) {
               if (System.currentTimeMillis() - this.shakeStartTime > 100 * this.scriptCode[offset + 1]) {
                  addEvent(new SparkleEffect(180));
                  this.shakeStartTime = 0L;
                  this.shakeX = 0;
                  this.shakeY = 0;
                  break;
               }
            } else {
               this.shakeStartTime = System.currentTimeMillis();
            }
            this.shakeX = random(16) - 8;
            this.shakeY = random(16) - 8;
            return;
         case 5:
            Enumeration units = this.activeSprites.elements();
            Unit unit;
            while (units.hasMoreElements()) {
               // Only the first sprite with a matching scriptId is moved into playerUnits. Id 3
               // is inserted at index 2, which needs at least two units already in the list.
               unit = (Unit) units.nextElement();
               if (unit.scriptId != this.scriptCode[offset + 1]) {
                  continue;
               }
               unit.clearOccupancy();
               unit.team = 0;
               this.activeActors.removeElement(unit);
               if (unit.scriptId == 3) {
                  this.playerUnits.insertElementAt(unit, 2);
               } else {
                  this.playerUnits.addElement(unit);
               }
               if (unit.weapon != null) {
                  this.equipment.addElement(unit.weapon);
               }
               if (unit.armour != null) {
                  this.equipment.addElement(unit.armour);
               }
               this.actorStates[unit.ownerIndex] = 2;
               break;
            }
            this.scriptPc++;
            return;
         case 6:
            byte[] table;
            // Operand 1 selects saveData; any other value selects eventFlags.
            switch (this.scriptCode[offset + 1]) {
               case 1:
                  table = this.saveData;
                  break;
               default:
                  table = this.eventFlags;
                  break;
            }
            if (table[this.scriptCode[offset + 2]] != (byte) this.scriptCode[offset + 3]) {
               int opcode;
               do {
                  this.scriptPc++;
                  opcode = this.scriptCode[this.instructionOffsets[this.scriptPc]];
               } while (opcode != 17 && opcode != 9);
            }
            break;
         case 7:
            units = this.playerUnits.elements();
            while (units.hasMoreElements()) {
               unit = (Unit) units.nextElement();
               if (unit.scriptId != this.scriptCode[offset + 1]) {
                  continue;
               }
               unit.team = 1;
               this.playerUnits.removeElement(unit);
               this.activeActors.addElement(unit);
               this.equipment.removeElement(unit.weapon);
               this.equipment.removeElement(unit.armour);
               this.actorStates[unit.ownerIndex] = 0;
               break;
            }
            this.scriptPc++;
            return;
         case 8:
            this.eventFlags[this.currentScriptId] = 0;
            break;
         case 10:
            resetActionFlags();
            this.worldMapScreen.mapCursor = this.worldMapScreen.mapPosition = this.checkpointId + 1;
            this.worldMapScreen.enter();
            return;
         case 11:
            this.gameState = 5;
            resetActionFlags();
            this.checkpointId = this.scriptCode[offset + 1];
            this.checkpointCount = this.scriptCode[offset + 2];
            exitState();
            return;
         case 12:
            byte newState = (byte) this.scriptCode[offset + 2];
            byte actorIndex = (byte) this.scriptCode[offset + 1];
            if (this.actorStates[actorIndex] == 2) {
               break;
            }
            this.actorStates[actorIndex] = newState;
            if (newState == 2) {
               for (int index = this.activeActors.size() - 1; index >= 0; index--) {
                  Unit candidate = (Unit) this.activeActors.elementAt(index);
                  if (candidate.ownerIndex == actorIndex) {
                     this.activeActors.removeElementAt(index);
                     candidate.clearOccupancy();
                  }
               }
            }
            break;
         case 13:
            this.counters[this.scriptCode[offset + 1]] = (byte) this.scriptCode[offset + 2];
            break;
         case 14:
            this.unlockedLocations[this.scriptCode[offset + 1]] = (byte) this.scriptCode[offset + 2];
            break;
         case 15:
            showTutorial(this.scriptCode[offset + 1]);
            break;
         case 16:
            unit = findActor(this.scriptCode[offset + 1]);
            if (unit != null) {
               unit.frame = (byte) this.scriptCode[offset + 2];
            }
            break;
         case 17:
            do {
               this.scriptPc++;
            } while (this.scriptCode[this.instructionOffsets[this.scriptPc]] != 9);
            break;
         case 18:
            int deltaX = this.scriptCode[offset + 1];
            int deltaY = this.scriptCode[offset + 2];
            Enumeration players = this.playerUnits.elements();
            while (players.hasMoreElements()) {
               unit = (Unit) players.nextElement();
               unit.clearOccupancy();
               placeAt(unit, deltaX, deltaY);
               this.cameraX = 0;
               this.cameraY = 0;
               unit.initHistory();
            }
            break;
         case 19:
            int id = this.scriptCode[offset + 1];
            int occupy = this.scriptCode[offset + 2];
            int includeFogged = this.scriptCode[offset + 3];
            Enumeration sprites = this.activeSprites.elements();
            while (sprites.hasMoreElements()) {
               // Fogged units are skipped unless the last operand is 1. Operand occupy == 1 marks
               // occupancy; any other value clears it.
               unit = (Unit) sprites.nextElement();
               if (unit.scriptId != id || includeFogged != 1 && unit.fogged) {
                  continue;
               }
               if (occupy == 1) {
                  unit.markOccupancy();
                  continue;
               }
               unit.clearOccupancy();
            }
            break;
         case 20:
            id = this.scriptCode[offset + 1];
            includeFogged = this.scriptCode[offset + 2];
            sprites = this.activeSprites.elements();
            while (sprites.hasMoreElements()) {
               // Unless includeFogged is 1, fogged units are skipped. Matching units are unfogged
               // and undead.
               unit = (Unit) sprites.nextElement();
               if (unit.scriptId != id || includeFogged != 1 && unit.fogged) {
                  continue;
               }
               unit.fogged = false;
               unit.dead = false;
            }
            break;
         case 21:
            id = this.scriptCode[offset + 1];
            sprites = this.activeSprites.elements();
            while (sprites.hasMoreElements()) {
               unit = (Unit) sprites.nextElement();
               if (unit.scriptId != id) {
                  continue;
               }
               unit.aggressive = true;
               unit.alerted = true;
               this.alertUnitType = unit.type;
            }
            break;
         case 22:
            this.enemyTurn = true;
            break;
      }
      this.scriptPc++;
   }

   /**
    * Returns the first active sprite whose scriptId equals id, or null.
    */
   public final Unit findActor(int id) {
      Unit unit = null;
      for (int i = 0; i < this.activeSprites.size(); i++) {
         if (((Unit) this.activeSprites.elementAt(i)).scriptId == id) {
            unit = (Unit) this.activeSprites.elementAt(i);
            break;
         }
      }
      return unit;
   }

   /**
    * The frame is drawn to the back buffer before the world lists are emptied, so the last scene
    * stays behind the text. index selects the line from textTable.list18.
    */
   public final void showGameOver(int index) {
      this.cutsceneActive = false;
      this.imageLoader.enter();
      renderFrame(this.backGraphics);
      applyColorFilter(this.backGraphics, 4, 0, 0, 100);
      TextRenderer.setGraphics(this.backGraphics);
      this.textRenderer.drawString("\u6e38\u620f\u5931\u8d25\uff01", 120, 59, 17);
      this.textRenderer.drawString(this.textTable.list18[index], 120, 281, 17);
      this.gameState = 102;
      renderScreen();
      flushGraphics();
      this.messageTicks = 0;
      this.effects.removeAllElements();
      this.actionQueue.removeAllElements();
      this.cutsceneActive = false;
      this.enemyTurn = false;
      this.doorZones.removeAllElements();
      this.levelScripts.removeAllElements();
      this.activeSprites.removeAllElements();
      this.altSprites.removeAllElements();
      this.activeActors.removeAllElements();
      this.pickups.removeAllElements();
   }

   public final void fillCollision(int x, int y, byte value, int size) {
      for (int dy = 0; dy < size; dy++) {
         for (int dx = 0; dx < size; dx++) {
            try {
               if (dy + y < this.mapHeight && dx + x < this.mapWidth) {
                  this.collisionLayers[dy + y][dx + x] = value;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   public final int readShort(byte[] bytes, int offset) {
      return bytes[offset] + (bytes[1 + offset] << 8);
   }

   public final int getIntSize() {
      return 4;
   }

   public final void writeInt(int value, byte[] bytes, int offset) {
      writeLittleEndianInt(value, bytes, offset);
   }

   public final int readInt(byte[] bytes, int offset) {
      return readLittleEndianInt(bytes, offset);
   }

   // Little-endian, stored biased by Integer.MIN_VALUE.
   public final int readLittleEndianInt(byte[] bytes, int offset) {
      int result = 0;
      for (int i = 0; i < 4; i++) {
         int unsigned = bytes[offset + i];
         if (unsigned < 0) {
            unsigned += 256;
         }
         result += unsigned << i * 8;
      }
      return result - Integer.MIN_VALUE;
   }

   public final void writeLittleEndianInt(int value, byte[] bytes, int offset) {
      int shifted = value + Integer.MIN_VALUE;
      for (int i = 0; i < 4; i++) {
         bytes[offset + i] = (byte) (shifted & 0xff);
         shifted >>= 8;
      }
   }

   public final long readLong(byte[] bytes, int offset) {
      long result = 0L;
      for (int i = 0; i < 8; i++) {
         long unsigned = bytes[offset + i];
         if (unsigned < 0L) {
            unsigned += 256L;
         }
         result += unsigned << i * 8;
      }
      return result - Long.MIN_VALUE;
   }

   public final void writeLongAt(long value, byte[] bytes, int offset) {
      long shifted = value + Long.MIN_VALUE;
      for (int i = 0; i < 8; i++) {
         bytes[offset + i] = (byte) (shifted & 0xffL);
         shifted >>= 8;
      }
   }

   public final void captureFrame(int[] pixels) {
      if (this.frameIndex == 0) {
         this.previewData = new byte[7474 * getIntSize()];
      }
      for (int once = 0; once < 1; once++) {
         if (this.frameIndex % 3 == 0) {
            int pixelSize = getIntSize();
            int pos = this.frameIndex / 3 * 74 * pixelSize;
            for (int column = 0; column < 74; column++) {
               writeInt(pixels[column * 3], this.previewData, pos);
               pos += pixelSize;
            }
         }
         this.frameIndex++;
      }
   }

   /**
    * Reads 101 rows x 74 biased ints, so bytes needs at least 7474 * 4 = 29896 bytes. An existing
    * previewPixels array is reused.
    */
   public final void loadTileFrames(byte[] bytes) {
      if (this.previewPixels == null) {
         this.previewPixels = new int[7474];
      }
      int offset = 0;
      for (int row = 0; row < 101; row++) {
         for (int column = 0; column < 74; column++) {
            this.previewPixels[row * 74 + column] = readInt(bytes, offset);
            offset += getIntSize();
         }
      }
   }

   public final byte[] saveState() {
      // The layout is score, then three sections of a count and Item records: slotItems,
      // equipment, otherItems. That is 12 header bytes plus the records. restoreState reads the
      // same order.
      byte[] data = new byte[8 + this.slotItems.size() * Item.getSize() + 4 + this.equipment.size() * Item.getSize() + 4 + this.otherItems.size() * Item.getSize()];
      int offset = 0;
      writeLittleEndianInt(this.accumulatedScore, data, 0);
      offset += 4;
      writeLittleEndianInt(this.slotItems.size(), data, 4);
      offset += 4;
      for (int i = 0; i < this.slotItems.size(); i++) {
         ((Item) this.slotItems.elementAt(i)).save(data, offset, this);
         offset += Item.getSize();
      }
      writeLittleEndianInt(this.equipment.size(), data, offset);
      offset += 4;
      for (int i = 0; i < this.equipment.size(); i++) {
         ((Item) this.equipment.elementAt(i)).save(data, offset, this);
         offset += Item.getSize();
      }
      writeLittleEndianInt(this.otherItems.size(), data, offset);
      offset += 4;
      for (int i = 0; i < this.otherItems.size(); i++) {
         ((Item) this.otherItems.elementAt(i)).save(data, offset, this);
         offset += Item.getSize();
      }
      return data;
   }

   public final byte[] serializeGameState() {
      byte[] data = new byte[1 * this.saveData.length + 1 * this.eventFlags.length + 8 * this.timestamps.length + 1 * this.counters.length + 1 * this.actorStates.length + 1 * this.unlockedLocations.length + 1 * this.tutorialShown.length + 4 + 1 + 8];
      int offset = 0;
      for (int i = 0; i < this.saveData.length; i++) {
         data[offset] = this.saveData[i];
         offset++;
      }
      for (int i = 0; i < this.eventFlags.length; i++) {
         data[offset] = this.eventFlags[i];
         offset++;
      }
      for (int i = 0; i < this.timestamps.length; i++) {
         writeLongAt(this.timestamps[i], data, offset);
         offset += 8;
      }
      for (int i = 0; i < this.counters.length; i++) {
         data[offset] = this.counters[i];
         offset++;
      }
      for (int i = 0; i < this.actorStates.length; i++) {
         data[offset] = this.actorStates[i];
         offset++;
      }
      for (int i = 0; i < this.unlockedLocations.length; i++) {
         data[offset] = this.unlockedLocations[i];
         offset++;
      }
      for (int i = 0; i < this.tutorialShown.length; i++) {
         data[offset] = this.tutorialShown[i];
         offset++;
      }
      writeLittleEndianInt(this.checkpointId, data, offset);
      offset += 4;
      data[offset] = (byte) (this.actionQueued ? 1 : 0);
      offset++;
      this.playTimeMillis += this.baseTime - this.lastSampleMillis;
      this.lastSampleMillis = this.baseTime;
      writeLongAt(this.playTimeMillis, data, offset);
      return data;
   }

   public final void restoreState(byte[] data) {
      int offset = 0;
      this.accumulatedScore = readLittleEndianInt(data, 0);
      offset += 4;
      int slotItemCount = readLittleEndianInt(data, 4);
      offset += 4;
      this.slotItems.removeAllElements();
      for (int i = 0; i < slotItemCount; i++) {
         Item item = new Item();
         item.load(data, offset, this);
         offset += Item.getSize();
         this.slotItems.addElement(item);
      }
      int equipmentCount = readLittleEndianInt(data, offset);
      offset += 4;
      this.equipment.removeAllElements();
      for (int i = 0; i < equipmentCount; i++) {
         Item item = new Item();
         item.load(data, offset, this);
         offset += Item.getSize();
         this.equipment.addElement(item);
      }
      int otherItemCount = readLittleEndianInt(data, offset);
      offset += 4;
      this.otherItems.removeAllElements();
      for (int i = 0; i < otherItemCount; i++) {
         Item item = new Item();
         item.load(data, offset, this);
         offset += Item.getSize();
         this.otherItems.addElement(item);
      }
   }

   public final byte[] saveActors() {
      int size = 4;
      Enumeration units = this.playerUnits.elements();
      while (units.hasMoreElements()) {
         size += ((Unit) units.nextElement()).getSaveSize();
      }
      byte[] data = new byte[size];
      int offset = 0;
      writeLittleEndianInt(this.playerUnits.size(), data, 0);
      offset += 4;
      Enumeration unitsForWrite = this.playerUnits.elements();
      while (unitsForWrite.hasMoreElements()) {
         Unit unit = (Unit) unitsForWrite.nextElement();
         unit.save(data, offset);
         offset += unit.getSaveSize();
         System.out.println(unit.name);
      }
      return data;
   }

   public final void loadActors(byte[] data) {
      int offset = 0;
      int count = readLittleEndianInt(data, 0);
      offset += 4;
      this.playerUnits.removeAllElements();
      for (int i = 0; i < count; i++) {
         Unit unit = new Unit();
         unit.load(data, offset);
         offset += unit.getSaveSize();
         System.out.println(unit.name);
         this.playerUnits.addElement(unit);
      }
      if (this.playerUnits.size() > 0) {
         this.player = (Unit) this.playerUnits.elementAt(0);
      }
   }

   public final byte[] saveActiveActors() {
      int size = 4;
      Enumeration units = this.activeActors.elements();
      while (units.hasMoreElements()) {
         size += ((Unit) units.nextElement()).getSaveSize();
      }
      byte[] data = new byte[size];
      int offset = 0;
      writeLittleEndianInt(this.activeActors.size(), data, 0);
      offset += 4;
      Enumeration unitsForWrite = this.activeActors.elements();
      while (unitsForWrite.hasMoreElements()) {
         Unit unit = (Unit) unitsForWrite.nextElement();
         unit.save(data, offset);
         offset += unit.getSaveSize();
      }
      return data;
   }

    /** Facing of the player when a map is entered. */
    public byte startFacing = 0;
    public boolean creditsAtEnd = false;
    public Animation primaryAnimation;
    public Animation secondaryAnimation;
    /** Zone rectangles, each as {type, x1, y1, x2, y2}. */
    /** Tile codes of the current map, indexed [row][column]. */
    /** 1 where a cell is blocked, indexed [row][column]. */
    public byte[][] collisionMap;
    public int viewWidth;
    public int viewHeight;
    public int targetViewX;
    public int targetViewY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    /** The zone left out of each group, chosen once at random. */
    public byte[] skippedZones;
    /** Maps a tile code to its footprint kind. */
    public byte[] tileTypes;
    public int startX;
    public int startY;
    /** Which entrance the player comes through. */
    public int entranceIndex;
    /**
     * Room grid: [0] present, [1]/[2] left/right column, [3]/[4] top/bottom row,
     * [5] link row to the left, [6] link column upwards, [7] link row to the right,
     * [8] link column downwards, [9] reachable, [10] visited, and [11], [12], [13] the door, object
     * and pickup flags.
     */
    public int[][][] roomGrid;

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
        addEvent(new SparkleEffect(180));
        addEvent(new SparkleEffect(180));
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
        addEvent(new SparkleEffect(180));
        addEvent(new SparkleEffect(180));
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
        if (skippedZones.length == 0) {
            skippedZones = new byte[5];
            skippedZones[0] = (byte) random(3);
            skippedZones[1] = (byte) random(2);
            skippedZones[2] = (byte) random(4);
            skippedZones[3] = (byte) random(3);
            skippedZones[4] = (byte) random(4);
        }
        // Every zone of a group is added except the skipped one
        int[][] firstGroup = {{68, 128, 384, 144, 432}, {68, 128, 512, 144, 576}, {68, 128, 640, 144, 704}};
        for (int index = 0; index < firstGroup.length; index++) {
            if (skippedZones[0] != index) {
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
        addEvent(new SparkleEffect(180));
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
        addEvent(new SparkleEffect(180));
        addEvent(new SparkleEffect(180));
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
        addEvent(new SparkleEffect(180));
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
        addEvent(new SparkleEffect(180));
    }

    /** Marks the cells covered by the tile at (row, col) as blocked. */
    public final void markTileFootprint(int row, int col) {
        // The footprint is chosen by keyMap of the tile code, not by the code itself, and is
        // placed around the anchor (row, col). Types without a case block nothing here.
        switch (keyMap[tileMap[row][col]]) {
            case 31:
                collisionMap[row][col - 1] = 1;
                collisionMap[row][col + 4] = 1;
                break;
            case 32:
            case 33:
                collisionMap[row][col] = 1;
                if (col + 1 < mapWidth) {
                    collisionMap[row][col + 1] = 1;
                }
                break;
            case 34:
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
        if (tileMap[row][col] == 42) {
            collisionMap[row][col] = 1;
        }
    }

    public final void snapToFreeCell(Unit actor) {
        placeAt(actor, actor.tileCol, actor.tileRow);
    }

    /**
     * tileCol and tileRow are set before centerOnTile so the position follows the new cell.
     */
    public final void placeAt(Unit actor, int x, int y) {
        byte[] cell = findFreeCell(actor, x, y);
        actor.tileCol = cell[0];
        actor.tileRow = cell[1];
        actor.centerOnTile();
    }

    /**
     * Searches outwards from (x, y) by growing Manhattan distance for the first
     * cell where the actor's whole footprint is free; returns {x, y}.
     */
    public final byte[] findFreeCell(Unit actor, int x, int y) {
        byte[] cell = {0, 0};
        int maxX = x;
        int minX = x;
        int maxY = y;
        int minY = y;
        for (int distance = 0; distance < 100; distance++) {
            for (int row = minY; row <= maxY; row++) {
                for (int col = minX; col <= maxX; col++) {
                    if (Math.abs(row - y) + Math.abs(col - x) == distance) {
                        boolean free = true;
                        // The footprint reaches right and down from the candidate cell,
                        // tileWidth by tileHeight cells; a cell past the map is taken.
                        for (int dy = 0; dy < actor.tileHeight && free; dy++) {
                            for (int dx = 0; dx < actor.tileWidth && free; dx++) {
                                if (row + dy >= blockedTiles.length || col + dx >= blockedTiles[0].length
                                        || blockedTiles[row + dy][col + dx] != 0) {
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
            maxX = Math.min(maxX + 1, blockedTiles[0].length - 1);
            maxY = Math.min(maxY + 1, blockedTiles.length - 1);
        }
        return cell;
    }

    /** Blocks in target the area that each large object in objects covers. */
    public final void markObjectFootprints(byte[][] target, byte[][] objects) {
        int width = objects[0].length;
        int height = objects.length;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                switch (objects[row][col]) {
                    case 17:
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
                        target[row - 2][col - 2] = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }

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
        do {
            roomGrid = new int[rows][cols][14];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    if (Math.abs(random.nextInt() % 100) < 60) {
                        roomGrid[row][col][0] = 1;
                        int left = Math.abs(random.nextInt() % 3);
                        roomGrid[row][col][1] = left + 0;
                        int extraWidth = Math.abs(random.nextInt() % (3 - roomGrid[row][col][1]));
                        roomGrid[row][col][2] = roomGrid[row][col][1] + 2 + extraWidth + col * 6;
                        roomGrid[row][col][1] += col * 6;
                        int top = Math.abs(random.nextInt() % 1);
                        roomGrid[row][col][3] = top + 1;
                        int extraHeight = Math.abs(random.nextInt() % (2 - roomGrid[row][col][3]));
                        roomGrid[row][col][4] = roomGrid[row][col][3] + 3 + extraHeight + row * 6;
                        roomGrid[row][col][3] += row * 6;
                        // Link to the nearest room on the left
                        int colStep = 0;
                        roomGrid[row][col][5] = -1;
                        while (col + colStep > 0) {
                            colStep--;
                            if (roomGrid[row][col + colStep][0] == 0) {
                                continue;
                            }
                            int offset = Math.abs(random.nextInt()
                                    % (roomGrid[row][col][4] - roomGrid[row][col][3] - 2 + 1));
                            roomGrid[row][col][5] = roomGrid[row][col][3] + offset;
                            roomGrid[row][col + colStep][7] = roomGrid[row][col][5];
                            if (roomGrid[row][col + colStep][3] > roomGrid[row][col + colStep][7]) {
                                roomGrid[row][col + colStep][3] = roomGrid[row][col + colStep][7];
                            }
                            if (roomGrid[row][col + colStep][4] < roomGrid[row][col + colStep][7] + 2) {
                                roomGrid[row][col + colStep][4] = roomGrid[row][col + colStep][7] + 2;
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
                        roomGrid[row][col][7] = -1;
                        roomGrid[row][col][8] = -1;
                    }
                }
            }
            // Drop rooms without any link
            for (int row = 0; row < rows - 1; row++) {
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
                    if (roomGrid[row][col][0] != 0 && roomGrid[row][col][7] >= 0 && roomGrid[row][col][8] >= 0
                            && Math.abs(random.nextInt() % 100) < 40) {
                        if (Math.abs(random.nextInt() % 2) != 0) {
                            int offset;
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
            do {
                changed = false;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        if (roomGrid[row][col][0] != 0 && roomGrid[row][col][9] != 0 && roomGrid[row][col][10] == 0) {
                            changed = true;
                            roomGrid[row][col][10] = 1;
                            if (roomGrid[row][col][5] >= 0) {
                                int offset;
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





        public Script scriptParser;


	/** Held state of the direction keys, cleared on release. */
	public boolean leftHeld, upHeld, downHeld, rightHeld;

	/** Set when a direction key goes down; cleared with the other one-frame flags. */
	public boolean leftHit = false, upHit = false, downHit = false, rightHit = false;


	/** Key code 6 (left soft key). */

	/** Key code 7 (right soft key). */



    /** Random seed of each level's layout, set on the first visit. */





	/**
	 * tileMap is layer 3 (marker ids) and blockedTiles layer 2 (solid map), both in fine tiles,
	 * three per coarse cell and 16 pixels each.
	 */

	public byte[] audioSettings;

	public byte[] savedObjects;


    /** Column of the player's start tile. */
    public int levelStartX;

    /** Row of the player's start tile. */

    public final int[][] levelParams;

    public int[][] levelScript;

    /**
     * Per level: pairs of spawn probability (percent) and actor type.
     */
    public final int[][] enemySpawnTable;


    public int[][][] pickupTable;


    public Random layoutRandom;

    public byte[][][] levelLayers;

    /**
     * Builds the coarse walk mask in tile units (six per grid cell), shifted by x1, y1: 1 is
     * solid, 0 open. Rooms are cleared from roomGrid [1]..[4] inclusive; [5]..[8] give the row or
     * column of a passage to the left, up, right and down, negative meaning none. Left and upward
     * passages reach back across empty cells; right and downward ones stop at this cell's edge.
     */
    public final byte[][] createWalkMask(int rows, int columns, int x1, int y1, int x2, int y2) {
        byte[][] mask = new byte[y2 - y1][x2 - x1];
        for (int i = 0; i < mask.length; i++) {
            for (int j = 0; j < mask[0].length; j++) {
                mask[i][j] = 1;
            }
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (roomGrid[i][j][0] != 0) {
                    // Clear the room's own area
                    for (int v = roomGrid[i][j][3]; v <= roomGrid[i][j][4]; v++) {
                        for (int h = roomGrid[i][j][1]; h <= roomGrid[i][j][2]; h++) {
                            mask[v - y1][h - x1] = 0;
                        }
                    }

                    // Passages towards the neighbouring cells
                    if (roomGrid[i][j][5] >= 0) {
                        int back;
                        for (back = 0; roomGrid[i][j + back - 1][0] == 0; back--) {}
                        for (int v = 0; v < 2; v++) {
                            for (int h = (j + back) * 6; h < roomGrid[i][j][1]; h++) {
                                mask[roomGrid[i][j][5] + v - y1][h - x1] = 0;
                            }
                        }
                    }
                    if (roomGrid[i][j][6] >= 0) {
                        int back;
                        for (back = 0; roomGrid[i + back - 1][j][0] == 0; back--) {}
                        for (int h = 0; h < 1; h++) {
                            for (int v = (i + back) * 6; v < roomGrid[i][j][3]; v++) {
                                mask[v - y1][roomGrid[i][j][6] + h - x1] = 0;
                            }
                        }
                    }
                    if (roomGrid[i][j][7] >= 0) {
                        for (int v = 0; v < 2; v++) {
                            for (int h = roomGrid[i][j][2]; h < (j + 1) * 6; h++) {
                                mask[roomGrid[i][j][7] + v - y1][h - x1] = 0;
                            }
                        }
                    }
                    if (roomGrid[i][j][8] >= 0) {
                        for (int h = 0; h < 1; h++) {
                            for (int v = roomGrid[i][j][4]; v < (i + 1) * 6; v++) {
                                mask[v - y1][roomGrid[i][j][8] + h - x1] = 0;
                            }
                        }
                    }
                }
            }
        }
        return mask;
    }

    public final void buildTileLayers() {
        int width = levelLayers[0][0].length - 1;
        int height = levelLayers[0].length - 1;

        // Edge flags of each cell
        levelLayers[1] = new byte[height + 1][width + 1];

        for (int row = 1; row <= (height - 1); row++) {
            for (int col = 1; col <= (width - 1); col++) {
                if (levelLayers[0][row][col] == 0) {
                    if (levelLayers[0][row + 1][col] == 0) {
                        levelLayers[1][row][col] = 32;
                    }
                } else {
                    if (levelLayers[0][row + 1][col] == 0) {
                        levelLayers[1][row][col] |= 8;
                    }
                    if (levelLayers[0][row][col + 1] == 0) {
                        levelLayers[1][row][col] |= 1;
                    }
                    if (levelLayers[0][row][col - 1] == 0) {
                        levelLayers[1][row][col] |= 4;
                    }
                    if (levelLayers[0][row - 1][col] == 0) {
                        levelLayers[1][row][col] |= 0x10;
                    }
                }
            }
        }


        // Create and fill layers at three times the resolution
        levelLayers[2] = new byte[(height + 1) * 3][(width + 1) * 3];
        levelLayers[3] = new byte[(height + 1) * 3][(width + 1) * 3];

        for (int row = 0; row <= height; row++) {
            for (int col = 0; col <= width; col++) {
                for (int subRow = 0; subRow < 3; subRow++) {
                    for (int subCol = 0; subCol < 3; subCol++) {
                        levelLayers[2][row * 3 + subRow][col * 3 + subCol] = levelLayers[0][row][col];
                    }
                }

                switch (levelLayers[1][row][col]) {
                    case 32:
                        levelLayers[3][row * 3 + 1][col * 3 + 1] = 10;
                        break;
                    default:
                        if ((levelLayers[1][row][col] & 8) != 0) {
                            if (Math.abs(layoutRandom.nextInt() % 100) < 20) {
                                if (layoutRandom.nextInt() > 0) {
                                    levelLayers[3][row * 3 + 1][col * 3 + 1] = 5;
                                } else {
                                    levelLayers[3][row * 3 + 1][col * 3 + 1] = 6;
                                }
                            } else {
                                levelLayers[3][row * 3 + 1][col * 3 + 1] = (byte) (Math.max(0, Math.abs(layoutRandom.nextInt() % 3) - 1) + 3);
                            }
                            levelLayers[3][(row - 1) * 3 + 2][col * 3 + 1] = 7;
                        }
                        if ((levelLayers[1][row][col] & 1) != 0) {
                            levelLayers[3][(row - 1) * 3 + 1][col * 3 + 2] = 1;
                        }
                        if ((levelLayers[1][row][col] & 4) != 0) {
                            levelLayers[3][(row - 1) * 3 + 1][col * 3] = 2;
                        }
                        if ((levelLayers[1][row][col] & 0x10) != 0) {
                            levelLayers[3][(row - 1) * 3][col * 3 + 1] = 8;
                        }
                        break;
                }
            }
        }

        // Extend every solid cell three rows upwards
        for (int row = 3; row <= (height * 3); row++) {
            for (int col = 0; col <= (width * 3); col++) {
                if (levelLayers[2][row][col] != 0) {
                    levelLayers[2][row - 1][col] = levelLayers[2][row][col];
                    levelLayers[2][row - 2][col] = levelLayers[2][row][col];
                    levelLayers[2][row - 3][col] = levelLayers[2][row][col];
                }
            }
        }
    }

    public final void loadLevel(int level, int entryDoor) {
        levelLayers = new byte[5][][];
        level = (-level) - 1;

        int gridRows = levelParams[level][0];
        int gridCols = levelParams[level][1];

        if (timestamps[level] == 0L) {
            timestamps[level] = System.currentTimeMillis();
        }
        layoutRandom = new Random(timestamps[level]);

        if (level == 11) {
            // Fixed layout
            byte[][] terrain = new byte[18][11];
            for (int row = 0; row < terrain.length; row++) {
                for (int col = 0; col < terrain[0].length; col++) {
                    terrain[row][col] = 1;
                }
            }

            for (int row = 2; row < 5; row++) {
                for (int col = 4; col < 7; col++) {
                    terrain[row][col] = 0;
                }
            }
            for (int row = 5; row < 12; row++) {
                for (int col = 2; col < 9; col++) {
                    terrain[row][col] = 0;
                }
            }
            for (int row = 12; row < 16; row++) {
                for (int col = 4; col < 7; col++) {
                    terrain[row][col] = 0;
                }
            }
            levelLayers[0] = terrain;

            buildTileLayers();

            if (savedObjects == null) {
                int[][] definitions = {{0, 264, 176, 7, 8, 1, 10000, 10000, 10000}};
                for (int m = 0; m < definitions.length; m++) {
                    if (actorStates[definitions[m][0]] != 2) {
                        activeActors.addElement(new Unit(definitions[m][1], definitions[m][2], definitions[m][3], definitions[m][4], (byte) definitions[m][0], definitions[m][5] != 0, definitions[m][6], definitions[m][7], definitions[m][8]));
                    }
                }
            }

            levelStartX = 16;
            levelStartY = 43;
            levelStartFacing = 2;

            // Zone is {id, left, top, right, bottom} in pixels, 16 per fine tile: here 240, 704,
            // 288, 720. It is added only when eventFlags[153] is non-zero.
            int[][] zones = {{153, (levelStartX - 1) * 16, (levelStartY + 1) * 16, (levelStartX + 2) * 16, (levelStartY + 2) * 16}};

            for (int m = 0; m < zones.length; m++) {
                if (eventFlags[zones[m][0]] != 0) {
                    doorZones.addElement(zones[m]);
                }
            }
            levelLayers[3][levelStartY][levelStartX] = 15;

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

            for (int row = 0; row < 12; row++) {
                for (int col = 4; col < 25; col++) {
                    levelLayers[2][row][col] = 1;
                }
            }
            levelLayers[3][23][16] = 22;
            levelLayers[3][30][11] = 21;
            levelLayers[3][31][23] = 22;
            levelLayers[3][28][18] = 21;

        } else {
            generateRooms(gridRows, gridCols, levelParams[level][2], levelParams[level][3]);

            // Bounding box of all occupied cells
            int x1 = gridCols * 6;
            int x2 = 0;
            int y1 = gridRows * 6;
            int y2 = 0;

            for (int gridRow = 0; gridRow < gridRows; gridRow++) {
                for (int gridCol = 0; gridCol < gridCols; gridCol++) {
                    if (roomGrid[gridRow][gridCol][0] != 0) {
                        x1 = Math.min(x1, roomGrid[gridRow][gridCol][1]);
                        x2 = Math.max(x2, roomGrid[gridRow][gridCol][2]);
                        y1 = Math.min(y1, roomGrid[gridRow][gridCol][3]);
                        y2 = Math.max(y2, roomGrid[gridRow][gridCol][4]);
                    }
                }
            }

            x1 -= 2;
            y1 -= 2;
            x2 += 3;
            y2 += 3;
            levelLayers[0] = createWalkMask(gridRows, gridCols, x1, y1, x2, y2);

            buildTileLayers();

            int[] freeInRow = new int[gridRows];
            int[] freeInCol = new int[gridCols];

            for (int gridRow = 0; gridRow < gridRows; gridRow++) {
                for (int gridCol = 0; gridCol < gridCols; gridCol++) {
                    if (roomGrid[gridRow][gridCol][0] != 0) {
                        freeInRow[gridRow]++;
                        freeInCol[gridCol]++;
                    }
                }
            }

            int doorCol = 0;
            int doorRow = 0;
            int doorId = 300;
            int scriptPos = 0;
            int doorIndex = 0;
            // storyList entries are command, direction, then arguments (one for -1, two for 1,
            // none otherwise); a command of 0 ends the list.
            int command = storyList[level][0];
            scriptPos++;

            // Place one door per script entry in a randomly chosen room
            while (command != 0) {
                boolean searching = true;
                int direction = storyList[level][scriptPos];
                scriptPos++;
                int doorX;
                int doorY;

                if (direction != 0) {
                    for (int gridRow = (gridRows - 1); gridRow >= 0 && searching; gridRow--) {
                        int freeCount = freeInRow[gridRow];
                        if (freeCount > 0) {
                            // pick is 1..count and drops only on free rooms, so it reaches 0
                            // exactly on a free room. If no row has one left, doorRow and doorCol
                            // keep the previous choice.
                            int pick = Math.abs(layoutRandom.nextInt() % freeCount) + 1;
                            for (int gridCol = 0; gridCol < gridCols && searching; gridCol++) {
                                if (roomGrid[gridRow][gridCol][0] != 0 && roomGrid[gridRow][gridCol][11] == 0) {
                                    pick--;
                                }
                                if (pick == 0) {
                                    roomGrid[gridRow][gridCol][11] = 1;
                                    freeInRow[gridRow]--;

                                    doorCol = gridCol;
                                    doorRow = gridRow;
                                    searching = false;
                                }
                            }
                        }
                    }

                    // doorX is the fine column of the room centre: room columns 8..13 with x1 = 2
                    // give 3 * (10 - 2) = 24, a zone from pixel 384 to 432.
                    int fineX = 3 * (roomGrid[doorRow][doorCol][1] + (roomGrid[doorRow][doorCol][2] - roomGrid[doorRow][doorCol][1]) / 2 - x1);
                    int fineY = 3 * (roomGrid[doorRow][doorCol][4] - y1);

                    doorX = fineX;
                    doorY = fineY - 1;

                    fineX++;
                    fineY -= 2;

                    levelLayers[3][fineY][fineX] = 15;

                    // The door whose index equals entryDoor is where the player enters; for a
                    // bottom door the start tile is the marker tile itself.
                    if (doorIndex == entryDoor) {
                        levelStartX = doorX + 1;
                        levelStartY = doorY - 1;
                        levelStartFacing = 2;
                    }

                } else {
                    for (int gridRow = 0; gridRow < gridRows && searching; gridRow++) {
                        int freeCount = freeInRow[gridRow];
                        if (freeCount > 0) {
                            int pick = Math.abs(layoutRandom.nextInt() % freeCount) + 1;
                            for (int gridCol = 0; gridCol < gridCols && searching; gridCol++) {
                                if (roomGrid[gridRow][gridCol][0] != 0 && roomGrid[gridRow][gridCol][11] == 0) {
                                    pick--;
                                }
                                if (pick == 0) {
                                    roomGrid[gridRow][gridCol][11] = 1;
                                    freeInRow[gridRow]--;

                                    doorCol = gridCol;
                                    doorRow = gridRow;
                                    searching = false;
                                }
                            }
                        }
                    }

                    int fineX = 3 * (roomGrid[doorRow][doorCol][1] + (roomGrid[doorRow][doorCol][2] - roomGrid[doorRow][doorCol][1]) / 2 - x1);
                    int fineY = 3 * (roomGrid[doorRow][doorCol][3] - y1);

                    doorX = fineX;
                    doorY = fineY;

                    fineX++;
                    fineY -= 2;

                    levelLayers[3][fineY][fineX] = 9;

                    if (doorIndex == entryDoor) {
                        levelStartX = doorX + 1;
                        levelStartY = doorY + 2 + 1;
                        levelStartFacing = 3;
                    }
                }

                switch (command) {
                    case -1:
                        {
                            int[] newEvent = {doorId, 10};
                            scriptPos++;
                            levelScripts.addElement(newEvent);
                            break;
                        }
                    case 1:
                        {
                            int[] newEvent = {doorId, 11, storyList[level][scriptPos], storyList[level][scriptPos + 1]};
                            scriptPos += 2;
                            levelScripts.addElement(newEvent);
                            break;
                        }
                    default:
                        break;
                }

                // Door zone in pixels, three fine tiles wide and one tall, from (doorX, doorY).
                int[] zone = {doorId, doorX * 16, doorY * 16, (doorX + 3) * 16, (doorY + 1) * 16};

                doorZones.addElement(zone);

                doorId++;
                command = storyList[level][scriptPos];
                scriptPos++;
                doorIndex++;
            }

            // Randomly put objects on the remaining rooms
            for (int gridRow = gridRows - 1; gridRow >= 0; gridRow--) {
                int freeCount = freeInRow[gridRow];
                for (int gridCol = 0; gridCol < gridCols; gridCol++) {
                    if (roomGrid[gridRow][gridCol][0] != 0 && roomGrid[gridRow][gridCol][11] == 0
                            && roomGrid[gridRow][gridCol][12] == 0) {
                        if (20 > Math.abs(layoutRandom.nextInt() % 100)) {
                            roomGrid[gridRow][gridCol][12] = 1;
                            freeInRow[gridRow]--;

                            int fineX = 3 * ((roomGrid[gridRow][gridCol][1]) - x1)
                                    + 3 * Math.abs(layoutRandom.nextInt() % ((roomGrid[gridRow][gridCol][2]) - (roomGrid[gridRow][gridCol][1]) - 1)) + 2;
                            int fineY = 3 * ((roomGrid[gridRow][gridCol][3]) - y1)
                                    + 3 * Math.abs(layoutRandom.nextInt() % ((roomGrid[gridRow][gridCol][4]) - (roomGrid[gridRow][gridCol][3]) - 1)) + 2;

                            levelLayers[3][fineY][fineX] = 18;
                        } else if (20 > Math.abs(layoutRandom.nextInt() % 100)) {
                            roomGrid[gridRow][gridCol][12] = 1;
                            freeInRow[gridRow]--;

                            int fineX = 3 * ((roomGrid[gridRow][gridCol][1]) - x1) + 3 * ((roomGrid[gridRow][gridCol][2]) - (roomGrid[gridRow][gridCol][1]) + 1) / 2 + 2;
                            int fineY = 3 * ((roomGrid[gridRow][gridCol][3]) - y1) + 3 * ((roomGrid[gridRow][gridCol][4]) - (roomGrid[gridRow][gridCol][3])) / 2 + 3;

                            levelLayers[3][fineY][fineX] = 16;
                        }
                    }
                }
                freeInRow[gridRow] = freeCount;
            }

            // Recount the rooms without a door
            for (int gridRow = 0; gridRow < gridRows; gridRow++) {
                freeInRow[gridRow] = 0;
            }

            for (int gridCol = 0; gridCol < gridCols; gridCol++) {
                freeInCol[gridCol] = 0;
            }

            for (int gridRow = 0; gridRow < gridRows; gridRow++) {
                for (int gridCol = 0; gridCol < gridCols; gridCol++) {
                    if (roomGrid[gridRow][gridCol][0] != 0 && roomGrid[gridRow][gridCol][11] == 0) {
                        freeInRow[gridRow]++;
                        freeInCol[gridCol]++;
                    }
                }
            }

            // Place the pickups in random rooms
            for (int m = 0; m < eventModels[level + 12].length; m++) {
                boolean anyFree = false;

                for (int gridRow = 0; gridRow < freeInRow.length && !anyFree; gridRow++) {
                    if (freeInRow[gridRow] > 0) {
                        anyFree = true;
                    }
                }
                if (!anyFree) {
                    break;
                }

                int pickRow;
                do {
                    pickRow = Math.abs(layoutRandom.nextInt() % freeInRow.length);
                } while (freeInRow[pickRow] <= 0);
                int pick = Math.abs(layoutRandom.nextInt() % freeInRow[pickRow]) + 1;

                for (int pickCol = 0; pickCol < gridCols; pickCol++) {
                    if (roomGrid[pickRow][pickCol][0] != 0 && roomGrid[pickRow][pickCol][11] == 0
                            && roomGrid[pickRow][pickCol][13] == 0) {
                        pick--;
                    }
                    if (pick == 0) {
                        roomGrid[pickRow][pickCol][13] = 1;
                        freeInRow[pickRow]--;

                        int fineX = 3 * ((roomGrid[pickRow][pickCol][1]) + ((roomGrid[pickRow][pickCol][2]) - (roomGrid[pickRow][pickCol][1])) / 2 - x1);
                        int fineY = 3 * ((roomGrid[pickRow][pickCol][3]) + ((roomGrid[pickRow][pickCol][4]) - (roomGrid[pickRow][pickCol][3])) / 2 - y1);

                        int[] pickupEvent = eventModels[level + 12][m];

                        if (counters[pickupEvent[0]] == 0) {
                            pickupEvent[1] = fineX * 16;
                            pickupEvent[2] = fineY * 16;

                            pickups.addElement(pickupEvent);
                        }
                        break;
                    }
                }
            }

            blockedTiles = levelLayers[2];
            tileMap = levelLayers[3];
            fillTerrain(1);

            if (savedObjects == null) {
                // Spawn enemies on every tile of the rooms without a door
                for (int gridRow = 0; gridRow < gridRows; gridRow++) {
                    int freeCount = freeInRow[gridRow];

                    for (int gridCol = 0; gridCol < gridCols && freeCount > 0; gridCol++) {
                        if (roomGrid[gridRow][gridCol][0] != 0 && roomGrid[gridRow][gridCol][11] == 0) {

                            freeCount--;

                            for (int y = roomGrid[gridRow][gridCol][3]; y < roomGrid[gridRow][gridCol][4]; y++) {
                                for (int x = roomGrid[gridRow][gridCol][1]; x <= roomGrid[gridRow][gridCol][2]; x++) {
                                    int tileX = 3 * (x - x1) + 1;
                                    int tileY = 3 * (y - y1) + 1;

                                    for (int pair = 0; pair < enemySpawnTable[level].length; pair += 2) {
                                        if (Math.abs(layoutRandom.nextInt() % 100) < enemySpawnTable[level][pair]) {
                                            Unit enemy = new Unit(0, 0, enemySpawnTable[level][pair + 1], 8, (byte) 0, true, 10000, 10000, 10000);

                                            placeAt(enemy, tileX, tileY);

                                            enemy.markOccupancy();

                                            activeActors.addElement(enemy);

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            fillTerrain(0);
        }

        blockedTiles = levelLayers[2];
        tileMap = levelLayers[3];

        markObjectFootprints(blockedTiles, tileMap);

        for (int i = 0; i < levelTriggers[level].length; i++) {
            levelScripts.addElement(levelTriggers[level][i]);
        }

        // Only layers 2 and 3 outlive loading, through blockedTiles and tileMap.
        levelLayers = null;
    }

        public final void keyPressed(int keyCode) {
                if (!paused) {
			anyKeyPressed = true;

			if(Math.abs(keyCode) == 6) {
				leftSoftPressed = true;
				return;

			}
			if(Math.abs(keyCode) == 7) {
				rightSoftPressed = true;
				return;

			}
			heldKey = keyCode;

			switch(getGameAction(keyCode)) {
			case Canvas.LEFT:
				leftPressed = true;
				leftHit = leftHeld = true;
				break;

			case Canvas.DOWN:
				downPressed = true;
				downHit = downHeld = true;
				break;
			case Canvas.UP:
				upPressed = true;
				upHit = upHeld = true;
				break;

			case Canvas.RIGHT:
				rightPressed = true;
				rightHit = rightHeld = true;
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
			setMusicVolume(audioSettings[2]);
		}
    }

    public final void keyReleased(int keyCode) {
		if(keyCode == 6) return;
		if(keyCode == 7) return;

		// Only the held flags are cleared here; the one-frame flags are cleared after each update.
		switch(getGameAction(keyCode)) {
		case Canvas.LEFT:
			leftHeld = false;
			return ;
		case Canvas.RIGHT:
			rightHeld = false;
			break;
		case Canvas.DOWN:
			downHeld = false;
			return ;
		case Canvas.UP:
			upHeld = false;
			return ;
		default:
			break;
		}
    }

   public Script equipmentScreen;
   public boolean leftArrowTouched = false;
   public boolean rightArrowTouched = false;
    public Vector screenStack;
   public int shakeTime;
   public Player bgmPlayer;
   public byte[] stageFlags;
    public int maxUnits;
   public int currentMusic;
   public int[][] rewardCache;
   public boolean menuVisible;
   public int[] lifetimes;
   public boolean[] activeFlags;
   public int[] hpValues;
   public int[] damageValues;
   public int particleHead;
   public int maxSprites;
   public int gravityX;
   public int gravityY;
   public int maxEffects;

   public final void pointerPressed(int x, int y) {
      if(!this.paused) {
         if(x >= 0 && x < 40 && y <= 320 && y >= 290) {
            this.keyPressed(6);
         }

         if(x >= 200 && x < 240 && y <= 320 && y >= 290) {
            this.keyPressed(7);
         }

         if(this.menuVisible) {
            if(x > 60 && x < 176 && y > 234 && y < 270) {
               this.keyPressed(6);
            }

            // pointerReleased resets leftArrowTouched and rightArrowTouched but not leftPressed,
            // rightPressed or anyKeyPressed.
            if(x > 30 && x < 60 && y > 234 && y < 270) {
               this.anyKeyPressed = true;
               this.leftArrowTouched = true;
               this.leftPressed = true;
            }

            if(x > 176 && x < 206 && y > 234 && y < 270) {
               this.anyKeyPressed = true;
               this.rightArrowTouched = true;
               this.rightPressed = true;
            }
         }

         if(this.gameMenuOpen && x > 60 && x < 180) {
            // row under the pointer, counted from the top of the list
            int row = (y - 9 - 13 - 2) / (this.textRenderer.getLineHeight() + 4);
            this.gameMenu.selection = row;
            this.keyPressed(6);
         }
      } else {
         this.paused = false;
         if(this.audioSettings != null) {
            this.setMusicVolume(this.audioSettings[2]);
            this.setMusicVolume(this.audioSettings[2]);
         }
      }

   }

   public final void pointerReleased(int x, int y) {
      this.keyReleased(6);
      this.keyReleased(7);
      this.leftArrowTouched = false;
      this.rightArrowTouched = false;
   }

   // Recolours the back buffer: each output channel takes the source chosen by
   // redSource/greenSource/blueSource (1 red, 2 green, 3 blue, 4 max, 5 min, 6 average),
   // scaled by brightness percent.
   public final void applyColorFilter(Graphics graphics, int redSource, int greenSource, int blueSource, int brightness) {
      if(this.comboDone[0] != 0) {
         redSource = 6;
         greenSource = 0;
         blueSource = 0;
         brightness = 100;
      }

      graphics.setClip(9, 9, 222, 302);
      this.frameIndex = 0;
      int[] row = new int[222];

      for(int line = 0; line <= 301; ++line) {
         this.backBuffer.getRGB(row, 0, 222, 9, line + 9, 222, 1);
         this.captureFrame(row);


         for(int pixel = 0; pixel < row.length; ++pixel) {
            int red = row[pixel] >> 16 & 255;
            int green = row[pixel] >> 8 & 255;
            int blue = row[pixel] & 255;
            int scaledRed = red * brightness / 100;
            int scaledGreen = green * brightness / 100;
            int scaledBlue = blue * brightness / 100;
            int newRed;
            switch(redSource) {
            case 1:
               newRed = scaledRed;
               break;
            case 2:
               newRed = scaledGreen;
               break;
            case 3:
               newRed = scaledBlue;
               break;
            case 4:
               newRed = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
               break;
            case 5:
               newRed = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
               break;
            case 6:
               newRed = (scaledRed + scaledGreen + scaledBlue) / 3;
               break;
            default:
               newRed = 0;
            }

            int newGreen;
            switch(greenSource) {
            case 1:
               newGreen = scaledRed;
               break;
            case 2:
               newGreen = scaledGreen;
               break;
            case 3:
               newGreen = scaledBlue;
               break;
            case 4:
               newGreen = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
               break;
            case 5:
               newGreen = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
               break;
            case 6:
               newGreen = (scaledRed + scaledGreen + scaledBlue) / 3;
               break;
            default:
               newGreen = 0;
            }

            int newBlue;
            switch(blueSource) {
            case 1:
               newBlue = scaledRed;
               break;
            case 2:
               newBlue = scaledGreen;
               break;
            case 3:
               newBlue = scaledBlue;
               break;
            case 4:
               newBlue = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
               break;
            case 5:
               newBlue = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
               break;
            case 6:
               newBlue = (scaledRed + scaledGreen + scaledBlue) / 3;
               break;
            default:
               newBlue = 0;
            }

            row[pixel] = -16777216 + (newRed << 16) + (newGreen << 8) + newBlue;
         }

         this.backGraphics.drawRGB(row, 0, 222, 9, line + 9, 222, 1, false);
      }

      this.flushBackBuffer(graphics);
   }

   public final void playerUpdate(Player source, String event, Object data) {
      try {
         // End of media or an error releases the player, and so does a stop while the volume is
         // up. The stop of a zero volume keeps the player for a later positive volume.
         if(!event.equals("endOfMedia") && !event.equals("error")) {
            if(event.equals("stopped") && this.musicVolume > 0) {
               this.stopMusic();
            }
         } else {
            this.stopMusic();
         }

      } catch (Exception e) {
         e.printStackTrace();
         this.currentMusic = -1;
      }
   }

   public final void stopMusic() {
      // Any player is closed, also one that a failed start left with currentMusic at -1.
      if(this.bgmPlayer != null) {
         try {
            this.bgmPlayer.removePlayerListener(this);

            try {
               if(this.bgmPlayer.getState() == 400) {
                  this.bgmPlayer.stop();
                  if(this.bgmPlayer.getState() != 300) {
                     Thread.yield();
                  }

                  this.bgmPlayer.deallocate();
               }

               this.bgmPlayer.close();
               this.bgmPlayer = null;
            } catch (MediaException e) {
               e.printStackTrace();
            }

            this.currentMusic = -1;
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         this.currentMusic = -1;
      }

   }

   public final void startMusic(int track) {
      if(this.bgmPlayer == null || track != this.currentMusic) {
         try {
            this.stopMusic();
            this.bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/bgsound" + track + ".mid"), "audio/midi");
            if(this.bgmPlayer != null) {
               this.bgmPlayer.addPlayerListener(this);
               this.bgmPlayer.realize();
               this.bgmPlayer.prefetch();
               this.volumeControl = (VolumeControl)this.bgmPlayer.getControl("VolumeControl");
               this.volumeControl.setLevel(this.musicVolume);
               this.bgmPlayer.setLoopCount(-1);
               this.bgmPlayer.start();
               this.currentMusic = track;
            }

         } catch (Exception e) {
            e.printStackTrace();
            this.currentMusic = -1;
         }
      }
   }

   public final void setMusicVolume(int volume) {
      try {
         if(volume > 0) {
            this.musicVolume = volume;

            try {
               if(this.bgmPlayer.getState() == 100) {
                  this.bgmPlayer.realize();
               }

               if(this.bgmPlayer.getState() == 200) {
                  this.bgmPlayer.prefetch();
               }

               this.volumeControl = (VolumeControl)this.bgmPlayer.getControl("VolumeControl");
               this.volumeControl.setLevel(this.musicVolume);
               this.bgmPlayer.setLoopCount(-1);
               if(this.bgmPlayer.getState() == 300) {
                  this.bgmPlayer.start();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            try {
               this.volumeControl.setMute(false);
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else {
            this.musicVolume = 0;

            try {
               this.volumeControl.setLevel(0);
            } catch (Exception e) {
               e.printStackTrace();
            }

            try {
               this.volumeControl.setMute(true);
            } catch (Exception e) {
               e.printStackTrace();
            }

            try {
               if(this.bgmPlayer.getState() == 400) {
                  this.bgmPlayer.stop();
               }

               if(this.bgmPlayer.getState() == 300) {
                  this.bgmPlayer.deallocate();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void updateParticles() {
      for(int index = 0; index < 100; ++index) {
         if(this.particleAlive[index]) {
            // Speeds are scaled by particleSpawnRate / particleLimit, multiplying first to keep
            // precision. particleLimit must not be 0.
            this.particleX[index] += this.particleVx[index] * this.particleSpawnRate / this.particleLimit;
            // particleVy is the vertical speed: particleSpeed is added to it each frame as gravity,
            // while particleTick moves X directly.
            this.particleY[index] += this.particleVy[index] * this.particleSpawnRate / this.particleLimit;
            this.particleX[index] += this.particleTick;
            this.particleVy[index] += this.particleSpeed;
            // particleLife counts the frames left. The slot goes inactive when it reaches 0.
            --this.particleLife[index];
            if(this.particleLife[index] <= 0) {
               this.particleAlive[index] = false;
            }
         }
      }

   }

   public final void drawParticles(Graphics graphics) {
      for(int index = 0; index < 100; ++index) {
         if(this.particleAlive[index]) {
            int screenX = this.particleX[index] - this.cameraX + 9;
            int screenY = this.particleY[index] - this.cameraY + 9;
            // particleColor holds a colour index 0..5. Any other value draws with whatever colour
            // was set last.
            switch(this.particleColor[index]) {
            case 0:
               graphics.setColor(255, 255, 255);
               break;
            case 1:
               graphics.setColor(255, 0, 0);
               break;
            case 2:
               graphics.setColor(158, 224, 15);
               break;
            case 3:
               graphics.setColor(242, 201, 115);
               break;
            case 4:
               graphics.setColor(96, 152, 224);
               break;
            case 5:
               graphics.setColor(50, 50, 50);
            }

            graphics.fillRect(screenX, screenY, this.particleSize[index], this.particleSize[index]);
         }
      }

   }

   public final void spawnParticles(int x, int y, int style, int color, int maxSize, int count) {
      if(style == 1) {
         for(int spawned = 0; spawned < count; ++spawned) {
            this.particleX[this.particleCount] = x + this.random(40) - 20;
            this.particleY[this.particleCount] = y + this.random(40) - 20;
            this.particleSize[this.particleCount] = this.random(maxSize) + 1;
            this.particleVx[this.particleCount] = this.random(40) - 20;
            this.particleVy[this.particleCount] = this.random(40) - 20;
            this.particleLife[this.particleCount] = this.random(10) + 5;
            this.particleAlive[this.particleCount] = true;
            this.particleColor[this.particleCount] = color;
            ++this.particleCount;
            if(this.particleCount >= 100) {
               this.particleCount = 0;
            }
         }
      } else {
         for(int spawned = 0; spawned < count; ++spawned) {
            this.particleX[this.particleCount] = x + this.random(20) - 10;
            this.particleY[this.particleCount] = y + this.random(20) - 10;
            this.particleSize[this.particleCount] = this.random(maxSize) + 1;
            this.particleVx[this.particleCount] = this.random(30) - 15;
            this.particleVy[this.particleCount] = this.random(30) - 15;
            this.particleLife[this.particleCount] = this.random(7) + 3;
            this.particleAlive[this.particleCount] = true;
            this.particleColor[this.particleCount] = color;
            ++this.particleCount;
            if(this.particleCount >= 100) {
               this.particleCount = 0;
            }
         }
      }

   }

   // Integer square root by Newton iteration, starting from a guess based on the value's magnitude.
   public final int integerSqrt(int value) {
      int result = value;
      if(value <= 0) {
         return 0;
      } else {
         int guess;
         if((value & ~0xffff) > 0) {
            if((value & ~0xffffff) > 0) {
               guess = 16383;
            } else {
               guess = 1023;
            }
         } else if((value & 0xff00) > 0) {
            guess = 63;
         } else {
            guess = value > 4 ? 7 : value;
         }

         while(true) {
            int sum = value / guess + guess;
            guess = sum / 2 + (sum & 1);
            if(result <= guess) {
               break;
            }

            result = guess;
         }

         if(value / result == result - 1 && value % result == 0) {
            --result;
         }

         return result;
      }
   }

   // Advances the key sequence of the given cheat; a completed sequence toggles the cheat and applies it.
   public final void advanceCheat(int combo) {
      if(this.heldKey != 0 && (combo == 0 || this.comboDone[0] != 0)) {
         int expected = this.keyCombos[combo][this.comboIndex[combo]];
         if(expected != this.heldKey && expected != this.getGameAction(this.heldKey)) {
            this.comboIndex[combo] = 0;
         } else {
            int savedKey = this.heldKey;
            this.resetActionFlags();
            this.heldKey = savedKey;
            ++this.comboIndex[combo];
            if(this.comboIndex[combo] >= this.keyCombos[combo].length) {
               this.comboIndex[combo] = 0;
               if(this.comboDone[combo] != 0) {
                  this.comboDone[combo] = 0;
               } else {
                  this.comboDone[combo] = 1;
               }

               this.saveSystemRecord();
               this.shakeTime = 8;
               switch(combo) {
               case 0:
                  if(this.screenStack.contains(this.menuScreen)) {
                     this.shakeTime = 0;
                     this.menuScreen.render(this.backGraphics);
                     this.menuScreen.ready = false;
                     this.applyColorFilter(this.backGraphics, 2, 3, 1, 60);
                     this.shakeTime = 8;
                  } else {
                     this.shakeTime = 0;
                     this.initState();
                     this.renderFrame(this.backGraphics);
                     this.applyColorFilter(this.backGraphics, 6, 6, 6, 60);
                     this.shakeTime = 8;
                     this.needsRedraw = false;
                  }
                  break;
               case 1:
                  this.characterScreen.unit.statPoints += 100;
                  break;
               case 2:
                  this.characterScreen.unit.skillPoints += 20;
                  break;
               case 3:
                  this.gameMenu.selectMenuSet();
                  break;
               case 4: {
                  if(this.characterScreen.unit.baseStats.values[40] <= 0) {
                     this.characterScreen.unit.baseStats.values[40] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[41] <= 0) {
                     this.characterScreen.unit.baseStats.values[41] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[42] <= 0) {
                     this.characterScreen.unit.baseStats.values[42] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[45] <= 0) {
                     this.characterScreen.unit.baseStats.values[45] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[44] <= 0) {
                     this.characterScreen.unit.baseStats.values[44] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[43] <= 0) {
                     this.characterScreen.unit.baseStats.values[43] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[50] <= 0) {
                     this.characterScreen.unit.baseStats.values[50] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[47] <= 0) {
                     this.characterScreen.unit.baseStats.values[47] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[48] <= 0) {
                     this.characterScreen.unit.baseStats.values[48] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[54] <= 0) {
                     this.characterScreen.unit.baseStats.values[54] = 1;
                  }

                  if(this.characterScreen.unit.baseStats.values[51] <= 0) {
                     this.characterScreen.unit.baseStats.values[51] = 1;
                  }

                  this.characterScreen.openCharacter();
                  break;
               }
               case 6:
                  this.imageLoader.setWaitTarget(10);
                  break;
               case 7:
                  for(int item = 0; item < 36; ++item) {
                     this.addItemByType(item);
                  }
                  break;
               case 9:
                  for(int item = 36; item < 41; ++item) {
                     this.addItemByType(item);
                     this.addItemByType(item);
                     this.addItemByType(item);
                  }

                  this.equipmentScreen.ready = false;
                  break;
               case 10:
                  if(this.gameState == 5) {
                     int unitType = this.random(18);

                     for(int tile = 0; tile <= 8; ++tile) {
                        this.stageFlags[GameTables.unitFrames[unitType][tile]] = 1;
                     }

                     Unit unit = new Unit(0, 0, unitType, 8, (byte)0, true, 10000, 10000, 10000);
                     this.placeAt(unit, this.player.tileCol, this.player.tileRow);
                     unit.team = 1;
                     unit.aggressive = true;
                     this.activeSprites.addElement(unit);
                     this.activeActors.addElement(unit);
                  }
                  break;
               case 11:
                  ++this.characterScreen.unit.type;
                  if(this.characterScreen.unit.type > 18) {
                     this.characterScreen.unit.type = 0;
                  }

                  for(int tile = 0; tile <= 8; ++tile) {
                     this.stageFlags[GameTables.unitFrames[this.characterScreen.unit.type][tile]] = 1;
                  }

                  this.characterScreen.openCharacter();
                  break;
               case 12:
                  this.accumulatedScore += 10000;
                  break;
               case 13:
                  this.characterScreen.unit.addExperience(this.characterScreen.expNeeded - this.characterScreen.unit.baseStats.values[7]);
                  this.characterScreen.expBarWidth = this.characterScreen.computeExpProgress();
               }

            }
         }
      }
   }

   public final void applyShake(Graphics graphics) {
      if(this.shakeTime > 0) {
         --this.shakeTime;
         graphics.translate(this.random(5) - 2, this.random(5) - 2);
      }

   }

   public final void clearRewardCache() {
      for(int index = 0; index < this.rewardCache.length; ++index) {
         this.rewardCache[index] = null;
      }

   }

   public final int[] loadRewards(int index) {
      return this.loadTable(this.rewardCache, index, "/res/rewards.txt", 44);
   }

   // Reads the numbers of one entry from a text resource and caches them; lines starting
   // with "//" are comments, and the numbers of an entry follow its first tab.
   public final int[] loadTable(int[][] cache, int index, String path, int size) {
      int linesToSkip = index;
      if(cache[linesToSkip] == null) {
         int[] values = new int[size];
         DataInputStream stream = null;

         try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(path));

            try {
               int inComment = 0;

               while(linesToSkip > 0) {
                  char next = (char)stream.readByte();
                  if(inComment == 0 && next == '/') {
                     next = (char)stream.readByte();
                     if(next == '/') {
                        ++linesToSkip;
                        inComment = 1;
                     }
                  }

                  if(next == '\r') {
                     inComment = 0;
                     --linesToSkip;
                     stream.readByte();
                  }
               }

               char ch;
               for(ch = (char)stream.readByte(); ch == '/'; ch = (char)stream.readByte()) {
                  while(ch != '\r') {
                     ch = (char)stream.readByte();
                  }

                  stream.readByte();
               }

               while(ch != '\t') {
                  ch = (char)stream.readByte();
               }

               int count = 0;
               int negative = 0;

               do {
                  char digit = (char)stream.readByte();
                  if(digit == '-') {
                     negative = negative == 0 ? 1 : 0;
                  } else if(digit >= '0' && digit <= '9') {
                     values[count] = 10 * values[count] + (digit - 48);
                  } else {
                     if(negative != 0) {
                        values[count] = -values[count];
                        negative = 0;
                     }

                     ++count;
                  }
               } while(count < values.length);
            } catch (Exception e) {
               e.printStackTrace();
            }

            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         cache[index] = values;
      }

      return cache[index];
   }

   public final int computeUpgradeCost(int base, Unit unit, int skill) {
      return base + base / 2 * ((unit.stats.values[GameTables.SKILLS[skill][3]] - 1) / GameTables.SKILLS[skill][4]);
   }

   // 100 increased by 10% per level, compounded.
   public final int growthPercent(int level) {
      int percent = 100;

      for(int step = 0; step < level; ++step) {
         percent = percent * 11 / 10;
      }

      return percent;
   }

    /** Effects still in flight; the action queue waits while it is above 0. */
    public int pendingEffects;
    public final Trig trig = new Trig();
    /** How many of a unit's ten history slots start at its own position. */
    public int historyLength = 10;
    /** Set while the leader follows a path, so its own walking skips that tick. */
    public boolean skipMove;
    public Script saveScreen;
    public Script rewardScreen;
    /** The save slot summary read by loadSlotInfo: place, play time, level, money, party size. */
    public String[] infoLines;

    /**
     * Runs once after the splash: the settings kept in the "settings" record store (save slot,
     * music volume, tutorials, cheats) and the working arrays of the field and battles.
     */
    public final void loadResources() {
        audioSettings = new byte[] {-1, 0, 40, 1};
        byte[][] records = loadRecords("settings");
        if (records != null) {
            audioSettings = records[0];
            comboDone = records[1];
        }
        musicVolume = audioSettings[2];
        stageFlags = new byte[237];
        battleImageFlags = new byte[237];
        targetCells = new Vector();
        skippedZones = new byte[0];
        // Team 0 is the player's and takes commands from the menu; team 1 is run by aiTurn.
        teamIsAi = new byte[] {0, 1};
        teamCount = teamIsAi.length;
        resourcesLoaded = true;
    }

    public final void resetActionFlags() {
        clearActionKeys();
        clearDirectionKeys();
    }

    /**
     * A new game: cleared progress, at checkpoint 0, with the four heroes (types 0 to 3) and their
     * starting equipment. The story scripts that bring members into the party are not part of the
     * game's data, so the whole party starts together, joined as opcode 5 joins a unit.
     */
    public final void resetGame() {
        saveData = new byte[24];
        eventFlags = new byte[169];
        timestamps = new long[12];
        counters = new byte[27];
        actorStates = new byte[50];
        unlockedLocations = new byte[13];
        tutorialShown = new byte[18];
        // The base and the first town are open on the world map.
        unlockedLocations[0] = 1;
        unlockedLocations[1] = 1;
        playerUnits.removeAllElements();
        equipment.removeAllElements();
        slotItems.removeAllElements();
        otherItems.removeAllElements();
        for (int type = 0; type < 4; type++) {
            Unit hero = new Unit(0, 0, type, type, (byte) 0, false, 10000, 10000, 10000);
            hero.team = 0;
            playerUnits.addElement(hero);
            equipment.addElement(hero.weapon);
            equipment.addElement(hero.armour);
        }
        accumulatedScore = 0;
        playTimeMillis = 0L;
        lastSampleMillis = baseTime;
        skippedZones = new byte[0];
        savedObjects = null;
        checkpointId = 0;
        checkpointCount = 0;
        gameState = 5;
    }

    /**
     * Builds checkpoint id and puts the party at entrance entry. Negative ids are the generated
     * dungeons of loadLevel. The towns are open 64 by 64 tile fields with their chests: the left
     * edge leads to the world map, the right edge to the dungeon that comes back at entrance 1, and
     * in towns 1, 8 and 9 the top edge to the dungeon that comes back at entrance 2.
     */
    public final void enterLevel(int id, int entry) {
        finishScene();
        entranceIndex = entry;
        pendingScript = -1;
        for (int i = 0; i < stageFlags.length; i++) {
            stageFlags[i] = (byte) (i >= 2 && i <= 10 || i == 54 || i == 236 ? 1 : 0);
        }
        if (id < 0) {
            loadLevel(id, entry);
            startX = levelStartX;
            startY = levelStartY;
            startFacing = levelStartFacing;
            for (int i = 55; i <= 70; i++) {
                stageFlags[i] = 1;
            }
        } else {
            tileMap = new byte[64][64];
            blockedTiles = new byte[64][64];
            // Checkpoint 0 has no entrance table of its own.
            startX = 10 + 20 * entry;
            startY = 30;
            startFacing = 3;
            switch (id) {
                case 1: enterStage1(); break;
                case 2: enterStage2(); break;
                case 3: enterStage3(); break;
                case 4: enterStage4(); break;
                case 5: enterStage5(); break;
                case 6: enterStage6(); break;
                case 7: enterStage7(); break;
                case 8: enterStage8(); break;
                case 9: enterStage9(); break;
                case 10: enterStage10(); break;
                case 11: enterStage11(); break;
                default: break;
            }
            doorZones.addElement(new int[] {300, 0, 0, 20, 1023});
            levelScripts.addElement(new int[] {300, 10});
            doorZones.addElement(new int[] {301, 1004, 0, 1023, 1023});
            levelScripts.addElement(new int[] {301, 11, -id - 1, 0});
            if (id == 1 || id == 8 || id == 9) {
                doorZones.addElement(new int[] {302, 0, 0, 1023, 40});
                levelScripts.addElement(new int[] {302, 11, id == 1 ? -1 : -id - 1, 1});
            }
            for (int i = 0; i < eventModels[id].length; i++) {
                if (counters[eventModels[id][i][0]] == 0) {
                    pickups.addElement(eventModels[id][i]);
                }
            }
            for (int i = 25; i <= 53; i++) {
                stageFlags[i] = 1;
            }
        }
        mapWidth = blockedTiles[0].length;
        mapHeight = blockedTiles.length;
        // The camera stays within the whole map outside battles.
        cameraMinCol = 0;
        cameraMinRow = 0;
        cameraEndCol = mapWidth;
        cameraEndRow = mapHeight;
        player = (Unit) playerUnits.elementAt(0);
        for (int i = 0; i < playerUnits.size(); i++) {
            Unit unit = (Unit) playerUnits.elementAt(i);
            placeAt(unit, startX, startY);
            unit.frame = startFacing;
            unit.initHistory();
            activeSprites.addElement(unit);
        }
        // A loaded game brings back the actors of its level as they were saved.
        if (savedObjects != null) {
            int offset = 4;
            for (int i = readInt(savedObjects, 0); i > 0; i--) {
                Unit unit = new Unit();
                unit.load(savedObjects, offset);
                offset += unit.getSaveSize();
                unit.snapToTile();
                if (!unit.dead) {
                    unit.markOccupancy();
                }
                activeActors.addElement(unit);
            }
            savedObjects = null;
        }
        for (int i = 0; i < activeActors.size(); i++) {
            activeSprites.addElement(activeActors.elementAt(i));
        }
        for (int i = 0; i < activeSprites.size(); i++) {
            for (int frame = 0; frame <= 8; frame++) {
                stageFlags[GameTables.unitFrames[((Unit) activeSprites.elementAt(i)).type][frame]] = 1;
            }
        }
        cameraX = player.pixelX - 111;
        cameraY = player.pixelY - 151;
    }

    /** Clears the level being left: its effects, actions, doors, scripts, units and pickups. */
    public final void finishScene() {
        effects.removeAllElements();
        actionQueue.removeAllElements();
        doorZones.removeAllElements();
        levelScripts.removeAllElements();
        activeSprites.removeAllElements();
        altSprites.removeAllElements();
        activeActors.removeAllElements();
        pickups.removeAllElements();
        cutsceneActive = false;
        enemyTurn = false;
        busy = false;
        activeMenu = null;
        pendingEffects = 0;
    }

    /** applyColorFilter leaves its result in backBuffer; any other target gets a copy of it. */
    public final void flushBackBuffer(Graphics graphics) {
        if (graphics != backGraphics) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Writes the game to the save slot audioSettings[0], the record store "slot" and the slot
     * number: its summary, the preview taken by the last applyColorFilter, the progress, the items,
     * the party and the actors of the level.
     */
    public final void saveGame() {
        byte[] progress = serializeGameState();
        ByteArrayOutputStream summary = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(summary);
        try {
            out.writeUTF(textTable.list10[(checkpointId >= 0 ? checkpointId : -checkpointId - 1) + 1]);
            out.writeUTF(playTimeMillis / 3600000L + ":" + (playTimeMillis / 600000L % 6) + (playTimeMillis / 60000L % 10));
            out.writeUTF("" + (player.baseStats.values[8] + 1));
            out.writeUTF("" + accumulatedScore);
            out.writeUTF("" + playerUnits.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] preview = previewData != null ? previewData : new byte[7474 * getIntSize()];
        storeRecords("slot" + audioSettings[0], new byte[][] {summary.toByteArray(), preview, progress, saveState(),
                saveActors(), saveActiveActors()});
        saveSystemRecord();
    }

    /** Restores the game saved in slot audioSettings[0] and enters its checkpoint. */
    public final void loadGame() {
        byte[][] records = loadRecords("slot" + audioSettings[0]);
        if (records == null) {
            return;
        }
        byte[] data = records[2];
        int offset = 0;
        byte[][] arrays = {saveData, eventFlags, null, counters, actorStates, unlockedLocations, tutorialShown};
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i] == null) {
                for (int j = 0; j < timestamps.length; j++) {
                    timestamps[j] = readLong(data, offset);
                    offset += 8;
                }
            } else {
                System.arraycopy(data, offset, arrays[i], 0, arrays[i].length);
                offset += arrays[i].length;
            }
        }
        checkpointId = readLittleEndianInt(data, offset);
        actionQueued = data[offset + 4] != 0;
        playTimeMillis = readLong(data, offset + 5);
        lastSampleMillis = baseTime;
        restoreState(records[3]);
        loadActors(records[4]);
        savedObjects = records[5];
        checkpointCount = 0;
        gameState = 5;
        exitState();
    }

    /** Reads the summary and preview of a save slot, or sets both to null for an empty slot. */
    public final void loadSlotInfo(byte slot) {
        byte[][] records = loadRecords("slot" + slot);
        if (records == null) {
            infoLines = null;
            previewPixels = null;
            return;
        }
        infoLines = new String[5];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[0]));
            for (int i = 0; i < infoLines.length; i++) {
                infoLines[i] = in.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadTileFrames(records[1]);
    }

    /** Keeps the settings and the cheat flags in the record store "settings". */
    public final void saveSystemRecord() {
        storeRecords("settings", new byte[][] {audioSettings, comboDone});
    }

    /** Replaces the record store name with the given records, numbered from 1. */
    public final void storeRecords(String name, byte[][] records) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreNotFoundException e) {
                // nothing stored yet
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < records.length; i++) {
                store.addRecord(records[i], 0, records[i].length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The records of the record store name, or null when there is none. */
    public final byte[][] loadRecords(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[][] records = new byte[store.getNumRecords()][];
            for (int i = 0; i < records.length; i++) {
                records[i] = store.getRecord(i + 1);
                if (records[i] == null) {
                    records[i] = new byte[0];
                }
            }
            store.closeRecordStore();
            return records;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
