package unnamed;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class Board extends    GameCanvas
                         implements Runnable, PlayerListener, Drawable {
	public int frameCounter;
	public boolean needsRedraw;
	public boolean paused = false;
	private boolean isInitialized = false;
	public int[][] effectFrames = new int[15][];
	public int cameraX2;
	public int gameState = 1;
	public Script menuScreen, dialogBox;
	public Script battleMenu;
	public Script cursor;
	public Script attacker;
	public Script bossScreen, cursorPanel, background, exitScreen;
	public TextTable helper = null;
	public boolean leftPressed = false;
	public boolean upPressed = false;
	public boolean downPressed = false;
	public boolean rightPressed = false;
	public boolean firePressed = false;
	public boolean backPressed = false;

	public Image[] tileImages = new Image[237];
	public Graphics backGraphics = backBuffer.getGraphics();

	public byte[] actorStates;
	public byte[] extraBytes;
	public boolean enemyTurn;
	public Vector activeSprites, activeActors, bullets, effects;
	public CommandMenu currentLevel2;
	public Unit player;
	public int mapWidth, mapHeight, cameraX3, cameraY3;
	public boolean cutsceneActive;
	public int cursorX, cursorY;
	public Vector altSprites;
	public Unit activeUnit;
	public int hitCount, shakeOffset, viewMaxX, score;
	public int tileRows, respawnDelay, ammo, bombs, clipRight, clipBottom;
	public int[][] distanceGrid;
	public byte[][] openFlags;
	public int originX, lastLevelId;
	public int moveCount;
	public boolean canMoveHere;
	public int animTimer;
	public boolean isShowingRange;
	public Unit lastTarget;
	public int hintIndex;
	public byte messageIndex;
	public int hoveredSkill;
	public boolean actionPending;
	public int difficulty;
	public Vector playerUnits;
	public int accumulatedScore;
	public int checkpointId;
	public int eventCounter;
	public Vector pendingEvents;
	public int[] candidateIndices;
	public boolean busy;
	public boolean isGameOver;
	public Vector decorSprites;
	public Unit hoverSprite;

	public final void startTurn() {
		this.ammo = 0;
		this.bombs = 0;
		this.clipRight = this.mapWidth;
		this.clipBottom = this.mapHeight;
		this.candidateIndices = null;
		this.cutsceneActive = false;
		this.enemyTurn = false;
		this.lastTarget = null;
		this.activeUnit = null;
		setPendingAction((byte) 7);
		this.gameState = 5;
		this.distanceGrid = (int[][]) null;
		this.openFlags = (byte[][]) null;
		removeDeadEffects();
		this.pendingEvents.removeAllElements();

		int gold = 0;
		int expGain = 0;
		int[] droppedItems = new int[41];

		// one below the highest index with a non-zero entry
		int maxFoundItem = 0;
		// Index 0 is never inspected. If no later entry is non-zero, the decrement below leaves
		// maxFoundItem at -1.
		for (int i = 1; i < this.extraBytes.length; i++) {
			if (this.extraBytes[i] != 0) {
				maxFoundItem = i;
			}
		}
		maxFoundItem--;

		// Negative checkpoint ids are mapped as -id-1 before scaling, so -1 becomes 0 and -12
		// becomes 11.
		int expFactor = scaledCost(this.checkpointId >= 0 ? this.checkpointId : -this.checkpointId - 1);

		int expBonus = 0;
		for (int i = 0; i < this.playerUnits.size(); i++) {
			Unit p = (Unit) this.playerUnits.elementAt(i);

			p.baseStats.entries.removeAllElements();
			p.refreshStats();
			expBonus += p.stats.values[13];
		}
		for (int i = 0; i < this.altSprites.size(); i++) {
			Unit b = (Unit) this.altSprites.elementAt(i);

			if (!b.dead) {
				b.clearOccupancy();
				b.snapToTile();
				b.centerOnTile();
				b.updateTile();
			} else {
				// Dead units that were never aggressive come back, except type 1 at checkpoint
				// -12.
				if ((b.aggressive == false) && ((this.checkpointId != -12) || (b.type != 1))) {
					b.dead = false;
					b.fogged = false;
				}
				b.clearOccupancy();
				// Only aggressive units outside playerUnits pay rewards. Player units are flagged
				// aggressive in buildView, so the membership check is what keeps them out.
				if ((!this.playerUnits.contains(b)) && (b.aggressive == true)) {
					int[] r = loadRewards(b.type);
					gold += r[0] * expFactor / 100;
					// Experience is r[1] plus a random spread sized r[2]-r[1]+1, scaled by
					// expFactor/100. For example, r[0]=40 with expFactor=150 adds 60 gold.
					expGain += (r[1] + randomInt(r[2] - r[1] + 1)) * expFactor / 100;
					int rLen = r.length;
					for (int j = 3; j < rLen; j++) {
						int index = j - 3;
						// A negative chance entry always drops the item. Otherwise the roll is out
						// of 10000, scaled by expFactor and the party's summed values[13]. For
						// example, r[j]=200, expFactor=100 and expBonus=50 give 200*100*150/10000
						// = 300, a 3% chance.
						if ((r[j] < 0) || ((Drawable.ITEM_TIERS[index] <= maxFoundItem) && (randomInt(10000) < r[j] * expFactor * (100 + expBonus) / 10000))) {
							addItemByType(index);
							droppedItems[index] += 1;
						}
					}
				}
			}
		}
		clearRewardCache();

		// One flag per player unit, in playerUnits order. The enumeration below walks the same
		// order, so flag i belongs to unit i.
		boolean[] expLevelFlags = new boolean[this.playerUnits.size()];
		int expLevelFlagIndex = 0;

		for (Enumeration e = this.playerUnits.elements(); e.hasMoreElements();) {
			Unit p = (Unit) e.nextElement();
			p.baseStats.entries.removeAllElements();

			int origExperience = p.experience;
			// Every unit receives the full gold amount, which is why the summary below multiplies
			// gold by the party size.
			p.addExperience(gold);
			if (p.experience != origExperience) {
				expLevelFlags[expLevelFlagIndex] = true;
			} else {
				expLevelFlags[expLevelFlagIndex] = false;
			}
			expLevelFlagIndex++;

			if ((this.checkpointId != -12) || (p.type != 1)) {
				p.reset();
			}
			// All survivors are stacked on the player's tile.
			placeAt(p, this.player.tileCol, this.player.tileRow);
			p.initHistory();
		}
		this.accumulatedScore += expGain;
		this.needsRedraw = false;
		this.background.a(expGain, gold * this.playerUnits.size(), droppedItems, expLevelFlags);
		this.background.b();
	}

	public final void stopGame() {
		finishScene();
		this.menuScreen.b();
		this.gameState = -1;
	}

	public final void buildView() {
		this.hintIndex = 0;
		this.animTimer = 0;
		this.difficulty = 24;
		this.activeUnit = null;
		this.currentLevel2 = null;
		this.lastTarget = null;
		this.bullets.removeAllElements();
		this.altSprites.removeAllElements();

		fillTerrain(1);
		// hitCount, shakeOffset, viewMaxX and score hold the left, top, right and bottom tile
		// bounds, with 16-pixel tiles. For example, cameraX3=64 gives columns 4 to 18.
		this.hitCount = (this.cameraX3 / 16);
		this.shakeOffset = (this.cameraY3 / 16);
		this.viewMaxX = (this.hitCount + 13 + 1);
		this.score = (this.shakeOffset + 18 + 1);

		for (int i = 0; i < this.playerUnits.size(); i++) {
			Unit p = (Unit) this.playerUnits.elementAt(i);

			// Each player unit is kept inside the bounds with a 2-tile margin.
			this.hitCount = Math.min(p.pixelX / 16 - p.tileWidth / 2 - 2, this.hitCount);
			this.shakeOffset = Math.min(p.pixelY / 16 - p.tileHeight / 2 - 2, this.shakeOffset);

			this.viewMaxX = Math.max(p.pixelX / 16 + p.tileWidth / 2 + 2, this.viewMaxX);
			this.score = Math.max(p.pixelY / 16 + p.tileHeight / 2 + 2, this.score);
		}

		// grow the view around alerted actors until no further sprite is pulled in
		boolean change = true;
		// This ends because each pass either alerts a new sprite or changes nothing. Already
		// alerted sprites are skipped, and nothing here clears the flag.
		while (change) {
			change = false;

			for (int i = 0; i < this.activeActors.size(); i++) {
				Unit b = (Unit) this.activeActors.elementAt(i);
				if ((!b.alerted) || (b.dead)) { } else {
					if (this.actorStates[b.ownerIndex] == 0)
					{
						this.hitCount = Math.min(b.tileCol - 2, this.hitCount);
						this.shakeOffset = Math.min(b.tileRow - 2, this.shakeOffset);

						this.viewMaxX = Math.max(b.tileCol + b.tileWidth + 2, this.viewMaxX);
						this.score = Math.max(b.tileRow + b.tileHeight + 2, this.score);
					}
				}
			}
			for (int i = 0; i < this.activeSprites.size(); i++) {
				Unit b = (Unit) this.activeSprites.elementAt(i);
				if ((b.dead) || (b.alerted) || (b.tileCol + b.tileWidth < this.hitCount) || (b.tileCol > this.viewMaxX) || (b.tileRow + b.tileHeight < this.shakeOffset) || (b.tileRow > this.score)) { } else {
					if (this.actorStates[b.ownerIndex] == 0)
					{
						b.alerted = true;
						change = true;
					}
				}
			}
		}

		// Row and column 0 are kept out. When the left edge is clamped, at least 12 columns stay
		// visible; for example, hitCount 1 gives viewMaxX of at least 12.
		if (this.hitCount < 1) { this.hitCount = 1;

			this.viewMaxX = Math.max(this.hitCount + 11, this.viewMaxX);
		}
		if (this.shakeOffset < 1) { this.shakeOffset = 1;

			this.score = Math.max(this.shakeOffset + 13, this.score);
		}

		// Pulling in the right edge shifts the left edge so the 12-column minimum still holds. For
		// example, mapWidth 40 gives viewMaxX 39 and hitCount at most 28.
		if (this.viewMaxX >= this.mapWidth) { this.viewMaxX = (this.mapWidth - 1);

			this.hitCount = Math.min(this.viewMaxX - 11, this.hitCount);
		}
		if (this.score >= this.mapHeight) { this.score = (this.mapHeight - 1);

			this.shakeOffset = Math.min(this.score - 13, this.shakeOffset);
		}

		// The bounds are inclusive, so 1 to 12 gives a width of 12.
		this.tileRows = (this.viewMaxX - this.hitCount + 1);
		this.respawnDelay = (this.score - this.shakeOffset + 1);
		this.ammo = this.hitCount;
		this.bombs = this.shakeOffset;
		this.clipRight = (this.viewMaxX + 1);
		this.clipBottom = (this.score + 1);
		this.cursorX = (this.player.pixelX / 16);
		this.cursorY = (this.player.pixelY / 16);

		initGrid(this.hitCount, this.shakeOffset, this.tileRows, this.respawnDelay);

		for (int i = 0; i < this.playerUnits.size(); i++) {
			Unit p = (Unit) this.playerUnits.elementAt(i);
			p.aggressive = true;
			this.altSprites.addElement(p);
		}
		for (int i = 0; i < this.activeActors.size(); i++) {
			Unit b = (Unit) this.activeActors.elementAt(i);
			if ((!b.alerted) || (b.dead)) { } else
				this.altSprites.addElement(b);
		}

		startStage();
		buildSpriteTables();

		// All occupancy is cleared before any unit marks its own in the next loop. Doing both in
		// one pass would let a later clear erase an earlier mark.
		for (int i = 0; i < this.altSprites.size(); i++) {
			Unit b = (Unit) this.altSprites.elementAt(i);
			b.clearOccupancy();
			b.snapToTile();
		}

		for (int i = 0; i < this.altSprites.size(); i++) {
			Unit b = (Unit) this.altSprites.elementAt(i);

			b.spawnFlag = false;

			recenter(b);
			b.reset();
			b.markOccupancy();
			b.updateTile();

			b.stats.values[0] = b.stats.values[14];
			b.stats.values[1] = b.stats.values[15];
			// Multiplying before dividing keeps precision. For example, 5*4*3/6 = 10.
			b.baseStats.update(21, b.stats.values[21] * 4 * b.stats.values[2] / b.stats.values[16], 1, 17);
			b.baseStats.update(22, b.stats.values[22] * 4 * b.stats.values[2] / b.stats.values[16], 1, -1);
		}
		resetBattle();
	}

	public final int[] createTintedPixels(Image source, long tintColor) {
		int w = source.getWidth(), h = source.getHeight();
		Image tinted = Image.createImage(w, h);
		Graphics g = tinted.getGraphics();
		// 255 is pure blue in RGB, not white. Empty source pixels become that blue and are keyed
		// out by the corner test below.
		g.setColor(255);
		g.fillRect(0, 0, w, h);
		g.drawImage(source, 0, 0, 0);

		int[] rgb = new int[w * h];
		tinted.getRGB(rgb, 0, w, 0, 0, w, h);
		// the bottom-right pixel is taken as the background colour and made transparent
		int bgPixel = rgb[(w * h - 1)];
		for (int pixel = 0; pixel < rgb.length; pixel++)
		{
			long p = rgb[pixel];

			if (p == bgPixel) {
				rgb[pixel] = 0;
			} else {
				// This sets alpha to the low byte of tintColor and keeps RGB. For example, 127
				// gives alpha 0x7F, about half opacity. The mask also clears the sign-extended
				// upper bits of the long.
				rgb[pixel] = ((int)((p | 0xFF000000L) & (tintColor << 24 | 0xFFFFFFL)));
			}
		}
		return rgb;
	}

	public final void buildSpriteTables() {
		int xOffset = 0;
		int diam;
		int yOffset = 0;
		int tileW = 0;
		int tileH = 0;

		// orange glow fading out from the centre
		int baseRed = 235;
		int baseGreen = 115;
		int baseBlue = 35;
		int baseColor = (baseRed << 16) + (baseGreen << 8) + baseBlue;
		int[] data = new int[Drawable.EFFECT_SIZES[0] * Drawable.EFFECT_SIZES[0]];
		diam = Drawable.EFFECT_SIZES[0];
		int radius = diam / 2;
		for (int y = 0; y < diam; y++) {
			for (int x = 0; x < diam; x++) {
				int color = 0;

				int dist = integerSqrt((x - radius) * (x - radius) + (y - radius) * (y - radius));
				if (dist < radius) {
					// Alpha falls linearly from 255 at the centre to 0 at the radius. For example,
					// radius 8 and dist 4 give 255-127=128.
					color = 255 - dist * 255 / radius;
					// Alpha sits in the top byte. For alpha of 128 or more, the shift goes
					// negative, but adding it still sets the right bits because baseColor stays
					// below 2^24.
					data[(y * diam + x)] = (baseColor + (color << 24));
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
		data = new int[Drawable.EFFECT_SIZES[4] * Drawable.EFFECT_SIZES[4]];
		diam = Drawable.EFFECT_SIZES[4];
		radius = diam / 2;
		for (int y = 0; y < diam; y++) {
			for (int x = 0; x < diam; x++) {
				int color = 0;

				int dist = integerSqrt((x - radius) * (x - radius) + (y - radius) * (y - radius));
				if (dist < radius) {
					color = 255 - dist * 255 / radius;
					data[(y * diam + x)] = (baseColor + (color << 24));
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
		diam = Drawable.EFFECT_SIZES[1];
		radius = diam / 2;
		// Alphas 153, 150 and 147 fill effectFrames slots 1 to 3.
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
		diam = Drawable.EFFECT_SIZES[5];
		// Alphas 153, 150 and 147 fill effectFrames slots 5 to 7.
		i = 0; alpha = 153; for (; i < 3; i++, alpha -= 3) {
			data = new int[diam * diam];
			for (int y = 0; y < diam; y++) {
				for (int x = 0; x < diam; x++) {
					// The bars always cover columns and rows 4 to 11, an 8-pixel band whatever
					// diam is.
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
		this.hintIndex = 20;
		this.messageIndex = messageIndex;
	}

	public final void refreshCamera() {
		// pathTo runs only while the range is shown, when activeUnit is set.
		if (this.isShowingRange)
			this.activeUnit.pathTo(this.cursorX, this.cursorY);
		updateCursorState();
	}

	public final Unit findUnitAt(int col, int row) {
		for (int i = 0; i < this.altSprites.size(); i++) {
			Unit p = (Unit) this.altSprites.elementAt(i);
			int startY = 0;
			int startX = 0;

			// Fogged units are ignored. On overlap, the earliest unit in altSprites wins.
			if ((col >= p.tileCol) && (col < p.tileCol + p.tileWidth) && (row >= p.tileRow) && (row < p.tileRow + p.tileHeight) && (!p.fogged))
			{
				return p;
			}
		}
		return null;
	}

	public final void addEvent(Screen e) {
		if (!e.finished)
			this.effects.addElement(e);
	}

	public final boolean isGameKeyDown(int key) {
		switch (key) {
		case 0:
			return tryOccupy(3);
		case 1:
			return tryOccupy(4);
		case 2:
			return tryOccupy(5);
		}
		return false;
	}

	public final void handleInput() {
		if (this.backPressed) {
			// The root menu is its own parent. Backing out of it renders the game-over frame
			// instead.
			if (this.currentLevel2.parentMenu != this.currentLevel2) {
				this.currentLevel2.active = false;
				this.currentLevel2 = this.currentLevel2.parentMenu;
				this.currentLevel2.active = true;
			}
			else {
				renderFrame();
			}
			return;
		}
		if (this.rightPressed)
			this.currentLevel2.moveRight();
		if (this.leftPressed) {
			this.currentLevel2.moveLeft();
			return;
		}
		if ((this.firePressed) && (this.currentLevel2.item.enabled))
		{
			// true means tryOccupy handled the key, so the menu stays active and no action is
			// taken.
			if (isGameKeyDown(this.currentLevel2.item.itemType))
			{
				return;
			}
			this.currentLevel2.active = false;
			switch (this.currentLevel2.item.itemType) {
			case 0:
			case 1:
				showMoveRange();
				setMenuSelection(this.currentLevel2.item.param);
				break;
			case 2:
				setPendingAction((byte) 4);
				addEvent(new Placement(this.activeUnit, this.currentLevel2.item.actionKind, this.cursorX, this.cursorY));
				addEvent(new Placement(this.activeUnit, 19, 200, 0));
				setMenuSelection(this.currentLevel2.item.param);
				break;
			case 5:
				this.currentLevel2 = this.currentLevel2.item.subMenu;
				this.currentLevel2.active = true;
				// A submenu whose gameState is 1 triggers tryOccupy(6) when opened.
				if (this.currentLevel2.gameState == 1) {
					tryOccupy(6);
				}
				break;
			default:
				clearRange();
				setMenuSelection(this.currentLevel2.item.param);
			}
		}
	}

	public final void handleMovement() {
		int itemType = this.currentLevel2.item.itemType;

		if (this.backPressed) {
			// Back removes the most recently chosen target cell first. Only with none left does it
			// return to the menu.
			if (this.decorSprites.size() > 0) {
				this.decorSprites.removeElementAt(this.decorSprites.size() - 1);
			}
			else {
				this.currentLevel2.active = true;
				this.isShowingRange = false;
				this.actionPending = false;
			}
			return;
		}
		if (this.rightPressed) {
			// The cursor stays within the view, columns hitCount to viewMaxX and rows shakeOffset
			// to score.
			if (this.cursorX < this.hitCount + this.tileRows - 1) {
				this.cursorX += 1;
				refreshCamera();
			}
			return;
		}
		if (this.leftPressed) {
			if (this.cursorX > this.hitCount) {
				this.cursorX -= 1;
				refreshCamera();
			}
			return;
		}
		if (this.downPressed) {
			if (this.cursorY < this.shakeOffset + this.respawnDelay - 1) {
				this.cursorY += 1;
				refreshCamera();
			}
			return;
		}
		if (this.upPressed) {
			if (this.cursorY > this.shakeOffset) {
				this.cursorY -= 1;
				refreshCamera();
			}
			return;
		}
		if ((this.firePressed) && (!this.canMoveHere))
		{
			// Unless moveCount already equals lastLevelId, the first fire only syncs them and
			// returns. The next fire carries out the action.
			if (this.moveCount != this.lastLevelId) {
				this.moveCount = this.lastLevelId;
				return;
			}

			this.isShowingRange = false;
			this.actionPending = false;

			switch (itemType) {
			case 0:
				addEvent(new Placement(this.activeUnit, 0, this.cursorX, this.cursorY));
				if (this.lastTarget != null) {
					// Values 1 to 3 give one shot and 4 to 6 give two. A value of 0 also gives
					// one, since -1/3 truncates to 0.
					int shots = (this.activeUnit.stats.values[40] - 1) / 3 + 1;
					for (int i = 0; i < shots; i++) {
						addEvent(new Placement(this.activeUnit, this.currentLevel2.item.actionKind, this.cursorX, this.cursorY));
					}
					addEvent(new Placement(this.activeUnit, 19, 500, 0));
				} else if (this.activeUnit.getStat(2) <= this.activeUnit.route.length / 2)
				{
					addEvent(new Placement(this.activeUnit, 19, 0, 0));
					return;
				}
				break;
			case 1:
				addEvent(new Placement(this.activeUnit, this.currentLevel2.item.actionKind, this.cursorX, this.cursorY));
				if (this.activeUnit.getStat(2) <= this.activeUnit.route.length / 2)
				{
					addEvent(new Placement(this.activeUnit, 19, 0, 0));
					return;
				}
				break;
			case 4:
				int itemMax = (this.activeUnit.stats.values[43] - 1) / 3 + 1;

				// collect target cells until enough are chosen, then fire at all of them
				if (this.decorSprites.size() >= itemMax - 1) {
					for (int i = 0; i < this.decorSprites.size(); i++) {
						int[] cell = (int[]) this.decorSprites.elementAt(i);
						addEvent(new Placement(this.activeUnit, this.currentLevel2.item.actionKind, cell[0], cell[1]));
					}
					this.decorSprites.removeAllElements();

					addEvent(new Placement(this.activeUnit, this.currentLevel2.item.actionKind, this.cursorX, this.cursorY));
					addEvent(new Placement(this.activeUnit, 19, 500, 0));
					this.hoverSprite = null;
				}
				else
				{
					this.actionPending = true;

					int[] coords; (coords = new int[2])[0] = this.cursorX;
					coords[1] = this.cursorY;
					this.decorSprites.addElement(coords);
				} break;
			default:
				addEvent(new Placement(this.activeUnit, this.currentLevel2.item.actionKind, this.cursorX, this.cursorY));
				addEvent(new Placement(this.activeUnit, 19, 500, 0));
				this.hoverSprite = null;
			}
		}
	}

	public final void showCommandMenu() {
		this.currentLevel2 = buildCommandMenu();
		this.currentLevel2.active = true;
		this.actionPending = false;
		this.isShowingRange = false;

		boolean canAct = this.activeUnit.getStat(2) > 0;

		// This overrides the per-item flags, so with stat 2 at 0 every root entry, including the
		// submenu entry, is disabled.
		for (Enumeration e = this.currentLevel2.entries.elements(); e.hasMoreElements();) {
			CommandMenuEntry menuItem = (CommandMenuEntry) e.nextElement();
			menuItem.enabled = canAct;
		}
	}

	public final void setMenuSelection(int skill) {
		this.hoveredSkill = skill;
		this.actionPending = true;
		this.difficulty = 24;
	}

	public final CommandMenu buildCommandMenu() {
		this.bullets.removeAllElements();

		CommandMenu menu = new CommandMenu(this, 0);
		this.bullets.addElement(menu);

		menu.setBounds(33, 180, 120, 160);

		int ammoLeft = this.activeUnit.getStat(2);

		if ((this.activeUnit.getStat(40) != 0) || (this.activeUnit.getStat(41) != 0) || (this.activeUnit.getStat(42) != 0)) {
			menu.addItem(162, 0, this.helper.list1[0], 0, 1, 1, null, ammoLeft > 0);
		}

		if ((this.activeUnit.getStat(45) != 0) || (this.activeUnit.getStat(44) != 0) || (this.activeUnit.getStat(43) != 0)) {
			menu.addItem(162, 5, this.helper.list1[5], 4, 18, 18, null, ammoLeft > 0);
		}

		if ((this.activeUnit.getStat(51) > 1) || (this.activeUnit.getStat(54) > 1) || (this.activeUnit.getStat(50) > 1) || (this.activeUnit.getStat(47) > 1) || (this.activeUnit.getStat(48) > 1)) {
			CommandMenu subMenu = new CommandMenu(this, 1);

			menu.addItem(162, 4, this.helper.list1[4], 5, -1, -1, subMenu, true);

			subMenu.parentMenu = menu;
			this.bullets.addElement(subMenu);
			subMenu.setBounds(33, 180, 120, 160);

			int gold = this.activeUnit.getStat(1);
			int startStat = 7;

			for (int i = startStat; i <= 21; i++)
			{
				// Loop values 7 to 21 map to UPGRADE_TABLE rows 2 to 16. A row is listed only when
				// the stat it names exceeds column 4, and it is enabled only when gold (stat 1)
				// covers the cost.
				if (this.activeUnit.getStat(Drawable.UPGRADE_TABLE[(i - 7 + 2)][3]) > Drawable.UPGRADE_TABLE[(i - 7 + 2)][4])
				{
					int cost = computeUpgradeCost(Drawable.UPGRADE_TABLE[(i - 7 + 2)][2], this.activeUnit, i - 7 + 2);

					subMenu.addItem(163, i - 7, new StringBuffer().append(this.helper.list2[(i - 7)]).append(cost).append(this.helper.list2[15]).toString(), i,
							2 + (i - 7), 3 + (i - 7), null, gold >= cost);
				}
			}

			// The last entry returns to the parent menu.
			subMenu.addItem(162, 3, this.helper.list1[3], 5, -1, -1, subMenu.parentMenu, true);
		}

		menu.addItem(162, 1, this.helper.list1[1], 1, 0, 0, null, ammoLeft > 0);

		menu.addItem(162, 2, this.helper.list1[2], 2, 17, 2, null, ammoLeft > 0);

		return menu;
	}

	public final void showMoveRange()
	{
		this.moveCount = 0;
		this.lastLevelId = this.activeUnit.getStat(2);
		computeRouteFor(this.activeUnit);
		this.isShowingRange = true;
		refreshCamera();
	}

	public final void clearRange() {
		this.moveCount = 0;
		this.lastLevelId = this.activeUnit.stats.values[18];
		this.isShowingRange = false;
		updateCursorState();
	}

	public final void checkEventTrigger() {
		int firstCamp = -1;
		boolean hasReached = false;

		if ((this.checkpointId == -12) && (!this.busy))
		{
			for (int i = 0; i < this.altSprites.size(); i++) {
				Unit b = (Unit) this.altSprites.elementAt(i);
				if ((b.type != 7) || (!b.dead)) { } else {
					// busy is set so the revival runs once. It revives the last type-7 unit in
					// altSprites and moves it to the tile of the last type-1 unit.
					this.busy = true;

					Unit revivedUnit = null;
					Unit heroUnit = null;
					for (int t = 0; t < this.altSprites.size(); t++) {
						Unit c = (Unit) this.altSprites.elementAt(t);
						if (c.type == 7) {
							revivedUnit = c;
						}
						if (c.type == 1) {
							heroUnit = c;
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
			Unit b = (Unit) this.altSprites.elementAt(i);
			if (b.dead) { } else
			{
				// The first living unit sets firstCamp even if it is not aggressive. Later ones
				// break the match only when aggressive and on another team. If no unit is alive,
				// no end event is queued.
				if (hasReached == true) {
					if ((b.team != firstCamp) && (b.aggressive)) {
						hasReached = false;
						break;
					}
				}
				else
				{
					firstCamp = b.team;
					hasReached = true;
				}
			}
		}

		if ((hasReached) && (!this.busy)) {
			addEvent(new Placement(null, 20, firstCamp, 0));
		}
	}

	public final void renderFrame() {
		renderFrame(this.backGraphics);
		// The frame is drawn to the back buffer first, so the dimming filter covers it.
		applyColorFilter(this.backGraphics, 6, 6, 6, 60);
		this.needsRedraw = false;
		this.battleMenu.b();
		this.isGameOver = true;
	}
}
