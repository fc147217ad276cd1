package unnamed;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class Board extends GameCanvas implements Runnable, PlayerListener, Drawable {
    public int mainCounter;
    public boolean needsRedraw;
    public boolean started = false;
    public Random random = new Random(System.currentTimeMillis());
    public final TextRenderer textRenderer = new TextRenderer();
    public Config config = new Config();
    public int[][] tables = new int[15][];
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int barLength;
    public int gameState = 1;
    public Script eventScript;
    public Script imageLoader;
    public Script introScript;
    public Script battleScript;
    public Script menuScript;
    public Script shopScript;
    public Script endingScript;
    public Script dialogScript;
    public TextTable texts = null;
    public long baseTime = 0L;
    public boolean upPressed = false;
    public boolean downPressed = false;
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    public boolean firePressed = false;
    public boolean leftSoftPressed = false;
    public boolean rightSoftPressed = false;
    public boolean starPressed = false;
    public boolean poundPressed = false;
    public boolean skipPressed = false;
    public boolean zeroPressed = false;
    public boolean clearPressed = false;
    public int pressedKey = 0;
    public Image[] images = new Image[237];
    public Image splashImage;
    public Image offscreen = Image.createImage(240, 320);
    public Graphics offscreenGraphics = offscreen.getGraphics();
    public Image backBuffer;
    public byte[] eventEnabled;
    public byte[] eventTriggered;
    public boolean rebuildView;
    public int stageIndex;
    public Vector runningScripts;
    public Vector allyUnits;
    public Vector enemyUnits;
    public Vector screens;
    public CommandMenu commandMenu;
    public int mapWidth;
    public int mapHeight;
    public int cameraX;
    public int cameraY;
    public byte[][] tileMap;
    public byte[][] reachMap;
    public boolean showPrompt;
    public int cursorX;
    public int cursorY;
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
    public final int splashX;
    public final int splashY;
    public long stateStartTime;
    public int cursorImage;
    public boolean targetInvalid;
    public final int[][] stageTriggers;
    public int pendingScript;
    public int turnNumber;
    public Unit hoveredUnit;
    public int messageTimer;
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
    public boolean showLeftSoftKey;
    public boolean showRightSoftKey;
    public byte[] teamIsAi;

    public final void drawScreen(Graphics graphics) {
        // Cycles 0 to 5, so "blinkCounter < 3" is true for half of each six-frame period and
        // "blinkCounter / 3" is 0 or 1.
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
                if (this.activeUnit != null && this.teamIsAi[this.activeUnit.spawnFlag] == 0 && this.commandMenu != null && !this.commandMenu.visible && this.animations.size() <= 0) {
                    // Tiles are 16 pixels. The cursor bobs by one pixel as blinkCounter / 3 flips
                    // between 0 and 1. It is hidden for AI teams, while the command menu is open,
                    // and while animations play.
                    graphics.drawImage(this.images[this.cursorImage], this.cursorX * 16 + 9 - this.cameraX + 8 + this.blinkCounter / 3, this.cursorY * 16 + 9 - this.cameraY + 8 + this.blinkCounter / 3, 0);
                    if (this.targetInvalid) {
                        graphics.drawImage(this.images[159], this.cursorX * 16 + 9 - this.cameraX + 8 + this.blinkCounter / 3, this.cursorY * 16 + 9 - this.cameraY + 8 + this.blinkCounter / 3, 0);
                    }
                }
                updateParticles();
                drawParticles(graphics);
                this.textRenderer.drawString(this.texts.hudTexts[6] + this.turnNumber, 10, 9, 0);
                for (int i = 0; i < this.partyUnits.size(); i++) {
                    Unit unit = (Unit) this.partyUnits.elementAt(i);
                    graphics.drawImage(this.images[Drawable.unitFrames[unit.type][9]], 10, 24 + i * 23, 0);
                    graphics.setColor(0, 0, 0);
                    if (unit == this.activeUnit) {
                        graphics.setColor(0, 170, 0);
                    }
                    if (unit.dead) {
                        graphics.setColor(255, 0, 0);
                    }
                    graphics.drawRect(10, 24 + i * 23, 20, 20);
                    // hp and maxHp are fields reused as scratch for every party row, so they hold
                    // the last unit's values afterwards.
                    this.hp = unit.getStat(0);
                    this.maxHp = unit.getStat(14);
                    // Bar is 21 pixels tall and fills from the bottom, e.g. hp 10 of maxHp 40
                    // gives 10 * 21 / 40 = 5 pixels. A maxHp of zero throws ArithmeticException.
                    this.barLength = this.hp * 21 / this.maxHp;
                    graphics.setColor(0, 50, 0);
                    graphics.fillRect(32, 24 + i * 23, 2, 21);
                    graphics.setColor(0, 255, 0);
                    graphics.fillRect(32, 24 + i * 23 + 21 - this.barLength, 2, this.barLength);
                    // Unit types 0 and 1 get no MP bar.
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
                if (this.iconPanelShown) {
                    // Offset moves in steps of 4 between 0 and 24, so it lands exactly on both
                    // ends: six frames to slide fully in or out.
                    if (this.iconPanelOffset > 0) {
                        this.iconPanelOffset -= 4;
                    }
                } else if (this.iconPanelOffset < 24) {
                    this.iconPanelOffset += 4;
                }
                if (this.selectedIcon >= 0) {
                    // The clip is a one-frame window. Shifting the sheet left by frame * 21 puts
                    // frame n under it, e.g. frame 2 draws the image at 208 - 42 + offset.
                    graphics.setClip(208 + this.iconPanelOffset, 10, 22, 24);
                    graphics.drawImage(this.images[Drawable.iconFrames[this.selectedIcon][0]], 208 - Drawable.iconFrames[this.selectedIcon][1] * 21 + this.iconPanelOffset, 11, 0);
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(208 + this.iconPanelOffset, 10, 21, 21);
                    graphics.setClip(0, 0, 240, 320);
                }
                drawFrameBorder(graphics);
                paintMessage(graphics);
                drawSoftKeys(graphics);
                return;
            case 101:
                // Anchor 20 is TOP | LEFT. The text anchor 17 is TOP | HCENTER, centred on x = 120
                // of the 240-wide screen.
                graphics.drawImage(this.offscreen, 0, 0, 20);
                if (this.showPrompt && this.blinkCounter < 3) {
                    TextRenderer.setGraphics(graphics);
                    // The prompt blinks: drawn only in the first half of each six-frame cycle.
                    this.textRenderer.drawString(this.texts.hudTexts[5], 120, 297, 17);
                    return;
                }
                break;
            case 102:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.offscreen, 0, 0, 20);
                if (this.blinkCounter < 3) {
                    TextRenderer.setGraphics(graphics);
                    this.textRenderer.drawString(this.texts.hudTexts[5], 120, 297, 17);
                }
                break;
            default:
                break;
        }
    }

    public final void reloadState() {
        switch (this.gameState) {
            case 5:
                // stop() has to remove the script from runningScripts, otherwise this loop never
                // ends.
                while (this.runningScripts.size() > 0) {
                    ((Script) this.runningScripts.elementAt(0)).stop();
                }
                resetScreen();
                enterLevel(this.levelId, this.levelEntryPoint);
                this.levelEntered = true;
                break;
            default:
                break;
        }
        // Runs for every state, including after the level was re-entered above.
        initState();
    }

    public final void resetScreen() {
        this.splashImage = null;
        this.levelEntered = false;
        this.needsRedraw = false;
    }

    public final void initState() {
        this.needsRedraw = true;
        switch (this.gameState) {
            case 1:
                this.stateStartTime = this.baseTime;
                break;
            case 5:
            case 8:
            case 9:
                this.imageLoader.reset();
                this.imageLoader.setFlags(this.menuImageFlags);
                this.imageLoader.execute();
                startMusic(1);
                // The back buffer is created once and kept across state changes.
                if (this.backBuffer == null) {
                    this.backBuffer = Image.createImage(240, 320);
                    this.backBuffer.getGraphics();
                    return;
                }
                break;
            case 104:
                this.imageLoader.reset();
                this.imageLoader.setFlags(this.battleImageFlags);
                this.imageLoader.execute();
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

    public final int nextIntBelow(int bound) {
        // For a positive bound the result is 0 to bound - 1, e.g. nextInt() = -7 with bound 5
        // gives |-2| = 2. A bound of zero throws ArithmeticException.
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
        this.pressedKey = 0;
    }

    public final void clearDirectionKeys() {
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
        this.pressedKey = 0;
    }

    public final boolean triggerEvent(int eventIndex) {
        // Each event fires at most once. A zero in options[3] suppresses all events.
        if (this.eventTriggered[eventIndex] == 0 && this.options[3] != 0) {
            this.eventTriggered[eventIndex] = 1;
            this.hoveredUnit = null;
            // A dimmed snapshot of the map goes to the offscreen image before the script runs, to
            // serve as its backdrop.
            renderFrame(this.offscreenGraphics);
            applyColorFilter(this.offscreenGraphics, 6, 6, 6, 60);
            this.needsRedraw = false;
            // eventIndex must be set before execute(), which is given no argument.
            this.eventScript.eventIndex = eventIndex;
            this.eventScript.execute();
            return true;
        }
        return false;
    }

    public final void drawSplash(Graphics graphics) {
        long elapsed = 0L;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.splashImage, this.splashX, this.splashY, 20);
    }

    // Picks the cursor icon for the selected command and whether the tile under the cursor is an invalid target
    public final void updateCursorTarget() {
        this.hoveredUnit = findUnitAt(this.cursorX, this.cursorY);
        this.cursorImage = 157;
        this.targetInvalid = false;
        int command;
        switch (command = this.commandMenu.selectedItem.type) {
            case 0:
                // route holds x,y pairs, so length / 2 is the step count, e.g. 8 ints = 4 steps,
                // checked against stat 2.
                if (this.activeUnit.route.length / 2 > this.activeUnit.getStat(2)) {
                    this.targetInvalid = true;
                }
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
                // Needs an enemy (different spawnFlag) within Manhattan range.
                if (this.hoveredUnit != null && this.hoveredUnit.spawnFlag != this.activeUnit.spawnFlag && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    break;
                }
                this.targetInvalid = true;
                break;
            case 7:
            case 10:
                if (this.hoveredUnit != null && this.hoveredUnit.spawnFlag != this.activeUnit.spawnFlag && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    break;
                }
                this.targetInvalid = true;
                break;
            case 8:
                this.targetInvalid = true;
                // Valid on any unit in range that is on the same team or is of type 13 or 10.
                if (this.hoveredUnit != null && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY) && (this.hoveredUnit.spawnFlag == this.activeUnit.spawnFlag || this.hoveredUnit.type == 13 || this.hoveredUnit.type == 10)) {
                    this.targetInvalid = false;
                }
                break;
            case 11:
            case 18:
                if (this.hoveredUnit != null && !this.hoveredUnit.dead && this.hoveredUnit.spawnFlag != this.activeUnit.spawnFlag && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    break;
                }
                this.targetInvalid = true;
                break;
            case 13:
            case 19:
            case 20:
            case 21:
                if (this.hoveredUnit != null && !this.hoveredUnit.dead && this.hoveredUnit.spawnFlag == this.activeUnit.spawnFlag && !isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    break;
                }
                this.targetInvalid = true;
                break;
            default:
                // Unlike isBlockedTile, this reachMap lookup uses cursor coordinates without the
                // reach offsets.
                if (this.hoveredUnit == null && this.reachMap[this.cursorY][this.cursorX] == 1 || isOutOfRange(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY) || isBlockedTile(this.activeUnit, this.hoveredUnit, this.cursorX, this.cursorY)) {
                    this.targetInvalid = true;
                }
                break;
        }
        // Every command 7 and up shows icon 160, overriding the icon picked above.
        if (command >= 7) {
            this.cursorImage = 160;
        }
        // A hovered unit whose aggressive flag is false is never a valid target, whatever the
        // command.
        if (this.hoveredUnit != null && !this.hoveredUnit.aggressive) {
            this.targetInvalid = true;
        }
    }

    public final boolean isBlockedTile(Unit unit, Unit target, int x, int y) {
        // reachMap is indexed relative to reachOffsetX/Y. A value of 1000 or more marks an empty
        // tile as blocked.
        if (target == null && this.reachMap[y - this.reachOffsetY][x - this.reachOffsetX] >= 1000) {
            return true;
        }
        return false;
    }

    public final boolean isOutOfRange(Unit unit, Unit target, int x, int y) {
        // Manhattan distance against stat 18, e.g. unit at (3,4) and cursor at (5,7) is 2 + 3 = 5.
        if (Math.abs(x - unit.tileCol) + Math.abs(y - unit.tileRow) > unit.getStat(18)) {
            return true;
        }
        return false;
    }

    public final boolean cannotMoveTo(Unit unit, Unit target, int x, int y) {
        // A cost of 1000 or more means unreachable. The route may use up to stat 2 steps exactly.
        if (unit.cost < 1000 && unit.route.length / 2 <= unit.getStat(2)) {
            return false;
        }
        return true;
    }

    public final boolean cannotAttack(Unit unit, Unit target, int x, int y) {
        // Attacking needs an enemy, a cost below 2000, and strictly fewer route steps than stat 2.
        if (target != null && unit.spawnFlag != target.spawnFlag && unit.cost < 2000 && unit.route.length / 2 < unit.getStat(2)) {
            return false;
        }
        return true;
    }

    public final void paintMessage(Graphics graphics) {
        if (this.gameState == 104) {
            // Priority: open command menu, then a timed message, then the hovered unit's info
            // panel.
            if (this.commandMenu != null && this.commandMenu.visible && this.animations.size() <= 0) {
                this.commandMenu.draw(graphics);
                return;
            }
            if (this.messageTimer > 0) {
                graphics.setClip(0, 0, 240, 320);
                this.messageTimer--;
                this.textRenderer.drawString(this.texts.messages[this.messageIndex], 120, 182, 17);
                return;
            }
            if (this.hoveredUnit != null) {
                graphics.drawImage(this.images[Drawable.unitFrames[this.hoveredUnit.type][9]], 58, 260, 0);
                TextRenderer.setGraphics(graphics);
                graphics.setColor(47, 222, 0);
                this.hp = this.hoveredUnit.getStat(0);
                this.maxHp = this.hoveredUnit.getStat(14);
                this.mp = this.hoveredUnit.getStat(1);
                this.maxMp = this.hoveredUnit.getStat(15);
                int offsetX = 0;
                int offsetY = 0;
                if (this.hoveredUnit.hasStatusEffect()) {
                    // Bars are 40 pixels wide, e.g. hp 30 of maxHp 60 gives 20. The MP bar appears
                    // only with a status effect, and the HP bar then moves up 5 pixels to make
                    // room.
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
                    int[] entry;
                    int icon;
                    // entry[4] is an icon frame, and negative means none. Icons stack upward 21
                    // pixels apart starting at y = 135.
                    if ((icon = (entry = (int[]) entries.nextElement())[4]) >= 0) {
                        graphics.setClip(210, 135 - row * 21, 21, 24);
                        graphics.drawImage(this.images[Drawable.iconFrames[icon][0]], 210 - Drawable.iconFrames[icon][1] * 21, 135 - row * 21, 0);
                        row++;
                    }
                }
            }
        } else if (this.messageTimer > 0) {
            graphics.setClip(0, 0, 240, 320);
            this.messageTimer--;
            this.textRenderer.drawString(this.texts.messages[this.messageIndex], 120, 182, 17);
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
        // The 12x10 clip shows one 12-pixel slice of images[6]. Drawing at -13 under a clip at 11
        // shows sheet columns 24 to 35. State 9 draws no soft key.
        if (this.gameState != 104) {
            if (this.gameState != 9) {
                graphics.setClip(11, 299, 12, 10);
                graphics.drawImage(this.images[6], -13, 299, 0);
                return;
            }
        } else if (this.showLeftSoftKey || this.showRightSoftKey) {
            int state = 0;
            graphics.setClip(11, 299, 12, 10);
            if (this.activeUnit != null && this.teamIsAi[this.activeUnit.spawnFlag] != 0 || this.commandMenu != null && this.commandMenu.visible && this.commandMenu.parent == this.commandMenu || this.animations.size() > 0) {
                graphics.drawImage(this.images[6], -13, 299, 0);
            } else {
                // Drawing at -1 shows sheet columns 12 to 23, the alternate left soft key look
                // used when the player can act.
                graphics.drawImage(this.images[6], -1, 299, 0);
            }
            if (this.activeUnit != null && this.teamIsAi[this.activeUnit.spawnFlag] == 0) {
                graphics.setClip(217, 299, 12, 10);
                // Clip at 217 with the image at 181 shows sheet columns 36 to 47. This is the
                // right soft key, shown only on a human team's turn.
                graphics.drawImage(this.images[6], 181, 299, 0);
            }
        }
    }

    public final void updateTurn() {
        if (this.skipPressed) {
            handleSkip();
            return;
        }
        // -1 means no script queued. It is cleared after loading so it runs once.
        if (this.pendingScript != -1) {
            loadScript(this.pendingScript);
            this.pendingScript = -1;
        }
        Object target = null;
        Unit previous = null;
        // Each party unit is advanced with the unit before it. The first gets null.
        for (int i = 0; i < this.partyUnits.size(); i++) {
            Unit unit;
            (unit = (Unit) this.partyUnits.elementAt(i)).advance(previous);
            previous = unit;
        }
        for (int i = 0; i < this.enemyUnits.size(); i++) {
            Unit unit;
            (unit = (Unit) this.enemyUnits.elementAt(i)).actAsEnemy();
        }
        for (int i = 0; i < this.allyUnits.size(); i++) {
            Unit unit;
            (unit = (Unit) this.allyUnits.elementAt(i)).actAsAlly();
        }
        // A pending view rebuild skips interaction checks for this tick.
        if (this.rebuildView) {
            buildView();
            return;
        }
        checkInteractions();
    }

    // Shows the battle title screen and marks the images the battle needs
    public final void startBattle() {
        this.gameState = 101;
        // Pre-marks the stage picture, images 218 to 221 and the frame images 2 to 10, loaded with
        // a short delay of 20. The delay is then put back to 100.
        this.imageLoader.setRange(Drawable.unitFrames[this.stageIndex][10], Drawable.unitFrames[this.stageIndex][10]);
        this.imageLoader.setRange(218, 221);
        this.imageLoader.setRange(2, 10);
        this.imageLoader.setDelay(20);
        this.imageLoader.execute();
        this.imageLoader.setDelay(100);
        // The title is drawn and flushed while gameState is 101.
        renderFrame(this.offscreenGraphics);
        applyColorFilter(this.offscreenGraphics, 6, 6, 6, 60);
        this.offscreenGraphics.setClip(9, 9, 222, 302);
        TextRenderer.setGraphics(this.offscreenGraphics);
        this.textRenderer.drawString("开始战斗！", 120, 29, 17);
        this.textRenderer.drawString(this.texts.stageTexts[this.stageIndex * 2], 120, 99, 17);
        this.textRenderer.drawString(this.texts.stageTexts[this.stageIndex * 2 + 1], 120, 129, 17);
        renderScreen();
        flushGraphics();
        // Switching to 5 before the flag building below means the title frame is not redrawn
        // meanwhile.
        this.gameState = 5;
        this.needsRedraw = false;
        this.showPrompt = true;
        // Flags are cleared first so images from a previous battle are not kept. The array must
        // hold at least 237 entries, since index 236 is set.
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
        Enumeration units = this.allUnits.elements();
        while (units.hasMoreElements()) {
            Unit unit = (Unit) units.nextElement();
            this.battleImageFlags[Drawable.unitFrames[unit.type][0]] = 1;
            this.battleImageFlags[Drawable.unitFrames[unit.type][1]] = 1;
            this.battleImageFlags[Drawable.unitFrames[unit.type][2]] = 1;
            this.battleImageFlags[Drawable.unitFrames[unit.type][3]] = 1;
            this.battleImageFlags[Drawable.unitFrames[unit.type][4]] = 1;
            this.battleImageFlags[Drawable.unitFrames[unit.type][5]] = 1;
            this.battleImageFlags[Drawable.unitFrames[unit.type][6]] = 1;
            this.battleImageFlags[Drawable.unitFrames[unit.type][7]] = 1;
            this.battleImageFlags[Drawable.unitFrames[unit.type][8]] = 1;
            this.battleImageFlags[Drawable.unitFrames[unit.type][9]] = 1;
        }
        Enumeration allies = this.allyUnits.elements();
        while (allies.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) allies.nextElement()).dead) {
                this.battleImageFlags[Drawable.unitFrames[unit.type][8]] = 1;
            }
        }
        // Only tiles within 7 of the min/max bounds are marked, clamped to the map, e.g. minCol 3
        // starts at column 0.
        if (this.levelId >= 0) {
            int firstCol = Math.max(0, this.minCol - 7);
            int firstRow = Math.max(0, this.minRow - 7);
            int lastCol = Math.min(this.mapWidth, this.maxCol + 7);
            int lastRow = Math.min(this.mapHeight, this.maxRow + 7);
            for (int row = firstRow; row < lastRow; row++) {
                for (int col = firstCol; col < lastCol; col++) {
                    byte tile;
                    // Negative tiles encode a tile as -tile - 1, e.g. -1 is tile 0 and -5 is tile
                    // 4.
                    if ((tile = this.tileMap[row][col]) < 0) {
                        tile = (byte) (-tile - 1);
                    }
                    this.battleImageFlags[tile] = 1;
                }
            }
            // Tiles 41 and 42 also need images 52 and 53.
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
        } else {
            // A negative levelId marks images 55 to 70 instead of scanning a tile map.
            for (int i = 55; i <= 70; i++) {
                this.battleImageFlags[i] = 1;
            }
        }
        this.battleImageFlags[236] = 1;
        this.battleImageFlags[54] = 1;
        // gameState is set to 104 only so initState loads battleImageFlags. It is then put back to
        // 101 so the title stays on screen.
        this.gameState = 104;
        initState();
        this.gameState = 101;
    }

    public final void removeDeadEffects() {
        for (int i = 0; i < this.screens.size(); i++) {
            Screen screen;
            // After removing, i steps back so the element shifted into slot i is not skipped.
            if ((screen = (Screen) this.screens.elementAt(i)).done) {
                this.screens.removeElementAt(i);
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
        int i = 0;
        int triggerRow;
        if (this.levelId < 0) {
            // Negative levels use rows from 13 up, e.g. levelId -1 is row 13 and -2 is row 14.
            triggerRow = -this.levelId - 1 + 13;
        } else {
            triggerRow = this.levelId;
        }
        // Queue the script of the first trigger whose enemy kind has no survivors
        for (; i < this.stageTriggers[triggerRow].length; i += 2) {
            boolean allDefeated = true;
            int kind = this.stageTriggers[triggerRow][i];
            Enumeration enemies = this.enemyUnits.elements();
            while (enemies.hasMoreElements()) {
                Unit unit;
                if ((unit = (Unit) enemies.nextElement()).facing == kind && !unit.dead) {
                    allDefeated = false;
                    break;
                }
            }
            int script;
            // Rows are (kind, script) pairs, where kind is compared to the enemies' facing field.
            // 10000 means no script, and the script must be enabled. The first matching pair wins.
            if (allDefeated && (script = this.stageTriggers[triggerRow][i + 1]) != 10000 && this.eventEnabled[script] == 1) {
                this.pendingScript = script;
                break;
            }
        }
        // A dead aggressive unit's maxHealth value is read as a script index. A later match here
        // overrides any trigger chosen above, so the last such unit wins.
        for (int j = 0; j < this.allUnits.size(); j++) {
            Unit unit;
            int script = (unit = (Unit) this.allUnits.elementAt(j)).maxHealth;
            if (unit.dead && unit.aggressive && script != 10000 && script != 10000 && this.eventEnabled[script] == 1) {
                this.pendingScript = script;
            }
        }
        // Party units lose their aggressive flag before the next turn starts.
        for (int j = 0; j < this.partyUnits.size(); j++) {
            Unit unit;
            (unit = (Unit) this.partyUnits.elementAt(j)).aggressive = false;
        }
        startTurn();
    }
}
