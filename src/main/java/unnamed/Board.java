package unnamed;

import Container.GameMIDlet;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// 游戏主画布与核心逻辑
public final class Board extends GameCanvas implements Runnable, PlayerListener, Drawable {
    public int screenMode;
    public boolean needsRedraw;
    public byte soundVol = 0;                // 音量大小
    public GameMIDlet midlet = null;
    public Thread gameThread = null;
    public boolean playerPaused = false;     // 玩家是否暂停游戏
    private boolean isInitialized = false;   // 渲染线程是否结束
    public Random random = new Random(System.currentTimeMillis());
    public final TextRenderer textRenderer = new TextRenderer();
    public PakReader pakReader = new PakReader();
    public GameData gameData = new GameData();
    public int[][] animTables = new int[15][];
    public int cameraX;
    public int cameraY;
    public int mapWidth;
    public int mapHeight;
    public int tileSize;
    /**
     * updateGameState handles 1, 5, 9, 101, 102 and 104. stopGameThread sets 100, which falls to
     * the default case and does nothing.
     */
    public int CUR_BOARD_STATUS = 1;
    public Script helpScreen;
    public Script menuScreen;
    public Script levelSelectScreen;
    public Script optionsScreen;
    public Script aboutScreen;
    public Script exitScreen;
    public Script pauseScreen;
    public Script shopScreen;
    public Script cursor;
    public Script storyScreen;
    public Script winScreen;
    public Script loseScreen;
    public Script upgradeScreen;
    public Script unitInfoScreen;
    public Script tipScreen;
    public Script confirmScreen;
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
    public boolean backPressed = false;
    public boolean attackPending = false;
    public boolean softLeftPressed = false;
    public boolean softRightPressed = false;
    public boolean starPressed = false;
    public boolean poundPressed = false;
    public boolean anyKeyPressed = false;
    public int heldKey = 0;
    /**
     * tileStatus and tileHpMax are also sized 237, the same as this array.
     */
    public Image[] tileImages = new Image[237];
    public Image logoImage;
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
    /**
     * Only the last element is updated and painted. While the stack is non-empty, updateGameState
     * and drawFrame do not run.
     */
    public Vector scriptList;                // 屏幕栈
    public Vector activeSprites;
    public Vector activeActors;
    public Vector enemyPaths;
    public Vector enemies;
    public Vector bullets;
    public Vector particles;
    public Vector collectibles;
    public Level currentLevel;
    public Unit targetUnit;
    public int cursorX;
    public int cursorY;
    public int cursorCol;
    public int cursorRow;
    public byte[][] mapLayer;
    public byte[][] mapCollision;
    public final int[][] keyCombos;
    public byte[] comboDone;
    public int[] comboIndex;
    public int comboShake;
    public byte[][] soundData;
    public Player player;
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
    public int shakeX;
    public int shakeY;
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
    public final int logoX;
    public final int logoY;
    public final int logoWidth;
    public final int logoHeight;
    public long loadStartTime;
    public int tileBase;
    public boolean showGrid;
    public Image fadeImage;
    public int fadeSteps;
    public final int[][] pathTable;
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
    public Vector actorPool;
    public Vector bulletList;
    public Vector bullets2;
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
    public final byte[] keyMap;
    public int bossHp;
    public int bossMaxHp;
    public final int[][] levelInfoList;
    public final int[][] storyList;
    public final int[][] levelInTile;
    public int musicTrack;
    public int musicVolume;
    public int energy;
    public int energyMax;
    public Vector pendingEvents;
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
    public byte difficulty;
    public Overlay overlay;
    public Vector fxList;
    public int fxIndex;
    public long fxStartTime;
    public final byte[] dirX;
    public Unit bossUnit;
    public Vector deadUnits;
    public long pauseStart;
    public long pausedTime;
    public int eventIndex;
    public final int[][][] levelTriggers;
    public final int[][][] eventModels;
    public int[][][] levelEvents;
    public Random eventRandom;
    public byte[][][] mapLayers;
    public VolumeControl volumeControl;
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
        super(false);
        int[] emptyScores = {0, 0, 0};
        int[][] rankLevels = {{5, 5, 5}, {4, 4, 4}, {3, 3, 3}, {2, 2, 2}, {1, 1, 1}};
        int[] rankScores = {10, 20, 30, 40, 50};
        recordData = new byte[24];
        levelGrid = new byte[169];
        highScores = new long[12];
        unitFlags = new byte[27];
        itemCounts = new byte[50];
        levelStates = new byte[13];
        upgradeLevels = new byte[18];
        scriptStartTime = 0L;
        new Vector();
        scriptList = new Vector();
        activeSprites = new Vector();
        activeActors = new Vector();
        enemyPaths = new Vector();
        enemies = new Vector();
        bullets = new Vector();
        particles = new Vector();
        collectibles = new Vector();
        currentLevel = null;
        // Entries are MIDP key codes: 48..57 are the digit keys 0..9 and 35 is '#'. comboDone and
        // comboIndex get one slot per row, so adding a row resizes them too.
        keyCombos = new int[][]{{52, 52, 52, 54, 54, 54, 55, 55, 55, 55, 56}, {55, 55, 55, 55, 56, 50, 56},
                {55, 55, 55, 55, 53, 53, 52, 52, 52, 53, 53, 53, 53, 53, 53},
                {55, 55, 55, 55, 53, 53, 52, 52, 52, 56, 56, 56},
                {51, 51, 51, 54, 54, 54, 55, 55, 55, 50, 50, 50, 51, 51}, {52, 52, 52, 51, 51, 55, 55, 51},
                {51, 51, 51, 51, 51, 51, 52, 51, 51, 56, 56, 56, 51, 51, 55, 55, 55},
                {52, 52, 52, 51, 53, 53, 51, 51, 51, 50}, {52, 54, 54, 54, 55, 55, 55, 51, 51},
                {51, 51, 51, 51, 51, 51, 55}, {51, 51, 51, 52, 52, 52, 52, 52, 52, 56}, {35, 54, 54, 54},
                {52, 55, 51, 51, 51}, {55, 56, 50, 55, 54, 52},
                {51, 49, 51, 51, 55, 51, 49, 51, 51, 55, 51, 49, 51, 51, 55}};
        comboDone = new byte[keyCombos.length];
        comboIndex = new int[keyCombos.length];
        this.comboShake = 0;
        spriteTable = new int[5][];
        spritesLoaded = false;
        scrollX = 0;
        scrollY = 0;
        battleUnits = new Vector();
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
        int[] typePosition = {4, 4, 3, 3, 1, 1, 1, 1, 1, 1};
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
        pathTable = new int[][]{new int[0], {10, 26}, new int[0], new int[0], {10, 56}, new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {8, 27}, new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0]};
        hoverIndex = -1;
        hoveredUnit = null;
        hoveredUnitLevel = -1;
        handleInput = false;
        normalSellCount = 0;
        playerUnits = new Vector();
        actorPool = new Vector();
        bulletList = new Vector();
        bullets2 = new Vector();
        currentStory = null;
        storyLines = null;
        currentLevelLines = new String[5];
        keyMap = new byte[]{25, 36, 38, 32, 39, 40, 26, 27, 28, 29, 30, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35,
                35, 35, 35, 41, 42, 43, 52, 52, 44, 45, 47, 31, 48, 37, 35, 50, 46, 51, 25, 49, 34, 33};
        levelInfoList = new int[][]{{3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5},
                {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}};
        storyList = new int[][]{{1, 1, 0, 1, 1, 0, 1, 2, 0}, {1, 1, 1, 1, 0}, {1, 1, 2, 1, 0}, {1, 1, 3, 1, 0},
                {1, 1, 4, 1, 0}, {1, 1, 5, 1, 0}, {1, 1, 6, 1, 0}, {1, 1, 7, 1, 0}, {1, 1, 8, 1, 1, 0, 8, 2, 0},
                {1, 1, 9, 1, 1, 0, 9, 2, 0}, {1, 1, 10, 1, 0}, {1, 1, 11, 1, 0}, {1, 1, 12, 1, 0}};
        levelInTile = new int[][]{{20, 12}, {30, 12}, {30, 12, 10, 13}, {30, 12, 20, 13}, {30, 12, 30, 9, 30, 6},
                {10, 12, 40, 13, 5, 10}, {10, 12, 40, 13, 15, 10}, {5, 12, 45, 13, 40, 10}, {5, 12, 50, 13, 25, 10},
                {5, 12, 45, 13, 30, 10}, {5, 12, 45, 13, 40, 10}, {5, 12, 45, 13, 45, 10}, {5, 12, 50, 13, 50, 10}};
        musicTrack = -1;
        musicVolume = 40;
        pendingEvents = new Vector();
        candidateSkills = new int[14];
        savedStatus = new int[18][];
        showHelp = false;
        firstRun = true;
        saveData = null;
        vibrationOn = false;
        soundOn = false;
        resourcesLoaded = false;
        fxList = new Vector();
        fxIndex = 0;
        // 依次为上、下、左、右的 (dx, dy)
        dirX = new byte[]{0, -1, 0, 1, -1, 0, 1, 0};
        int[][] lineColors = {{255, 0, 0}, {124, 124, 124}, {0, 255, 0}, {0, 173, 239}, {0, 0, 255}, {75, 0, 73},
                {236, 0, 140}, {242, 151, 34}};
        levelTriggers = new int[][][]{{new int[0]}, {{27, 1, 5, 2, 0, 22, 1, 8}}, {new int[0]}, {new int[0]},
                {{60, 3, 43, 1, 16, 2, 0, 162, 1, 8}}, {new int[0]}, {new int[0]}, {{116, 0, 165, 1, 1, 13, 2, 8}},
                {new int[0]}, {new int[0]}, {new int[0]}, {{153, 11, 11, 1}, {154, 3, 80, 3, 81, 8}}};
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
        // The eight particle arrays share one index and hold 100 slots each, the same as
        // particleLimit.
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
        setFullScreenMode(true);
        screenGraphics = getGraphics();
        // 16x20 的黑色渐变遮罩，每行透明度从左到右递减
        int[] alphaPixels = new int[320];
        for (int row = 0; row < 20; row++) {
            int alpha = 255;
            for (int col = 0; col < 16; col++) {
                alphaPixels[row * 16 + col] = alpha << 24;
                // Alpha runs 255, 239, ... 15 across the 16 columns (255 - 16*15 = 15), so the
                // last column is still slightly opaque. All 20 rows are identical.
                alpha -= 16;
            }
        }
        fadeImage = Image.createRGBImage(alphaPixels, 16, 20, true);
        hammer = new Hammer(this);
        random.setSeed(System.currentTimeMillis());
        pakReader.open("/res/res0.pak", (byte) 83, getClass());
        // readNext is called in sequence: the logo entry comes first, then the font.
        byte[] logoData = pakReader.readNext();
        logoImage = Image.createImage(logoData, 0, logoData.length);
        byte[] fontData = pakReader.readNext();
        textRenderer.fontImage = Image.createImage(fontData, 0, fontData.length);
        System.gc();
        textRenderer.cachedIndex = -1;
        pakReader.close();
        menuScreen = new Script(this, 0);
        helpScreen = new Script(this, 3);
        levelSelectScreen = new Script(this, 1);
        optionsScreen = new Script(this, 2);
        aboutScreen = new Script(this, 4);
        exitScreen = new Script(this, 5);
        pauseScreen = new Script(this, 6);
        shopScreen = new Script(this, 7);
        cursor = new Script(this, 8);
        storyScreen = new Script(this, 9);
        winScreen = new Script(this, 10);
        loseScreen = new Script(this, 11);
        upgradeScreen = new Script(this, 12);
        unitInfoScreen = new Script(this, 13);
        tipScreen = new Script(this, 14);
        confirmScreen = new Script(this, 15);
        loadingScreen = new Script(this, 16);
        rankScreen = new Script(this, 18);
        soundScreen = new Script(this, 19);
        bonusScreen = new Script(this, 21);
        endingScreen = new Script(this, 22);
        // The logo size can only be read after the image is loaded. The logo is centred on a
        // 240x320 screen; a 100x40 logo gives logoX 70 and logoY 140.
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        logoX = 120 - logoWidth / 2;
        logoY = 160 - logoHeight / 2;
    }

    public final void startGameThread() {
        gameThread = new Thread(this);
        // The stop flag is cleared before starting, so a thread started after stopGameThread still
        // runs its loop.
        isInitialized = false;
        gameThread.start();
    }

    /**
     * This does not wait for the thread. run exits at its next check of isInitialized, which can
     * be after the current frame finishes.
     */
    public final void stopGameThread() {
        isInitialized = true;
        gameThread = null;
        CUR_BOARD_STATUS = 100;
    }

    public final void run() {
        // These statics are set on the game thread before the first state change. Screen, Unit,
        // Script and Command can reach this board from the first update on.
        Screen.screen = this;
        Unit.game = this;
        Script.g2 = this;
        Command.board = this;

        baseTime = System.currentTimeMillis();
        CUR_BOARD_STATUS = 1;
        exitState();

        while (!isInitialized) {
            baseTime = System.currentTimeMillis();
            if (baseTime >= nextTime) {
                if (!playerPaused) {
                    try {
                        if (frameRate == 0L) {
                            frameBaseMillis = baseTime;
                        }
                        else if (frameRate == 9L) {
                            frameRate = -1L;
                        }
                        ++frameRate;
                        // The next frame is scheduled before update and paint, so the period stays
                        // 62 ms (about 16 frames per second) however long they take. A frame that
                        // overruns leaves sleepTime at or below zero, and the next frame starts at
                        // once.
                        nextTime = baseTime + 62L;
                        // 更新和绘制
                        updateCurrentScreen();
                        clearKeyFlags();
                        // The update may have called stopGameThread. Checking the flag again
                        // avoids painting and flushing after a stop was requested.
                        if (!isInitialized) {
                            renderScreen();
                            flushGraphics();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    // While paused, no update runs and nextTime is not advanced. Only the pause
                    // message is painted.
                    drawPauseScreen();
                    flushGraphics();
                }
            }
            // Sleep only for what is left of the 62 ms period. There is no sleep if the frame
            // overran.
            baseTime = System.currentTimeMillis();
            sleepTime = nextTime - baseTime;
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    public final void drawPauseScreen() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawString("\u6e38\u620f\u6682\u505c\uff01", 120, 150, 17);
        screenGraphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\uff01", 120, 170, 17);
    }

    public final void showNotify() {
        clearKeyFlags();
        clearButtonFlags();
    }

    public final void hideNotify() {
        clearKeyFlags();
        clearButtonFlags();
        // 最小化时暂停游戏并静音
        playerPaused = true;
        setMusicVolume(0);
    }

    public final void renderScreen() {
        if (TextRenderer.graphics != null) {
            TextRenderer.graphics.setFont(TextRenderer.font);
        }
        // The clip is reset to the full 240x320 screen each frame before painting.
        screenGraphics.setClip(0, 0, 240, 320);
        TextRenderer.setGraphics(screenGraphics);
        applyShake(screenGraphics);
        int size;
        if ((size = scriptList.size() - 1) >= 0) {
            ((Script) scriptList.elementAt(size)).paint(screenGraphics);
        }
        else {
            drawFrame(screenGraphics);
        }
    }

    public final void updateCurrentScreen() {
        int size;
        if ((size = scriptList.size() - 1) >= 0) {
            ((Script) scriptList.elementAt(size)).update();
            return;
        }
        updateGameState();
    }

    public final void updateGameState() {
        switch (CUR_BOARD_STATUS) {
            case 1: {
                // Loading waits until 3000 ms have passed since loadStartTime or a key is pressed.
                // Once resourcesLoaded is set, this state never loads again.
                if (baseTime - loadStartTime < 3000L && !anyKeyPressed || resourcesLoaded) {
                    break;
                }
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.drawString("\u8d44\u6e90\u8f7d\u5165\u4e2d", 120, 160, 17);

                loadResources();
                resetActionFlags();
                // Images 53..54 and 155..156 stay loaded only long enough to open the cursor in
                // preload mode and to take masks from 155 and 156. The masks must be extracted
                // before releaseImages, and 53 is loaded again afterwards so it stays available.
                cursor.loadImages(53, 54);
                cursor.loadImages(155, 156);
                cursor.preloadOnly = true;
                cursor.open();
                spriteTable[0] = extractColorMask(tileImages[155], false);
                spriteTable[2] = extractColorMask(tileImages[156], false);
                cursor.releaseImages(53, 54);
                cursor.releaseImages(155, 156);
                cursor.loadImages(53, 53);
                cursor.preloadOnly = false;
                menuScreen.open();
                return;
            }
            case 5: {
                updateTurn();
                for (int size = 0; size < activeSprites.size(); ++size) {
                    ((Unit) activeSprites.elementAt(size)).animate();
                }
                break;
            }
            case 9: {
                stepScript();

                Unit unit = null;
                int length;
                for (length = 0; length < playerUnits.size(); length++) {
                    // Each player unit follows the one before it in playerUnits, and the first
                    // gets null. With A, B, C the calls are A.advance(null), B.advance(A),
                    // C.advance(B).
                    final Unit leader = unit;
                    unit = (Unit) playerUnits.elementAt(length);
                    unit.advance(leader);
                }
                final Enumeration elements = activeActors.elements();
                while (elements.hasMoreElements()) {
                    final Unit enemy = (Unit) elements.nextElement();
                    enemy.checkAlarm();
                }
                // size() is read again on every pass, so units appended during the loop are also
                // updated this frame.
                for (int size = 0; size < activeSprites.size(); ++size) {
                    final Unit enemy = (Unit) activeSprites.elementAt(size);
                    enemy.updateAi();
                    enemy.animate();
                }
                // Reaching the end of the script code ends this state. scriptCode must be non-null
                // while the state is 9.
                if (scriptPos == scriptCode.length) {
                    unloadLevelInfo();
                    return;
                }
                break;
            }
            case 101: {
                // Any key moves state 101 to 104.
                if (anyKeyPressed) {
                    CUR_BOARD_STATUS = 104;
                    return;
                }
                break;
            }
            case 102: {
                if (anyKeyPressed) {
                    stopGame();
                }
                break;
            }
            case 104: {
                tryOccupy(2);
                checkEventTrigger();

                // Once combo 5 of keyCombos is complete, holding '*' (key code 42) does three
                // things. Every battle unit that is not a player unit gets stat 0 set to 0 and is
                // marked dead, then processQueue runs.
                if (comboDone[5] != 0 && heldKey == 42) {
                    for (int k = 0; k < battleUnits.size(); k++) {
                        final Unit enemy2 = (Unit) battleUnits.elementAt(k);
                        if (!this.playerUnits.contains(enemy2)) {
                            enemy2.setStat(0, 0);
                            enemy2.dead = true;
                        }
                    }

                    processQueue();
                }

                for (int size2 = 0; size2 < battleUnits.size(); ++size2) {
                    final Unit enemy3 = (Unit) battleUnits.elementAt(size2);
                    enemy3.animate();
                }
                break;
            }
            default:
                break;
        }
    }

    public final void unloadLevelInfo() {
        scriptArgs = null;
        scriptCode = null;

        // The script arrays are dropped before the switch to state 5, so state 9 needs new script
        // code before it can run again.
        CUR_BOARD_STATUS = 5;
    }

    public final void drawFrame(Graphics graphics) {
        // When no redraw is flagged, this frame paints nothing and only enterState runs.
        if (!needsRedraw) {
            enterState();
            return;
        }
        paintByState(graphics);
    }
}
