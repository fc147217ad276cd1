/*
 * Runs every menu, dialog and overlay screen of the game as one class whose behaviour is picked by
 * sceneId: title menu, world map, options, text pages, dialogs, save slots, quests, character
 * stats, equipment, shop, rewards and a background image loader. A screen is opened with enter,
 * which resets its fields, pushes it onto game.screenStack and calls prepare. After that, render
 * calls prepare again whenever ready is false and otherwise calls drawScene, while update handles
 * one frame of the key flags read from game. exit undoes a screen's side effects and removes it
 * from game.screenStack. Text comes through the static renderer, and loadState decides which
 * tileImages slots are read from the resource packs or released.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Script implements GameTables {

	/**
	 * Shared by all instances; every constructor overwrites it, as it does renderer and
	 * packReader.
	 */
	public static Board game;

	/**
	 * While false, render calls prepare instead of drawing. prepare leaves it false when it hands
	 * over to a one-time tutorial dialog, so the screen is prepared again, without the dialog,
	 * once that dialog closes.
	 */
	public boolean ready;

	/**
	 * Counts drawn frames; the arrow helpers derive a one-pixel pulse from tick / 6 % 2.
	 */
	public int tick;

	public int sceneId;

	/**
	 * Set by updateScroll when the scroll offset is at or above zero. The quest screen reuses it
	 * and isAtScrollEnd to mark the first and last category, which hides the matching vertical
	 * arrow.
	 */
	public boolean isAtScrollStart = false;

	public boolean isAtScrollEnd = false;

	/**
	 * One-shot hides for drawScrollArrows, cleared at the end of every call, so a scene must set
	 * them again on each frame it needs them.
	 */
	public boolean leftArrowHidden = false;

	public boolean rightArrowHidden = false;

	public boolean upArrowVisible = false;

	public boolean downArrowVisible = false;

	public boolean arrowLeftVisible = false;

	public boolean arrowRightVisible = false;

	/**
	 * Scroll window used by updateScroll: scrollOffset is 0 at the top and turns negative as
	 * content moves up in steps of scrollStep pixels; contentHeight and viewHeight are in pixels.
	 */
	public int viewHeight = 0;

	public int scrollStep = 0;

	public int contentHeight = 0;

	public int scrollOffset = 0;

	public String[] lines;

	public static TextRenderer renderer;

	public static ResourceReader packReader;

	/**
	 * Focused row in most scenes. On the title menu, selectedIndex and prevIndex are the incoming
	 * and outgoing highlight rows, and menuSlide and menuSlidePrev their horizontal offsets, which
	 * move 20 pixels per frame.
	 */
	public int selection;

	public int selectedIndex = 0;

	public int prevIndex = 0;

	public int lastIndex = 0;

	public int menuSlide = 0;

	public int menuSlidePrev = -140;

	/**
	 * Entries of the in-game menu (scene 5), used both as indexes into strings.list6 and as cases
	 * of the action switch in update; selectMenuSet picks one of these four arrays.
	 */
	public static final int[] MENU_ITEMS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	public static final int[] MENU_ITEMS_EXTRA = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

	/**
	 * The battle variants leave out entry 4.
	 */
	public static final int[] BATTLE_MENU_ITEMS = { 0, 1, 2, 3, 5, 6, 7, 8, 9 };

	public static final int[] BATTLE_MENU_ITEMS_EXTRA = { 0, 1, 2, 3, 5, 6, 7, 8, 9, 10 };

	public static int[] menuItems;

	/**
	 * Map travel animation: moveTicks counts from 0 (or from 10 when staying in place) past 15,
	 * and the marker slides from moveFrom to moveTo during the first 10 ticks.
	 */
	public boolean moving = false;

	public int moveTicks = 0;

	public int moveFrom = 0;

	public int moveTo = 0;

	/**
	 * mapPosition is where the party stands and mapCursor the highlighted location; both index
	 * mapPositions and game.unlockedLocations.
	 */
	public int mapPosition;

	public int mapCursor;

	public int mapFrame;

	/**
	 * Map coordinates per location in x, y order, offset by 9 when drawn. The third column is
	 * copied into game.checkpointCount on arrival and is 0 for every entry here.
	 */
	public final int[][] mapPositions = { { 40, 82, 0 }, { 90, 66, 0 }, { 56, 95, 0 }, { 64, 117, 0 },
	        { 125, 115, 0 }, { 169, 141, 0 }, { 156, 153, 0 }, { 115, 143, 0 }, { 104, 178, 0 },
	        { 132, 178, 0 }, { 141, 79, 0 }, { 79, 161, 0 }, { 63, 141, 0 } };

	public int blinkTick;

	/**
	 * In scene 6 it selects file textId / 55 and entry textId % 55; in scene 18 it holds the
	 * reward dialog id, or -1 when no reward was found.
	 */
	public int textId;

	/**
	 * Wrapped text per dialog page or per quest field; scrollPos counts lines into the current
	 * page and lineLimit is that page's line count.
	 */
	public String[][] pageLines;

	public int scrollPos;

	public int lineLimit;

	public int pageIndex;

	/**
	 * Loader state for each of the 237 tileImages slots: 0 idle, 1 to be loaded, 2 to be released.
	 * pendingCount counts slots in state 1 or 2, and rangeMin..rangeMax bounds the non-idle slots;
	 * the range is empty while rangeMin is above rangeMax.
	 */
	public byte[] loadState;

	public int loadedCount;

	public int pendingCount;

	public int rangeMin;

	public int rangeMax;

	/**
	 * waitTicks and waitTarget blend a fixed share into the loader's progress bar; see drawScene
	 * case 8.
	 */
	public int waitTicks;

	public int waitTarget;

	public boolean drawProgress = true;

	/**
	 * Save slot summary taken from game.infoLines and its preview pixels from game.previewPixels;
	 * null pixels mark an empty slot.
	 */
	public String[] slotSummary;

	public int[] slotPreview;

	public int slotIndex;

	/**
	 * True while the save screen asks to confirm overwriting a filled slot.
	 */
	public boolean confirmOverwrite;

	/**
	 * -1 for the normal view; 0 or 1 show a single message that the next key dismisses.
	 */
	public int subMode;

	public int choiceCount;

	public int listIndex = 0;

	public int categoryId = 0;

	/**
	 * Per-scene list: Items, Units, or one-element int arrays holding quest indices, depending on
	 * the scene.
	 */
	public Vector items = new Vector();

	/**
	 * UTF-8 bytes of the "n / total" counter shown on the quest screen.
	 */
	public byte[] hintText;

	public byte unitIndex;

	public Unit unit;

	/**
	 * Pixel width of the experience bar. The bar is 100 pixels wide, so this equals the percentage
	 * from computeExpProgress.
	 */
	public int expBarWidth;

	public int expNeeded;

	/**
	 * For each skill index, the first string in strings.list24 (the title) and how many rows
	 * follow it; {0, 0} lists no rows. For example, skill 1 maps to {4, 3}: title list24[4] and
	 * rows list24[5] to list24[7].
	 */
	public final int[][] skillGroups = { { 0, 3 }, { 4, 3 }, { 8, 3 }, { 12, 3 }, { 16, 3 }, { 20, 3 }, { 0, 0 },
	        { 24, 2 }, { 27, 2 }, { 0, 0 }, { 30, 3 }, { 34, 4 }, { 0, 0 }, { 0, 0 }, { 39, 4 }, { 0, 0 } };

	/**
	 * Set after confirming edits that changed the spent points; strings.list5[11] is then shown
	 * for counter frames.
	 */
	public boolean pointsChanged;

	/**
	 * Parallel text columns built by buildComparison or setReward: labels, current values, new
	 * values and a direction sign.
	 */
	public String[] labelLines;

	public String[] oldValueLines;

	public String[] newValueLines;

	public String[] signLines;

	/**
	 * Point totals and up to five stat values saved when editing starts. Cancel restores them, and
	 * they act as the floor when values are lowered.
	 */
	public int savedStatPoints;

	public int savedSkillPoints;

	public int skillPage;

	/**
	 * Skill pages shown for the unit. Entry 0 is the stats page; the rest are skill indices in
	 * which the unit has points.
	 */
	public int[] skillPages;

	public int[] savedValues = new int[5];

	public int itemIndex = 0;

	/**
	 * equipIndex picks the item in items and actionIndex the action row of that item; the two
	 * blink counters animate their cursors.
	 */
	public int equipIndex;

	public int actionIndex;

	public byte cursorBlink;

	public byte actionBlink;

	public Item selectedItem;

	/**
	 * 0 lists unplaced items from game.slotItems; 1 lists the items seated in container's slots.
	 */
	public int filterMode;

	public Item container;

	public Item candidate;

	/**
	 * Position in the shop list; browsing is true once a buy or sell list is open.
	 */
	public int shopIndex;

	public boolean browsing;

	/**
	 * Unit used for the shop's stat comparison, found from the item's level(); null for item types
	 * 36 and up.
	 */
	public Unit compareUnit;

	public int counter;

	public boolean unitChosen;

	public Unit firstUnit = null;

	public int unitCount;

	public int unitCursor = 0;

	/**
	 * Reward screen state: set to 1 once the reward check has run.
	 */
	public int rewardMode;

	public String message;

	/**
	 * Battle summary values set by setReward. rewardItems is indexed by item type and
	 * recruitedUnits by position in game.playerUnits; both become null when they hold nothing.
	 */
	public int rewardValue;

	public int bonusValue;

	public int[] rewardItems;

	public boolean[] recruitedUnits;

	public boolean isReward;

	public TextTable strings;

	/**
	 * Last image index held by each pack file: res0 holds 0..45, res1 46..82, and so on up to 236,
	 * the last slot of loadState.
	 */
	public final int[] packEnds = { 45, 82, 135, 178, 236 };

	/**
	 * Stores the game in the static fields and allocates state only the loader needs. The loader
	 * starts with every slot idle and an empty range (rangeMin 236 above rangeMax 0), so the first
	 * Math.min and Math.max calls set both ends.
	 */
	public Script(Board board, int id) {
		sceneId = id;
		game = board;
		renderer = game.textRenderer;
		packReader = game.imagePackReader;
		switch (sceneId) {
			case 0:
				selectedIndex = 0;
				prevIndex = 0;
				lastIndex = 0;
				break;
			case 8:
				loadState = new byte[237];
				for (int i = 0; i < 237; i++)
					loadState[i] = 0;
				rangeMin = 236;
				rangeMax = 0;
				pendingCount = 0;
				loadedCount = 0;
				waitTicks = 0;
				waitTarget = 100;
				break;
			default:
				break;
		}
		strings = game.textTable;
	}

	/**
	 * Builds the scene's data while ready is false and sets ready at the end. Most scenes first
	 * request the image ranges they need through game.imageLoader, using the loader protocol
	 * implemented by scene 8 below, and call its enter to load them. Several then show a one-time
	 * tutorial when tutorialShown[n] is 0 and audioSettings[3] is set: they flag n and return with
	 * ready still false.
	 */
	public final void prepare() {
		switch (sceneId) {
			case 0:
				// Marks every loaded image for release, then toggles back the ranges this screen
				// uses. requestRange cancels a pending release or requests a load, and enter
				// performs the work.
				game.imageLoader.markAllForRelease();
				game.startMusic(0);
				game.imageLoader.requestRange(11, 11);
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				game.busy = false;
				break;
			case 1:
				game.skippedZones = new byte[0];
				mapFrame = 0;
				game.imageLoader.requestRange(12, 14);
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.requestRange(218, 219);
				game.imageLoader.enter();
				break;
			case 2:
				selection = 0;
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();

				if (game.tutorialShown[10] == 0 && game.audioSettings[3] != 0) {
					game.tutorialShown[10] = 1;
					game.lastTarget = null;
					ready = false;
					game.tutorialScreen.textId = 10;
					game.tutorialScreen.enter();
					return;
				}
				break;
			case 3: {
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				// Credits text is wrapped to 218 pixels. The 252-pixel view is rounded down to
				// whole lines (240 with a 15-pixel line), and one key press scrolls three lines.
				DataInputStream stream = TextRenderer.wrapStream(getClass().getResourceAsStream("/res/1.utf"));
				lines = renderer.wrapTextCopy(TextRenderer.readTextBlock(stream, 0), 218);
				TextRenderer.closeStream(stream);
				setScroll(252 / renderer.getLineHeight() * renderer.getLineHeight(),
				        lines.length * renderer.getLineHeight(), 3 * renderer.getLineHeight(), 0);
				// Starts the automatic scroll 10 pixels below its resting place; update raises
				// counter by one per frame until it covers the text height.
				counter = -10;
				break;
			}
			case 4: {
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				DataInputStream stream = TextRenderer.wrapStream(getClass().getResourceAsStream("/res/2.utf"));
				lines = renderer.wrapTextCopy(TextRenderer.readTextBlock(stream, 0), 120);
				TextRenderer.closeStream(stream);
				setScroll(252 / renderer.getLineHeight() * renderer.getLineHeight(),
				        lines.length * renderer.getLineHeight(), 3 * renderer.getLineHeight(), 0);
				break;
			}
			case 5:
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				break;
			case 6: {
				scrollPos = pageIndex = 0;
				System.gc();

				// Dialog files hold 55 texts each, so textId 80 reads entry 25 of dialogs1.utf.
				DataInputStream stream = TextRenderer
				        .wrapStream(getClass().getResourceAsStream("/res/dialogs" + textId / 55 + ".utf"));

				System.gc();

				String[] texts = TextRenderer.readStringArray(stream, textId % 55);

				TextRenderer.closeStream(stream);
				System.gc();
				pageLines = new String[texts.length][];
				for (int i = 0; i < pageLines.length; i++) {
					// Pages are wrapped to 90 pixels, and each source string is released as soon
					// as it has been wrapped.
					pageLines[i] = renderer.wrapTextCopy(texts[i], 90);
					texts[i] = null;
				}
				// The dialog opens on the first page.
				lineLimit = pageLines[0].length;

				game.imageLoader.requestRange(2, 10);
				game.imageLoader.requestRange(15, 24);
				game.imageLoader.enter();
				break;
			}
			case 7: {
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				DataInputStream stream = TextRenderer.wrapStream(getClass().getResourceAsStream("/res/messages.utf"));
				lines = renderer.wrapTextCopy(TextRenderer.readTextBlock(stream, textId), 120);
				TextRenderer.closeStream(stream);
				setScroll(260, lines.length * renderer.getLineHeight(), 3 * renderer.getLineHeight(), 0);
				break;
			}
			case 8: {
				// Image loader: releases the images marked for release, then reads the requested ones pack by pack.
				ready = true;
				// After a finished load waitTicks equals waitTarget. Resetting it here makes the
				// next bar start from the loaded share alone.
				if (waitTicks >= waitTarget)
					waitTicks = 0;

				if (pendingCount == 0) {
					exit();
					return;
				}
				// Release pass: images marked 2 inside the range are dropped before any new one is
				// decoded, and pendingCount afterwards counts only loads.
				for (int index = rangeMin; index <= rangeMax; index++) {
					if (loadState[index] == 2) {
						game.tileImages[index] = null;
						pendingCount--;
						loadState[index] = 0;
					}
				}
				System.gc();
				if (pendingCount == 0) {
					exit();
					return;
				}
				// Load pass: the packs are walked in order, skipping chunks up to rangeMin.
				// Example: rangeMin 50 and rangeMax 60 pass over pack 0 (ends at 45), open
				// res1.pak, skip 50 - 46 = 4 chunks, read or skip one chunk per index up to 60,
				// then stop because rangeMax lies inside that pack.
				loadedCount = 0;
				int packStart = 0;
				for (int packIndex = 0; packIndex < packEnds.length; packIndex++) {
					int packEnd = packEnds[packIndex];
					if (rangeMin <= packEnd) {
						// countdown triggers a screen refresh and garbage collection on the second
						// image read from each pack and on every fifth image after that.
						int countdown = 0;
						packReader.open("/res/res" + packIndex + ".pak", (byte) 83, getClass());
						packReader.skipChunks(rangeMin - packStart);
						packEnd = Math.min(rangeMax, packEnd);
						for (int index = rangeMin; index <= packEnd; index++) {
							if (loadState[index] == 1) {
								byte[] buff = packReader.readChunk();
								game.tileImages[index] = Image.createImage(buff, 0, buff.length);
								loadedCount++;
								if (countdown < 0) {
									countdown = 3;
									game.renderScreen();
									game.flushGraphics();
									System.gc();
								} else {
									countdown--;
								}
							} else
								packReader.skipChunks(1);
							// Every visited slot is left idle, including slots that were neither
							// requested nor marked.
							loadState[index] = 0;
						}
						packReader.close();
						if (rangeMax <= packEnd)
							break;
						// The range continues past this pack, so the next pack starts reading at
						// its own first index.
						rangeMin = packEnd + 1;
					}
					packStart = packEnd + 1;
				}
				game.renderScreen();
				game.flushGraphics();
				exit();
				// With waitTicks equal to waitTarget, the bar formula drops the loaded share and
				// shows waitTarget percent.
				waitTicks = waitTarget;
				drawProgress = true;
				return;
			}
			case 9:
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				subMode = -1;
				// After a battle result the save screen only shows a message, which the next key
				// closes.
				if (game.cutsceneActive) {
					subMode = 0;
					ready = true;
					return;
				}
				// A negative stored slot selects slot 0.
				slotIndex = Math.max(0, game.audioSettings[0]);
				confirmOverwrite = false;
				loadSlotSummary((byte) slotIndex);

				if (game.tutorialShown[8] == 0 && game.audioSettings[3] != 0) {
					game.tutorialShown[8] = 1;
					game.lastTarget = null;
					ready = false;
					game.tutorialScreen.textId = 8;
					game.tutorialScreen.enter();
					return;
				}
				break;
			case 10:
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				slotIndex = 0;
				slotIndex = Math.max(0, game.audioSettings[0]);
				choiceCount = 5;
				loadSlotSummary((byte) slotIndex);

				if (game.tutorialShown[9] == 0 && game.audioSettings[3] != 0) {
					game.tutorialShown[9] = 1;
					game.lastTarget = null;
					ready = false;
					game.tutorialScreen.textId = 9;
					game.tutorialScreen.enter();
					return;
				}
				break;
			case 11:
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				categoryId = 1;
				loadQuests();

				if (game.tutorialShown[13] == 0 && game.audioSettings[3] != 0) {
					game.tutorialShown[13] = 1;
					game.lastTarget = null;
					ready = false;
					game.tutorialScreen.textId = 13;
					game.tutorialScreen.enter();
					return;
				}
				break;
			case 12:
				game.imageLoader.requestRange(15, 24);
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				openCharacter();

				if (game.tutorialShown[16] == 0 && game.audioSettings[3] != 0) {
					game.tutorialShown[16] = 1;
					ready = false;
					game.tutorialScreen.textId = 16;
					game.tutorialScreen.enter();
					return;
				}
				break;
			case 13:
				if (game.tutorialShown[12] == 0 && game.audioSettings[3] != 0) {
					game.tutorialShown[12] = 1;
					game.lastTarget = null;
					ready = false;
					game.tutorialScreen.textId = 12;
					game.tutorialScreen.enter();
					return;
				}
				game.imageLoader.markAllForRelease();
				// With no unit chosen and nothing in equipment, the screen only shows a message.
				if (!unitChosen && game.equipment.size() <= 0) {
					subMode = 1;
					ready = true;
					return;
				}
				if (unitChosen) {
					if (items.size() > 0) {
						Enumeration enumeration = items.elements();
						while (enumeration.hasMoreElements()) {
							Item item = (Item) enumeration.nextElement();
							// Each equipment type maps to one image to preload. Types 18..23,
							// 24..26, 27..29 and 30..35 share one image per band, types 36..40 use
							// 194 + typeId - 14, and all others use 194 + typeId. Repeats are
							// harmless because requestRange leaves slots already in state 1 alone.
							if (item.typeId >= 18 && item.typeId < 24) {
								game.imageLoader.requestRange(212, 212);
								continue;
							}
							if (item.typeId >= 24 && item.typeId < 27) {
								game.imageLoader.requestRange(213, 213);
								continue;
							}
							if (item.typeId >= 27 && item.typeId < 30) {
								game.imageLoader.requestRange(214, 214);
								continue;
							}
							if (item.typeId >= 30 && item.typeId < 36) {
								game.imageLoader.requestRange(215, 215);
								continue;
							}
							if (item.typeId >= 36 && item.typeId < 41) {
								game.imageLoader.requestRange(194 + item.typeId - 14, 194 + item.typeId - 14);
								continue;
							}
							game.imageLoader.requestRange(194 + item.typeId, 194 + item.typeId);
						}
						game.imageLoader.requestRange(216, 216);
						game.imageLoader.requestRange(179, 193);
						selectItem();
					} else
						subMode = 1;
				}
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				break;
			case 14:
				subMode = -1;
				items.removeAllElements();

				// Mode 1 lists the items seated in the container's slots; mode 0 lists every item
				// in game.slotItems that is not yet placed.
				if (filterMode == 1) {
					selectedItem = container;
					for (int i = 0; i < selectedItem.slots.length; i++) {
						candidate = selectedItem.slots[i];
						if (candidate != null && candidate.placed)
							items.addElement(candidate);
					}
				} else if (filterMode == 0) {
					selectedItem = container;
					for (int i = 0; i < game.slotItems.size(); i++) {
						candidate = (Item) game.slotItems.elementAt(i);
						if (!candidate.placed)
							items.addElement(candidate);
					}
				}

				game.imageLoader.requestRange(217, 217);
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				if (items.size() == 0) {
					subMode = 0;
					ready = true;
					return;
				}
				// Keeps itemIndex inside a list that may have shrunk since the last visit.
				if (itemIndex >= items.size() - 1)
					itemIndex = items.size() - 1;
				showItemDescription();
				if (game.tutorialShown[14] == 0 && game.audioSettings[3] != 0) {
					game.tutorialShown[14] = 1;
					game.lastTarget = null;
					ready = false;
					game.tutorialScreen.textId = 14;
					game.tutorialScreen.enter();
					return;
				}
				break;
			case 15:
				subMode = -1;
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.requestRange(194, 221);
				game.imageLoader.requestRange(179, 193);
				game.imageLoader.enter();
				cursorBlink = 0;
				break;
			case 16:
				counter = 0;
				game.imageLoader.requestRange(13, 13);
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.requestRange(194, 221);
				game.imageLoader.requestRange(7, 10);
				game.imageLoader.requestRange(15, 24);
				game.imageLoader.requestRange(179, 193);
				game.imageLoader.enter();
				if (game.tutorialShown[15] == 0 && game.audioSettings[3] != 0) {
					game.tutorialShown[15] = 1;
					game.lastTarget = null;
					game.backGraphics.setClip(0, 0, 240, 320);
					ready = true;
					// Draws this screen once into the back buffer and dims it, so it serves as the
					// backdrop of the tutorial dialog.
					render(game.backGraphics);
					game.applyColorFilter(game.backGraphics, 6, 6, 6, 60);

					ready = false;
					game.tutorialScreen.textId = 15;
					game.tutorialScreen.enter();
					return;
				}
				break;
			case 18:
				game.imageLoader.requestRange(194, 221);
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.requestRange(15, 24);
				game.imageLoader.requestRange(7, 10);
				game.imageLoader.enter();
				unitCount = game.playerUnits.size();
				// Without player units, the reward screen closes at once.
				if (unitCount > 0) {
					unitCursor = 0;
					firstUnit = (Unit) game.playerUnits.elementAt(unitCursor);
				} else
					exit();
				browsing = false;
				break;
			case 19:
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				break;
			case 21:
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				if (game.tutorialShown[17] == 0 && game.audioSettings[3] != 0 && recruitedUnits != null) {
					game.tutorialShown[17] = 1;
					game.lastTarget = null;
					ready = false;
					game.tutorialScreen.textId = 17;
					game.tutorialScreen.enter();
					return;
				}
				break;
			case 22:
				game.imageLoader.requestRange(2, 10);
				game.imageLoader.enter();
				selection = 0;
				loadMessage();
				break;
			default:
				break;
		}
		ready = true;
	}

	/**
	 * Resets the per-visit state of the scene, pushes the script onto game.screenStack and prepares
	 * it immediately. ready is cleared first so that prepare's tutorial early return leaves the
	 * screen unprepared.
	 */
	public final void enter() {
		switch (sceneId) {
			case 0:
				game.menuVisible = true;
				// Each exit removes its script from game.screenStack, so this loop ends once the
				// vector is empty.
				while (game.screenStack.size() > 0)
					((Script) game.screenStack.elementAt(0)).exit();
				game.resetActionFlags();
				selection = 0;
				selectedIndex = selection;
				lastIndex = selection;
				prevIndex = selection;
				game.cutsceneActive = false;
				break;
			case 1:
				while (game.screenStack.size() > 0)
					((Script) game.screenStack.elementAt(0)).exit();
				game.resetActionFlags();
				break;
			case 5:
				game.gameMenuOpen = true;
				selection = 0;
				selectMenuSet();
				break;
			case 12:
				counter = 0;
				pointsChanged = false;
				// -2 means unit selection, -1 page browsing, and 0 or more a row being edited.
				selection = -2;
				unitIndex = 0;
				items.removeAllElements();
				for (int i = 0; i < game.playerUnits.size(); i++) {
					Unit member = (Unit) game.playerUnits.elementAt(i);
					items.addElement(member);
				}
				break;
			case 13: {
				equipIndex = 0;
				actionIndex = 0;
				subMode = -1;
				selection = 0;
				cursorBlink = 0;
				actionBlink = 0;
				unitChosen = false;
				Enumeration enumeration = game.screenStack.elements();
				while (enumeration.hasMoreElements())
					((Script) enumeration.nextElement()).ready = false;
				game.needsRedraw = false;
				break;
			}
			case 15:
			case 16:
				selection = 0;
				browsing = false;
				break;
			case 18:
				rewardMode = 0;
				break;
			default:
				break;
		}
		ready = false;
		game.screenStack.addElement(this);
		prepare();
	}

	/**
	 * Undoes the scene's side effects, drops large text arrays and removes the script from
	 * game.screenStack; for a script not in the list, it only resets ready.
	 */
	public final void exit() {
		switch (sceneId) {
			case 0:
				game.menuVisible = false;
				break;
			case 2:
				game.saveSystemRecord();
				break;
			case 3:
				game.busy = false;
				break;
			case 5:
				game.gameMenuOpen = false;
				// Removed first so the loop below does not reach this script. The loop closes
				// every other open screen except scenes 1 and 16, running from the end because
				// each exit shrinks the vector.
				game.screenStack.removeElement(this);
				for (int i = game.screenStack.size() - 1; i >= 0; i--) {
					Script script = (Script) game.screenStack.elementAt(i);
					if (script.sceneId != 1 && script.sceneId != 16)
						script.exit();
				}
				// Returns to the active unit's command menu when a level is running, no events are
				// pending, the unit's team entry in teamIsAi is 0 and the unit can still act.
				if (game.activeMenu != null && game.activeUnit != null && game.actionQueue.size() <= 0
				        && game.teamIsAi[game.activeUnit.team] == 0 && game.activeUnit.canAct())
					game.showCommandMenu();
				break;
			case 6:
				pageLines = null;
				// Dialog 80 chains straight into dialog 81.
				if (textId == 80) {
					game.dialogScreen.textId = 81;
					game.dialogScreen.enter();
				}
				break;
			case 8:
				rangeMin = 236;
				rangeMax = 0;
				pendingCount = 0;
				loadedCount = 0;
				break;
			case 9:
				game.imageLoader.markRangeForRelease(2, 10);
				slotSummary = null;
				slotPreview = null;
				break;
			case 13:
				if (game.cutsceneActive)
					game.player.refreshStats();
				labelLines = null;
				oldValueLines = null;
				newValueLines = null;
				signLines = null;
				break;
			case 15:
				selection = 0;
				labelLines = null;
				oldValueLines = null;
				newValueLines = null;
				signLines = null;
				break;
			case 16:
				selection = 0;
				break;
			case 18:
				pageLines = null;
				break;
			case 21:
				lines = null;
				oldValueLines = null;
				break;
			case 22:
				lines = null;
				break;
			default:
				break;
		}
		ready = false;
		game.screenStack.removeElement(this);
	}

	/**
	 * When ready is false the frame is spent preparing, so the first frame after enter or a reset
	 * draws nothing from this script.
	 */
	public final void render(Graphics graphics) {
		if (!ready)
			prepare();
		else {
			tick++;
			drawScene(graphics);
		}
		graphics.setColor(16711680);
	}

	/**
	 * Draws one frame of the scene. Many scenes start by copying game.backBuffer as a backdrop and
	 * end with the softkey icons from drawSideArrows.
	 */
	public final void drawScene(Graphics g) {
		TextRenderer.setGraphics(g);
		switch (sceneId) {
			case 0:
				g.setClip(0, 0, 240, 320);
				drawBackground(g);
				g.setClip(39, 242, 158, 20);
				// The highlight image is a vertical strip of 20-pixel rows, and shifting it up by
				// 20 per index shows row selectedIndex inside the 20-pixel clip (index 4 draws it
				// at y 162). Both copies slide sideways by their menuSlide offsets.
				g.drawImage(game.tileImages[2], 116 + menuSlide, 242 - 20 * selectedIndex, 17);
				g.drawImage(game.tileImages[2], 116 + menuSlidePrev, 242 - 20 * prevIndex, 17);
				drawScrollArrows(g, 47, 250, 141, true);
				drawSideArrows(g, 0, 1, false);
				return;

			case 1:
				mapFrame++;
				g.setClip(0, 0, 240, 320);
				drawBackground(g);

				// Unlocked locations get a marker. The location under the cursor, when it is not
				// the current position, uses the second marker image.
				for (int i = 0; i < game.unlockedLocations.length; i++)
					if (game.unlockedLocations[i] != 0)
						if (mapCursor == i && mapCursor != mapPosition)
							g.drawImage(game.tileImages[219], 9 + mapPositions[i][0] - 2,
							        9 + mapPositions[i][1] - 2, 0);
						else
							g.drawImage(game.tileImages[218], 9 + mapPositions[i][0] - 2,
							        9 + mapPositions[i][1] - 2, 0);
				if (!moving) {
					g.drawImage(game.tileImages[14], mapPositions[mapPosition][0] + 9 - 5,
					        9 + mapPositions[mapPosition][1] - 9, 3);
					g.drawImage(game.tileImages[13], mapPositions[mapCursor][0] + 9 + 10 + mapFrame / 6 % 2,
					        9 + mapPositions[mapCursor][1] - 3 - mapFrame / 6 % 2, 33);
				} else if (moveTicks <= 10) {
					// Linear slide over ticks 0..10. From (40, 82) to (90, 66) at tick 5 gives tx
					// = 50 * 5 / 10 = 25 and ty = -16 * 5 / 10 = -8. During ticks 11..15 the
					// marker rests at the destination.
					int tx = (mapPositions[moveTo][0] - mapPositions[moveFrom][0]) * moveTicks / 10;
					int ty = (mapPositions[moveTo][1] - mapPositions[moveFrom][1]) * moveTicks / 10;
					g.drawImage(game.tileImages[14], 9 + mapPositions[moveFrom][0] + tx - 5,
					        9 + mapPositions[mapPosition][1] + ty - 9, 3);
				} else
					g.drawImage(game.tileImages[14], mapPositions[moveTo][0] + 9 - 5,
					        9 + mapPositions[moveTo][1] - 9, 3);
				renderer.drawString(strings.list10[mapCursor], 120, 285, 17);
				drawSideArrows(g, 0, 1, false);
				return;

			case 2: {
				blinkTick++;
				g.drawImage(game.backBuffer, 0, 0, 0);
				game.textRenderer.measureWidth(strings.list8[2]);
				int offWidth = game.textRenderer.measureWidth(strings.list8[1]);
				g.drawImage(game.tileImages[5], 32 - blinkTick / 6 % 2,
				        62 + selection * game.textRenderer.getLineHeight() - 3, 24);

				renderer.drawString(strings.list8[3], 34, 62, 20);

				g.setColor(180, 125, 125);
				g.drawRect(83, 64, 70, 10);
				g.setColor(80, 45 + game.audioSettings[2] * 2, 130);
				// Volume 0..100 maps to a fill 0..70 pixels wide; 60 gives 42.
				g.fillRect(84, 65, game.audioSettings[2] * 70 / 100, 9);

				renderer.drawString(strings.list8[4], 34, 62 + renderer.getLineHeight(), 20);

				if (game.audioSettings[3] != 0)
					game.textRenderer.drawString(strings.list8[0], 116, 62 + game.textRenderer.getLineHeight(), 17);
				else
					game.textRenderer.drawString(strings.list8[1], 116, 62 + game.textRenderer.getLineHeight(), 17);
				switch (selection) {
					case 0:
						// The arrows vanish near the ends of the volume range: no right arrow
						// above 90 and no left arrow below 10.
						if (game.audioSettings[2] > 90)
							arrowRightVisible = false;
						else
							arrowRightVisible = true;
						if (game.audioSettings[2] < 10)
							arrowLeftVisible = false;
						else
							arrowLeftVisible = true;
						drawScrollArrows(g, 81, 69, 74, false);
						break;

					case 1:
						if (game.audioSettings[3] != 0) {
							arrowRightVisible = false;
							arrowLeftVisible = true;
						} else {
							arrowRightVisible = true;
							arrowLeftVisible = false;
						}
						drawScrollArrows(g, 107,
						        62 + selection * game.textRenderer.getLineHeight() + game.textRenderer.getLineHeight() / 2,
						        offWidth + 10, false);
						break;
					default:
						break;
				}
				drawSideArrows(g, -1, 1, false);
				return;
			}

			case 3:
				g.drawImage(game.backBuffer, 0, 0, 0);
				if (game.busy) {
					// During the automatic scroll the text is shifted by -counter. counter starts
					// at -10, so the text begins 10 pixels lower and then rises one pixel per
					// frame.
					renderer.drawLinesScrolled(lines, 115, 57, viewHeight, scrollOffset - counter, 1, true);
					return;
				}
				renderer.drawLinesScrolled(lines, 115, 57, viewHeight, scrollOffset, 1, true);
				drawVerticalArrows(g, 120, 57, viewHeight, false);
				drawSideArrows(g, -1, 1, false);
				return;

			case 4:
				g.drawImage(game.backBuffer, 0, 0, 0);
				renderer.drawLinesScrolled(lines, 120, 57, viewHeight, scrollOffset, 1, true);
				drawVerticalArrows(g, 120, 57, viewHeight, false);
				drawSideArrows(g, -1, 1, false);
				return;

			case 5:
				blinkTick++;
				g.drawImage(game.backBuffer, 0, 0, 0);
				g.drawImage(game.tileImages[5],
				        120 - game.textRenderer.measureWidth(strings.list6[menuItems[selection]]) / 2 - blinkTick / 6 % 2 - 3,
				        22 + selection * (game.textRenderer.getLineHeight() + 4) - 3, 24);
				for (int i = 0; i < menuItems.length; i++)
					game.textRenderer.drawString(strings.list6[menuItems[i]], 120, 22 + i * (renderer.getLineHeight() + 4), 5);
				drawSideArrows(g, 0, 1, false);
				return;

			case 6: {
				TextRenderer.setGraphics(g);
				int portraitY = 320 - game.tileImages[7].getHeight() + 9;
				g.setClip(0, 0, 240, 320);
				g.drawImage(game.tileImages[7], 0, 320, 36);
				g.drawImage(game.tileImages[24], 0, portraitY, 36);
				g.setClip(0, 0, 240, 320);
				// The speaker image for each page is looked up through
				// DIALOG_PAGES[textId][pageIndex] and then SPEAKER_IMAGES.
				g.drawImage(game.tileImages[GameTables.SPEAKER_IMAGES[GameTables.DIALOG_PAGES[textId][pageIndex]]], 9,
				        311, 36);
				// Two lines are visible at a time, shifted up by scrollPos lines.
				renderer.drawLinesScrolled(pageLines[pageIndex], 108, 262, 2 * renderer.getLineHeight(),
				        -renderer.getLineHeight() * scrollPos, 1, true);
				drawSideArrows(g, -1, 1, false);
				return;
			}

			case 7:
				g.setClip(0, 0, 240, 320);
				g.drawImage(game.backBuffer, 0, 0, 0);
				game.textRenderer.drawLinesScrolled(lines, 115, 22, viewHeight, scrollOffset, 1, true);
				drawVerticalArrows(g, 120, 22, viewHeight, false);
				drawSideArrows(g, -1, 1, false);
				return;

			case 8:
				if (!drawProgress)
					return;

				g.setColor(0, 0, 0);
				g.fillRect(41, 281, 158, 19);
				g.setColor(33, 33, 16);
				g.fillRect(43, 283, 154, 14);
				g.setColor(82, 85, 65);
				// The loaded share of pendingCount is scaled into the part of waitTarget not
				// covered by waitTicks. With waitTarget 100, waitTicks 0 and 5 of 10 images
				// loaded, the value is 100 * 5 / 10 = 50 percent, giving 158 * 50 / 100 - 6 = 73
				// pixels; at 100 percent the bar is 152 pixels.
				g.fillRect(44, 284,
				        158 * ((waitTarget - waitTicks) * loadedCount / pendingCount + waitTicks) / 100 - 6, 12);
				return;

			case 9:
				g.drawImage(game.backBuffer, 0, 0, 0);
				if (subMode >= 0) {
					switch (subMode) {
						case 0:
							renderer.drawString(strings.list21[6], 120, 150, 3);
							drawSideArrows(g, -1, 1, true);
							break;
						default:
							break;
					}
					return;
				}
				drawSideArrows(g, 0, 1, true);
				if (confirmOverwrite) {
					g.setClip(9, 9, 222, 302);
					renderer.drawString(strings.list5[1], 120, 160, 3);
					g.setClip(9, 9, 222, 302);
					renderer.drawString(strings.list5[2], 120, 175, 3);
					return;
				}
				// An empty slot shows dashes in place of its values.
				if (slotPreview == null) {
					g.setClip(9, 9, 222, 302);
					for (int i = 0; i < strings.list7.length; i++)
						renderer.drawString(strings.list7[i], 15, 140 + i * 15, 0);

					renderer.drawString("-", 80, 140, 0);
					renderer.drawString("-", 80, 155, 0);
					renderer.drawString("-", 80, 170, 0);
					renderer.drawString("-", 80, 185, 0);
					renderer.drawString("-", 80, 200, 0);
				} else {
					g.setClip(9, 9, 222, 302);
					// The preview is a 74 by 101 pixel block drawn at (20, 20), with alpha
					// ignored.
					g.drawRGB(slotPreview, 0, 74, 20, 20, 74, 101, false);
					for (int i = 0; i < strings.list7.length; i++)
						renderer.drawString(strings.list7[i], 15, 140 + i * 15, 0);
					// Summary fields are shown in the order 0, 4, 2, 3, 1 of slotSummary.
					renderer.drawString("" + slotSummary[0], 55, 140, 0);
					renderer.drawString("" + slotSummary[4], 55, 155, 0);
					renderer.drawString("" + slotSummary[2], 55, 170, 0);
					renderer.drawString("" + slotSummary[3], 55, 185, 0);
					renderer.drawString("" + slotSummary[1], 55, 200, 0);
				}
				renderer.drawString(strings.list5[0] + (slotIndex + 1), 120, 232, 17);
				// At the first or last slot the matching arrow is hidden for this frame only.
				if (slotIndex == 0)
					leftArrowHidden = true;
				else if (slotIndex == 4)
					rightArrowHidden = true;
				drawScrollArrows(g, 70, 240, 90, true);
				return;

			case 10:
				g.drawImage(game.backBuffer, 0, 0, 0);
				if (slotPreview == null) {
					g.setClip(9, 9, 222, 302);
					for (int i = 0; i < strings.list7.length; i++)
						renderer.drawString(strings.list7[i], 15, 140 + i * 15, 0);

					renderer.drawString("-", 80, 140, 0);
					renderer.drawString("-", 80, 155, 0);
					renderer.drawString("-", 80, 170, 0);
					renderer.drawString("-", 80, 185, 0);
					renderer.drawString("-", 80, 200, 0);
				} else {
					g.setClip(9, 9, 222, 302);
					g.drawRGB(slotPreview, 0, 74, 20, 20, 74, 101, false);
					for (int i = 0; i < strings.list7.length; i++)
						renderer.drawString(strings.list7[i], 15, 140 + i * 15, 0);

					renderer.drawString("" + slotSummary[0], 55, 140, 0);
					renderer.drawString("" + slotSummary[4], 55, 155, 0);
					renderer.drawString("" + slotSummary[2], 55, 170, 0);
					renderer.drawString("" + slotSummary[3], 55, 185, 0);
					renderer.drawString("" + slotSummary[1], 55, 200, 0);
				}
				renderer.drawString(strings.list5[0] + (slotIndex + 1), 120, 232, 17);
				if (slotIndex == 0)
					leftArrowHidden = true;
				else if (slotIndex == choiceCount - 1)
					rightArrowHidden = true;
				drawScrollArrows(g, 70, 240, 90, true);
				drawSideArrows(g, 0, 1, true);
				return;

			case 11:
				g.drawImage(game.backBuffer, 0, 0, 0);

				game.textRenderer.drawString(pageLines[0][0], 120, 24, 17);
				game.textRenderer.drawString(pageLines[1][0], 120, 39, 17);
				game.textRenderer.drawLinesScrolled(pageLines[2], 120, 54, 302, 0, 1, true);
				if (items.size() > 0)
					game.textRenderer.drawBytes(hintText, 135, 10, 0);

				if (items.size() > 1) {
					arrowLeftVisible = true;
					arrowRightVisible = true;
					// With several quests, the arrow at either end of the list is hidden for this
					// frame.
					if (listIndex == 0)
						leftArrowHidden = true;
					if (listIndex == items.size() - 1)
						rightArrowHidden = true;
				} else {
					arrowLeftVisible = false;
					arrowRightVisible = false;
				}
				drawScrollArrows(g, 20, 32, 190, false);
				g.setClip(0, 0, 240, 320);
				game.textRenderer.drawString(strings.list15[categoryId - 1], 120, 232, 17);
				drawVerticalArrows(g, 120, 235, 9, true);
				drawSideArrows(g, -1, 1, false);
				return;

			case 12:
				g.setClip(0, 0, 240, 320);
				g.drawImage(game.backBuffer, 0, 0, 0);
				g.setClip(15, 10, 40, 52);
				g.drawImage(game.tileImages[GameTables.UNIT_PORTRAITS[unit.type]], 15, 10, 0);
				g.setClip(9, 9, 222, 302);

				// Experience values[7] over the total needed for the next level; level values[8]
				// is shown counting from 1.
				game.textRenderer.drawString(unit.baseStats.values[7] + "/" + expNeeded, 65, 7, 0);

				g.setColor(255, 238, 170);
				g.drawRect(65, 23, 100, 10);
				g.fillRect(65, 23, expBarWidth, 10);

				game.textRenderer.drawString(strings.list14[6], 65, 34, 0);

				game.textRenderer.drawString("" + (unit.baseStats.values[8] + 1), 110, 34, 0);

				if (pointsChanged) {
					counter--;
					if (counter <= 0)
						pointsChanged = false;
					renderer.drawString(strings.list5[11], 120, 180, 17);
				} else
					renderer.drawLinesScrolled(lines, 120, 170, 187, 0, 17, true);
				if (selection == -2) {
					// In unit selection the arrows show whether more units lie on either side; in
					// page browsing, whether more skill pages do.
					arrowLeftVisible = unitIndex > 0;
					arrowRightVisible = unitIndex < items.size() - 1;
					drawScrollArrows(g, 15, 35, 40, false);
				}
				if (selection == -1) {
					arrowLeftVisible = skillPage > 0;
					arrowRightVisible = skillPage < skillPages.length - 1;
					drawScrollArrows(g, 75, 57, 75, false);
				}
				g.setClip(0, 0, 240, 320);
				switch (skillPage) {
					case 0:
						game.textRenderer.drawString(strings.list25[0], 112, 50, 17);

						game.textRenderer.drawString(strings.list14[7], 20, 140, 0);
						game.textRenderer.drawString("" + unit.statPoints, 150, 140, 0);
						for (int row = 0; row < 5; row++) {
							int base = unit.baseStats.values[9 + row];
							int current = unit.stats.values[9 + row];
							game.textRenderer.drawString(strings.list14[row], 30, 65 + row * 15, 0);

							game.textRenderer.drawString("" + base, 103, 65 + row * 15, 8);
							game.textRenderer.drawString("/", 117, 65 + row * 15, 1);
							game.textRenderer.drawString("" + current, 141, 65 + row * 15, 8);
						}

						// While editing, the right arrow is offered when experience remains, and
						// the left arrow only while the stat is above the value saved when editing
						// began.
						if (selection >= 0) {
							arrowRightVisible = unit.statPoints > 0;
							arrowLeftVisible = savedValues[selection] < unit.baseStats.values[9 + selection];
							drawScrollArrows(g, 90, 75 + selection * 15, 15, false);
							g.setClip(0, 0, 240, 320);
							g.drawImage(game.tileImages[5], 10, 78 + (selection - 1) * 15, 0);
						}
						break;

					default: {
						// skillGroups supplies the title and row strings of this skill; the level
						// shown is the stat value minus 1.
						int first = skillGroups[skillPages[skillPage]][0];
						int last = first + skillGroups[skillPages[skillPage]][1];
						int skillLevel = unit.stats.values[40 + skillPages[skillPage]] - 1;
						game.textRenderer.drawString(strings.list24[first], 112, 50, 17);
						renderer.drawString("[+" + unit.skillPoints + "]", 140, 80, 0);
						game.textRenderer.drawString("" + skillLevel, 120, 80, 0);
						renderer.drawString(strings.list12[5], 30, 80, 0);
						int row = 0;
						for (int index = first + 1; index <= last; index++) {
							renderer.drawString(strings.list24[index], 30, 95 + row * 15, 0);

							// Each row shows the level divided by its row number, so level 6 gives
							// 6, 3 and 2; a negative result prints as a dash.
							int value = skillLevel / (row + 1);
							game.textRenderer.drawString(value < 0 ? "-" : "" + value, 120, 95 + row * 15, 0);
							row++;
						}

						if (selection >= 0) {
							int statIndex = skillPages[skillPage] + 40;
							// A skill can be raised while unit.skillPoints is positive and the
							// value is below 25. It can be lowered only while it is above the saved
							// value.
							arrowRightVisible = unit.skillPoints > 0 && unit.stats.values[statIndex] < 25;
							arrowLeftVisible = unit.stats.values[statIndex] > savedValues[0];
							drawScrollArrows(g, 118, 87, 10, false);
							g.setClip(0, 0, 240, 320);
							g.drawImage(game.tileImages[5], 10, 92 + selection * 15, 0);
						}
						break;
					}
				}

				drawSideArrows(g, 0, 1, true);
				return;

			case 13:
				g.setClip(0, 0, 240, 320);
				g.drawImage(game.backBuffer, 0, 0, 0);

				drawHeader(g);

				drawSideArrows(g, 0, 1, false);

				if (subMode != -1) {
					g.setClip(0, 0, 240, 320);
					renderer.drawString(strings.list21[4], 120, 160, 3);
					drawSideArrows(g, -1, 1, true);
					return;
				}
				if (!unitChosen) {
					g.setClip(0, 0, 240, 320);
					g.drawImage(game.tileImages[5], 20, 20 + 15 * selection, 0);
					for (int i = 0; i < game.playerUnits.size(); i++) {
						Unit member = (Unit) game.playerUnits.elementAt(i);
						renderer.drawString(member.name, 50, 20 + 15 * i, 0);
					}
					break;
				}
				drawScrollArrows(g, 45, 17, 110, false);

				g.setClip(0, 0, 240, 320);
				game.textRenderer.drawString((equipIndex + 1) + "/" + items.size(), 30, 9, 8);
				g.setClip(0, 0, 240, 320);
				renderer.drawString(strings.list27[selectedItem.typeId], 135, 8, 17);
				if (unit != null) {
					g.setClip(0, 0, 240, 320);
					try {
						g.drawImage(game.tileImages[GameTables.unitFrames[unit.type][9]], 90, 26, 0);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					if (labelLines != null)
						g.setClip(0, 0, 240, 320);
					renderer.drawLinesScrolled(labelLines, 20, 85, 100, 0, 0, true);
					if (oldValueLines != null)
						renderer.drawLinesScrolled(oldValueLines, 120, 85, 100, 0, 8, true);
					if (newValueLines != null)
						renderer.drawLinesScrolled(newValueLines, 160, 85, 100, 0, 8, true);
					if (signLines != null)
						renderer.drawLinesScrolled(signLines, 130, 85, 100, 0, 0, true);
				}
				actionBlink++;
				if (actionBlink >= 10)
					actionBlink = 0;
				if (actionIndex >= 0) {
					g.setClip(0, 0, 240, 320);
					// The cursor moves 2 pixels left during half of each 10-frame blink cycle.
					g.drawImage(game.tileImages[5], 30 - actionBlink / 5 * 2, 170 + actionIndex * 10 - 11, 0);
				}
				for (int i = 0; i < selectedItem.actions.length; i++)
					game.textRenderer.drawString(strings.list19[selectedItem.actions[i]], 50, 160 + i * 10, 0);

				selectedItem.draw(g, 30, 25, game);
				// A green frame marks the item the unit already wears in the matching slot:
				// category 0 pairs with armour, category 1 with weapon.
				if (unit != null && (selectedItem.category == 0 && selectedItem == unit.armour
				        || selectedItem.category == 1 && selectedItem == unit.weapon)) {
					g.setClip(0, 0, 240, 320);
					g.setColor(63, 255, 17);
					g.drawRect(30, 25, 49, 49);
					return;
				}
				break;

			case 14:
				g.setClip(0, 0, 240, 320);
				g.drawImage(game.backBuffer, 0, 0, 0);

				drawSideArrows(g, 0, 1, false);
				if (subMode != -1) {
					renderer.drawString(strings.list21[1], 120, 160, 3);
					drawSideArrows(g, -1, 1, true);
					return;
				}
				g.setClip(25, 25, 16, 16);
				candidate.draw(g, 9, 9, game);
				g.setClip(0, 0, 240, 320);
				game.textRenderer.drawString(strings.list27[candidate.typeId], 70, 10, 0);
				game.textRenderer.drawString("" + (itemIndex + 1), 29, 9, 8);
				game.textRenderer.drawString(" / " + items.size(), 29, 9, 0);
				if (itemIndex <= 0)
					arrowLeftVisible = false;
				else
					arrowLeftVisible = true;
				if (itemIndex >= items.size() - 1)
					arrowRightVisible = false;
				else
					arrowRightVisible = true;
				renderer.drawLinesScrolled(lines, 9, 50, 100, 0, 0, true);

				drawScrollArrows(g, 20, 33, 25, false);
				return;

			case 15: {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 320);
				if (subMode >= 0) {
					drawSideArrows(g, -1, 1, true);
					switch (subMode) {
						case 0:
							g.setClip(9, 9, 222, 302);
							// The message depends on selection: 2 when the buy list is empty, 3
							// when the sell list is empty.
							renderer.drawString(strings.list21[2 + selection], 120, 160, 3);
							drawCardFrame(g);
							return;

						case 1:
							g.setClip(9, 9, 222, 302);
							renderer.drawString(strings.list21[5], 120, 160, 3);
							drawCardFrame(g);
							return;
						default:
							break;
					}
				}
				if (!browsing) {
					g.setClip(9, 9, 222, 302);
					for (int i = 0; i < 2; i++)
						renderer.drawString(strings.list22[i], 130, 90 + 15 * i, 17);
					cursorBlink++;
					if (cursorBlink >= 10)
						cursorBlink = 0;
					g.setClip(9, 9, 222, 302);
					g.drawImage(game.tileImages[5], 93 - cursorBlink / 5 * 2, 87 + 15 * selection, 0);

					drawCardFrame(g);
					drawSideArrows(g, 0, 1, false);
					return;
				}

				// Shows the sprite of the unit found from the item's level(), or a note for types
				// up to 35 when no unit was found.
				if (compareUnit != null) {
					g.setClip(67, 70, 20, 20);
					g.drawImage(game.tileImages[GameTables.unitFrames[compareUnit.type][9]], 67, 70, 0);
				} else if (selectedItem.typeId <= 35)
					renderer.drawString(strings.list21[7], 120, 95, 1);
				if (lines != null)
					renderer.drawLinesScrolled(lines, 19, 80, 100, 0, 0, true);
				else {
					g.setClip(9, 9, 222, 302);
					if (labelLines != null)
						renderer.drawLinesScrolled(labelLines, 20, 100, 100, 0, 0, true);
					if (oldValueLines != null)
						renderer.drawLinesScrolled(oldValueLines, 100, 100, 100, 0, 8, true);
					if (newValueLines != null)
						renderer.drawLinesScrolled(newValueLines, 145, 100, 100, 0, 8, true);
					if (signLines != null)
						renderer.drawLinesScrolled(signLines, 105, 100, 100, 0, 0, true);
				}
				if (shopIndex > 0)
					arrowLeftVisible = true;
				else
					arrowLeftVisible = false;
				if (shopIndex < items.size() - 1)
					arrowRightVisible = true;
				else
					arrowRightVisible = false;
				g.setClip(9, 9, 222, 302);
				game.textRenderer.drawString((shopIndex + 1) + "/" + items.size(), 39, 10, 8);
				drawScrollArrows(g, 24, 32, 192, false);
				g.setClip(9, 9, 222, 302);
				renderer.drawString(strings.list27[selectedItem.typeId], 140, 15, 17);
				selectedItem.draw(g, 15, 40, game);

				if (compareUnit != null
				        && (selectedItem == compareUnit.armour || selectedItem == compareUnit.weapon)) {
					g.setClip(15, 40, 50, 50);
					g.setColor(0, 255, 0);
					g.drawRect(15, 40, 49, 49);
				}
				drawCardFrame(g);
				int price;
				// Buying shows the full cost, plus a warning when the score cannot pay it; selling
				// shows half the cost.
				if (selection == 0) {
					game.textRenderer.drawString(strings.list22[6], 90, 10, 1);
					price = selectedItem.totalCost();
					if (selectedItem.totalCost() > game.accumulatedScore) {
						game.textRenderer.drawString(strings.list22[5], 120, 296, 1);
						drawSideArrows(g, -1, 1, false);
					} else
						drawSideArrows(g, 0, 1, false);
				} else {
					price = selectedItem.totalCost() / 2;
					game.textRenderer.drawString(strings.list22[7], 90, 10, 1);
					drawSideArrows(g, 0, 1, false);
				}

				g.setClip(9, 9, 222, 302);
				game.textRenderer.drawString(strings.list22[2], 80, 39, 0);
				game.textRenderer.drawString(strings.list22[3], 80, 53, 0);
				game.textRenderer.drawString("" + game.accumulatedScore, 211, 39, 8);
				game.textRenderer.drawString("" + price, 211, 53, 8);
				return;
			}

			case 16:
				counter++;
				if (counter != 5 && counter >= 10)
					counter = 0;
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				renderer.drawString(GameTables.CAMP_MENU_TEXT[0], 130, 30, 17);
				for (int i = 0; i < 3; i++)
					renderer.drawString(GameTables.CAMP_MENU_TEXT[i + 1], 130, 90 + 15 * i, 17);
				cursorBlink++;
				if (cursorBlink >= 10)
					cursorBlink = 0;
				g.setClip(9, 9, 222, 302);
				g.drawImage(game.tileImages[5], 70 - cursorBlink / 5 * 2, 87 + 15 * selection, 0);

				drawCardFrame(g);
				drawSideArrows(g, 0, 1, false);
				return;

			case 18:
				g.setClip(9, 9, 222, 302);
				g.setColor(0, 0, 0);
				g.fillRect(9, 9, 222, 302);

				drawHeader(g);
				if (firstUnit == null)
					return;
				TextRenderer.setGraphics(g);
				drawSideArrows(g, 0, 1, true);
				if (!browsing) {
					g.setClip(0, 0, 240, 320);
					g.setClip(0, 0, 240, 320);
					g.drawImage(game.tileImages[10], 9, 30, 0);
					g.drawImage(game.tileImages[10], 129, 30, 0);
					g.drawImage(game.tileImages[10], 9, 138, 0);
					g.drawImage(game.tileImages[10], 129, 138, 0);

					renderer.drawString(strings.list23[1], 120, 13, 17);

					g.drawImage(game.tileImages[5], 100, 10, 17);
					return;
				}
				switch (rewardMode) {
					case 1:
						g.setClip(0, 0, 240, 320);
						g.drawImage(game.tileImages[10], 9, 30, 0);
						g.drawImage(game.tileImages[10], 129, 30, 0);
						g.drawImage(game.tileImages[10], 9, 138, 0);
						g.drawImage(game.tileImages[10], 129, 138, 0);
						if (textId == -1)
							renderer.drawString(strings.list5[17], 120, 165, 17);
						break;
					default:
						break;
				}
				return;

			case 19:
				g.drawImage(game.backBuffer, 0, 0, 0);
				g.drawImage(game.tileImages[5],
				        120 - game.textRenderer.measureWidth(strings.list10[selection + 1]) / 2 - 3, 30 + selection * 11 - 3, 24);
				for (int i = 0; i < 12; i++)
					game.textRenderer.drawString(strings.list10[i + 1], 120, 30 + 11 * i, 17);
				drawSideArrows(g, 0, 1, true);
				return;

			case 21: {
				int row = 0;
				g.drawImage(game.backBuffer, 0, 0, 0);
				// Reward view: after the optional bonus lines, each row sits 13 pixels below the
				// previous one, and item and recruit lists are drawn as two scrolled columns.
				if (isReward) {
					drawSideArrows(g, -1, 0, true);
					if (bonusValue != 0) {
						g.setClip(0, 0, 240, 320);
						renderer.drawString("\u6218\u6597\u80dc\u5229\uff01", 120, 40, 17);
						row = 2;
						renderer.drawString(strings.list5[7], 120, 56, 17);
						row++;
						renderer.drawString(strings.list5[9], 20, 69, 0);
						renderer.drawString("" + bonusValue, 220, 69, 24);
						row++;
					}
					g.setClip(0, 0, 240, 320);
					renderer.drawString(strings.list5[8], 20, 30 + row * 13, 0);

					g.setClip(0, 0, 240, 320);
					renderer.drawString("" + rewardValue, 220, 30 + row * 13, 24);
					row++;
					if (labelLines != null) {
						row++;
						g.setClip(0, 0, 240, 320);
						renderer.drawString(strings.list5[10], 20, 25 + row * 13, 0);
						TextRenderer.setGraphics(g);

						g.setClip(0, 0, 240, 320);
						renderer.drawLinesScrolled(labelLines, 14, 120, viewHeight, scrollOffset, 0, true);

						g.setClip(0, 0, 240, 320);
						renderer.drawLinesScrolled(oldValueLines, 221, 120, viewHeight, scrollOffset, 24, true);
						drawVerticalArrows(g, 120, 120, viewHeight, false);
						return;
					}
					break;
				}
				drawSideArrows(g, 0, 1, true);
				g.setClip(0, 0, 240, 320);
				renderer.drawLinesScrolled(lines, 120, 80, 80, 0, 17, true);
				return;
			}

			case 22:
				g.drawImage(game.backBuffer, 0, 0, 0);
				// Messages are numbered 1 to 18.
				renderer.drawString("" + (selection + 1) + "/" + 18, 54, 9, 8);

				renderer.drawLinesScrolled(lines, 115, 40, viewHeight, scrollOffset, 1, true);
				drawVerticalArrows(g, 120, 40, viewHeight, false);
				drawScrollArrows(g, 20, 16, 45, false);
				drawSideArrows(g, -1, 1, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Handles one frame of input for the scene, using the key flags on game to move selections,
	 * open child screens or close this one.
	 */
	public final void update() {
		switch (sceneId) {
			case 0:
				if (!game.menuVisible)
					game.menuVisible = true;
				// Input is ignored until the slide finishes, which takes 140 / 20 = 7 frames.
				if (game.leftPressed && menuSlide == 0) {
					lastIndex = selection;
					selection--;
					// index 3 is not a menu entry
					if (selection == 3)
						selection--;
					if (selection < 0)
						selection = 7;
					// With audioSettings[0] at -1, entries 1 and 2 are skipped: left from 4 passes
					// 3 and lands on 0, and right from 0 lands on 4.
					if (game.audioSettings[0] == -1 && selection == 2)
						selection = 0;
					menuSlide = -140;
					menuSlidePrev = 0;
				}
				if (game.rightPressed && menuSlide == 0) {
					lastIndex = selection;
					selection++;
					if (selection == 3)
						selection++;
					if (selection > 7)
						selection = 0;
					if (game.audioSettings[0] == -1 && selection == 1)
						selection = 4;
					menuSlide = 140;
					menuSlidePrev = 0;
				}

				selectedIndex = selection;
				prevIndex = lastIndex;
				if (menuSlide > 0) {
					menuSlide -= 20;
					menuSlidePrev -= 20;
				}
				if (menuSlide < 0) {
					menuSlide += 20;
					menuSlidePrev += 20;
				}
				if (game.firePressed || game.leftSoftPressed) {
					menuSlide = 0;
					menuSlidePrev = -140;
					switch (selection) {
						case 0:
							exit();
							game.resetGame();
							game.exitState();
							break;

						case 1:
							exit();
							game.loadGame();
							break;

						case 2:
							// Each sub-screen gets this menu drawn into the back buffer and dimmed
							// as its backdrop. ready is cleared so the menu is rebuilt when it
							// shows again.
							ready = false;
							drawBackground(game.backGraphics);
							game.applyColorFilter(game.backGraphics, 6, 6, 6, 60);
							game.loadScreen.enter();
							break;

						case 4:
							ready = false;
							drawBackground(game.backGraphics);
							game.applyColorFilter(game.backGraphics, 2, 3, 1, 60);
							game.optionsScreen.enter();
							break;

						case 5:
							ready = false;
							drawBackground(game.backGraphics);
							game.applyColorFilter(game.backGraphics, 2, 3, 1, 60);
							game.helpScreen.enter();
							break;

						case 6:
							ready = false;
							drawBackground(game.backGraphics);
							game.applyColorFilter(game.backGraphics, 2, 3, 1, 60);
							game.aboutScreen.enter();
							break;

						case 7:
							game.midlet.exitApp();
							break;
						default:
							break;
					}
				}
				break;

			case 1:
				// The cancel key opens the battle menu over a dimmed copy of the map.
				if (game.rightSoftPressed) {
					render(game.backGraphics);
					game.applyColorFilter(game.backGraphics, 6, 6, 6, 60);
					ready = false;
					game.gameMenu.enter();
					return;
				}
				if (!moving) {
					if (game.leftSoftPressed || game.firePressed) {
						moveFrom = mapPosition;
						moveTo = mapCursor;
						// Confirming the current location skips the slide by starting at tick 10.
						if (moveFrom == moveTo)
							moveTicks = 10;
						else
							moveTicks = 0;
						moving = true;
						return;
					}
					// locations 0..2 are groups; the others belong to a group four at a time
					int group = mapCursor < 3 ? mapCursor : (mapCursor - 3) / 4;
					// Example: location 9 lies in group (9 - 3) / 4 = 1, slot (9 - 3) % 4 = 2.
					int slot = mapCursor < 3 ? -1 : (mapCursor - 3) % 4;
					// Up from a location jumps to its group when that group is unlocked; up from a
					// group cycles back through groups 2..0 until one is unlocked. The cursor is
					// rebuilt from group and slot, so a location in a locked group stays where it
					// is.
					if (game.upPressed) {
						if (slot != -1) {
							if (game.unlockedLocations[group] != 0)
								slot = -1;
						} else {
							do {
								if (--group < 0)
									group = 2;
							} while (game.unlockedLocations[group] == 0);
						}
						mapCursor = slot == -1 ? group : group * 4 + slot + 3;
						return;
					}
					if (game.downPressed) {
						if (slot != -1) {
							if (game.unlockedLocations[group] != 0)
								slot = -1;
						} else {
							do {
								if (++group > 2)
									group = 0;
							} while (game.unlockedLocations[group] == 0);
						}
						mapCursor = slot == -1 ? group : group * 4 + slot + 3;
						return;
					}
					// Left and right step through all 13 locations, wrapping around and skipping
					// locked ones.
					if (game.leftPressed) {
						do {
							mapCursor--;
							if (mapCursor < 0)
								mapCursor = 12;
						} while (game.unlockedLocations[mapCursor] == 0);
						return;
					}
					if (game.rightPressed) {
						do {
							mapCursor++;
							if (mapCursor >= 13)
								mapCursor = 0;
						} while (game.unlockedLocations[mapCursor] == 0);
						return;
					}
					break;
				}
				moveTicks++;
				// After 15 ticks the party arrives. Locations 1 and up start checkpoint mapCursor
				// - 1 with gameState 5 and leave the map; location 0 opens campScreen.
				if (moveTicks > 15) {
					mapPosition = moveTo;
					moving = false;
					moveTicks = 0;
					if (mapCursor >= 1) {
						game.checkpointId = mapCursor - 1;
						game.checkpointCount = mapPositions[mapCursor][2];
						game.gameState = 5;
						exit();
						game.exitState();
						return;
					}
					game.campScreen.enter();
					return;
				}
				// Any key jumps to tick 15, so arrival happens on the next frame.
				if (game.anyKeyPressed) {
					moveTicks = 15;
					return;
				}
				break;

			case 2:
				if (game.upPressed)
					selection--;
				if (game.downPressed)
					selection++;
				// Two rows that wrap: -1 becomes 1 and 2 becomes 0.
				selection = (selection + 2) % 2;
				switch (selection) {
					case 0: {
						// Volume moves in steps of 20 and is clamped to 0..100; setMusicVolume is
						// called only when the value actually changed.
						byte previous = game.audioSettings[2];
						if (game.leftPressed)
							game.audioSettings[2] -= 20;
						if (game.rightPressed)
							game.audioSettings[2] += 20;
						if (game.audioSettings[2] < 0)
							game.audioSettings[2] = 0;
						if (game.audioSettings[2] >= 100)
							game.audioSettings[2] = 100;
						if (previous != game.audioSettings[2])
							game.setMusicVolume(game.audioSettings[2]);
						break;
					}

					case 1:
						if (game.leftPressed)
							game.audioSettings[3] = 0;
						if (game.rightPressed)
							game.audioSettings[3] = 1;
						break;
					default:
						break;
				}

				if (game.rightSoftPressed || game.leftSoftPressed || game.firePressed) {
					exit();
					return;
				}
				break;

			case 3:
				// Manual scrolling while idle. In busy mode the text scrolls one pixel per frame
				// until counter reaches the text height, and then the screen closes.
				if (!game.busy)
					updateScroll();
				else if (counter < lines.length * renderer.getLineHeight())
					counter++;
				else
					exit();
				if (isAtScrollEnd) {
					game.advanceCheat(0);
					game.advanceCheat(14);
				}
				if (game.rightSoftPressed || game.leftSoftPressed || game.firePressed) {
					exit();
					return;
				}
				break;

			case 4:
				updateScroll();
				if (game.rightSoftPressed || game.leftSoftPressed || game.firePressed) {
					exit();
					return;
				}
				break;

			case 5: {
				if (!game.gameMenuOpen)
					game.gameMenuOpen = true;

				game.advanceCheat(3);
				game.advanceCheat(5);
				game.advanceCheat(8);
				game.advanceCheat(7);
				game.advanceCheat(10);

				if (game.upPressed)
					selection--;
				if (game.downPressed)
					selection++;
				int last = menuItems.length - 1;
				if (selection < 0)
					selection = last;
				else if (selection > last)
					selection = 0;
				// confirmCount turns positive once the confirmation opened below has been
				// accepted, since scene 21 raises it on acceptance. Entry 8 then closes every
				// screen and returns to the main menu, and entry 9 quits.
				if (game.confirmCount > 0) {
					switch (menuItems[selection]) {
						case 8:
							game.confirmCount = 0;
							selection = 0;
							while (game.screenStack.size() > 0)
								((Script) game.screenStack.elementAt(0)).exit();
							game.resetActionFlags();
							game.menuScreen.enter();
							break;

						case 9:
							game.midlet.exitApp();
							break;
						default:
							break;
					}
				}
				if (game.rightSoftPressed) {
					exit();
					return;
				}
				if (!game.firePressed && !game.leftSoftPressed)
					break;
				switch (menuItems[selection]) {
					case 0:
						exit();
						game.gameMenuOpen = false;
						break;

					case 1:
						game.questScreen.enter();
						game.gameMenuOpen = false;
						break;

					case 2:
						ready = false;
						game.characterScreen.enter();
						game.gameMenuOpen = false;
						break;

					case 3:
						ready = false;
						game.equipmentScreen.enter();
						game.gameMenuOpen = false;
						break;

					case 4:
						ready = false;
						game.saveScreen.enter();
						game.gameMenuOpen = false;
						break;

					case 5:
						ready = false;
						game.loadScreen.enter();
						game.gameMenuOpen = false;
						break;

					case 6:
						ready = false;
						game.optionsScreen.enter();
						game.gameMenuOpen = false;
						break;

					case 7:
						ready = false;
						game.messageListScreen.enter();
						game.gameMenuOpen = false;
						break;

					// Entries 8 and 9 only open a confirmation through game.confirmScreen and
					// return; the answer is read on a later frame through confirmCount.
					case 8:
						ready = false;
						game.confirmCount = 0;
						game.confirmScreen.setText(strings.list5[12]);
						game.confirmScreen.enter();
						game.gameMenuOpen = false;
						return;

					case 9:
						ready = false;
						game.confirmCount = 0;
						game.confirmScreen.setText(strings.list5[12]);
						game.confirmScreen.enter();
						game.gameMenuOpen = false;
						return;

					case 10:
						ready = false;
						game.locationScreen.enter();
						game.gameMenuOpen = false;
						break;
					default:
						break;
				}
				return;
			}

			case 6:
				if (game.rightSoftPressed) {
					exit();
					return;
				}
				// Next advances two lines, matching the two-line window. Past the page's end it
				// moves to the next page, or closes after the last page.
				if (game.leftSoftPressed || game.firePressed || game.downPressed) {
					scrollPos += 2;
					if (scrollPos >= lineLimit) {
						pageIndex++;
						if (pageIndex >= GameTables.DIALOG_PAGES[textId].length) {
							exit();
							return;
						}
						scrollPos = 0;
						lineLimit = pageLines[pageIndex].length;
					}
				}
				if (game.upPressed) {
					scrollPos -= 2;
					if (scrollPos < 0)
						if (pageIndex > 0) {
							pageIndex--;
							lineLimit = pageLines[pageIndex].length;
							// Up from the top of a page goes to the last two-line step of the
							// previous page: 5 lines give scrollPos (5 - 1) / 2 * 2 = 4.
							scrollPos = (lineLimit - 1) / 2 * 2;
						} else
							scrollPos = 0;
				}
				if (game.leftPressed)
					if (pageIndex > 0) {
						pageIndex--;
						scrollPos = 0;
						lineLimit = pageLines[pageIndex].length;
					} else
						scrollPos = 0;
				if (game.rightPressed) {
					pageIndex++;
					if (pageIndex >= GameTables.DIALOG_PAGES[textId].length) {
						exit();
						return;
					}
					scrollPos = 0;
					lineLimit = pageLines[pageIndex].length;
					return;
				}
				break;

			case 7:
				updateScroll();
				if (game.rightSoftPressed || game.leftSoftPressed || game.firePressed) {
					exit();
					return;
				}
				break;

			case 9: {
				if (subMode >= 0) {
					switch (subMode) {
						case 0:
							if (game.rightSoftPressed || game.leftSoftPressed || game.firePressed)
								exit();
							break;
						default:
							break;
					}
					return;
				}
				int previous = slotIndex;

				// The slot cannot change while an overwrite is being confirmed.
				if (!confirmOverwrite) {
					if (game.leftPressed)
						slotIndex--;
					else if (game.rightPressed)
						slotIndex++;
					if (slotIndex < 0)
						slotIndex = 0;
					else if (slotIndex >= 5)
						slotIndex = 4;
				}

				if (previous != slotIndex)
					loadSlotSummary((byte) slotIndex);

				// Fire on an empty slot saves at once. On a filled slot the first press asks for
				// confirmation and the second press saves; the slot summary is reread after
				// saving.
				if (game.leftSoftPressed || game.firePressed)
					if (slotPreview == null || confirmOverwrite) {
						confirmChoice((byte) slotIndex);
						loadSlotSummary((byte) slotIndex);
						confirmOverwrite = false;
					} else
						confirmOverwrite = true;

				// Cancel backs out of the confirmation before it closes the screen.
				if (game.rightSoftPressed) {
					if (confirmOverwrite)
						confirmOverwrite = false;
					else
						exit();
					return;
				}
				break;
			}

			case 10: {
				int previous = slotIndex;

				if (game.leftPressed)
					slotIndex--;
				else if (game.rightPressed)
					slotIndex++;

				if (slotIndex < 0)
					slotIndex = 0;
				else if (slotIndex >= choiceCount)
					slotIndex = choiceCount - 1;

				if (previous != slotIndex)
					loadSlotSummary((byte) slotIndex);

				// Only filled slots can be loaded.
				if ((game.leftSoftPressed || game.firePressed) && slotPreview != null)
					previewChoice((byte) slotIndex);

				if (game.rightSoftPressed) {
					exit();
					return;
				}
				break;
			}

			case 11:
				if (game.upPressed) {
					// Switching between the two categories rebuilds the list; pressing past either
					// end only clamps.
					categoryId--;
					if (categoryId < 1)
						categoryId = 1;
					else
						loadQuests();
				} else if (game.downPressed) {
					categoryId++;
					if (categoryId > 2)
						categoryId = 2;
					else
						loadQuests();
				} else if (game.rightPressed && items.size() > 0) {
					// The quest text is reread only when the index actually moved.
					listIndex++;
					if (listIndex >= items.size())
						listIndex = items.size() - 1;
					else
						loadQuestText();
				} else if (game.leftPressed && items.size() > 0) {
					listIndex--;
					if (listIndex < 0)
						listIndex = 0;
					else
						loadQuestText();
				}
				if (game.rightSoftPressed || game.firePressed || game.leftSoftPressed) {
					exit();
					lines = null;
					return;
				}
				break;

			case 12:
				// Unit selection: left and right switch units and reset the view, and fire opens
				// page browsing.
				if (selection == -2) {
					if (game.rightSoftPressed) {
						exit();
						return;
					}
					if (!game.leftSoftPressed && !game.firePressed) {
						if (game.rightPressed && unitIndex < items.size() - 1) {
							unitIndex++;
							openCharacter();
							return;
						}
						if (game.leftPressed && unitIndex > 0) {
							unitIndex--;
							openCharacter();
							return;
						}
						return;
					}
					loadSkillText(0, 0);
					selection = -1;
					return;
				}
				if (selection == -1) {
					game.advanceCheat(11);
					game.advanceCheat(4);
					game.advanceCheat(13);
					if (game.rightSoftPressed) {
						if (items.size() > 1) {
							if (items.size() > 1) {
								selection = -2;
								lines = renderer.wrapTextCopy(strings.list5[18], 120);
								return;
							}
							selection = -1;
							loadSkillText(0, 0);
							return;
						}
						exit();
						return;
					}
					// Fire starts editing the shown page, saving the points and values that cancel
					// restores and that limit lowering.
					if (game.leftSoftPressed || game.firePressed) {
						if (skillPage == 0) {
							savedStatPoints = unit.statPoints;
							for (int stat = 9; stat <= 13; stat++)
								savedValues[stat - 9] = unit.baseStats.values[stat];
							selection = 0;
							loadSkillText(skillPages[skillPage], 1);
						} else {
							savedSkillPoints = unit.skillPoints;
							savedValues[0] = unit.baseStats.values[40 + skillPages[skillPage]];
							selection = 0;
							loadSkillText(skillPages[skillPage] + 1, 1);
						}
					}
					if (game.rightPressed && skillPage < skillPages.length - 1) {
						skillPage++;
						// Skill pages read text group skillPages[p] + 1; the stats page reads
						// group 0.
						loadSkillText(skillPages[skillPage] + (skillPage == 0 ? 0 : 1), 0);
					}
					if (game.leftPressed && skillPage > 0) {
						skillPage--;
						loadSkillText(skillPages[skillPage] + (skillPage == 0 ? 0 : 1), 0);
					}
					return;
				}
				if (skillPage == 0)
					game.advanceCheat(1);
				else
					game.advanceCheat(2);
				if (game.rightSoftPressed) {
					// restore the values saved when editing began
					if (skillPage == 0) {
						unit.statPoints = savedStatPoints;
						for (int stat = 9; stat <= 13; stat++)
							unit.baseStats.values[stat] = savedValues[stat - 9];
						loadSkillText(skillPages[skillPage], 0);
					} else {
						unit.skillPoints = savedSkillPoints;
						unit.baseStats.values[40 + skillPages[skillPage]] = savedValues[0];
						loadSkillText(skillPages[skillPage] + 1, 0);
					}
					unit.refreshStats();
					pointsChanged = false;
					selection = -1;
					return;
				}
				// Row movement wraps within the page: five stat rows, or the skill's row count
				// from skillGroups.
				if (!game.leftSoftPressed && !game.firePressed) {
					int maxRow = 4;
					if (skillPage != 0)
						maxRow = skillGroups[skillPages[skillPage]][1] - 1;
					int previous = selection;
					if (game.upPressed)
						selection--;
					if (game.downPressed)
						selection++;
					if (selection < 0)
						selection = maxRow;
					if (selection > maxRow)
						selection = 0;

					switch (skillPage) {
						case 0:
							if (previous != selection) {
								loadSkillText(skillPages[skillPage], selection + 1);
								return;
							}
							// Raising a stat spends one stat point, and lowering refunds one
							// but never below the value saved when editing began. rightPressed or
							// rightArrowTouched raises; leftPressed or leftArrowTouched lowers.
							if ((game.rightPressed || game.rightArrowTouched) && unit.statPoints > 0) {
								unit.baseStats.values[9 + selection]++;
								unit.statPoints--;
								unit.refreshStats();
							}
							if (!game.leftPressed && !game.leftArrowTouched
							        || savedValues[selection] >= unit.baseStats.values[9 + selection])
								return;
							unit.baseStats.values[9 + selection]--;
							unit.statPoints++;
							unit.refreshStats();
							return;

						default: {
							if (previous != selection) {
								loadSkillText(skillPages[skillPage] + 1, selection + 1);
								return;
							}
							int statIndex = skillPages[skillPage] + 40;
							// Skills spend unit.skillPoints and stop at 25.
							if ((game.rightPressed || game.rightArrowTouched) && unit.skillPoints > 0
							        && unit.baseStats.values[statIndex] < 25) {
								unit.baseStats.values[statIndex]++;
								unit.skillPoints--;
								unit.refreshStats();
							}
							if (!game.leftPressed && !game.leftArrowTouched
							        || unit.baseStats.values[statIndex] <= savedValues[0])
								return;
							unit.baseStats.values[statIndex]--;
							unit.skillPoints++;
							unit.refreshStats();
							return;
						}
					}
				}
				// Confirm keeps the changes and, if the remaining points differ from the saved
				// ones, shows the changed-points notice for 20 frames.
				unit.refreshStats();
				counter = 20;
				if (skillPage == 0) {
					if (unit.statPoints != savedStatPoints)
						pointsChanged = true;
				} else if (unit.skillPoints != savedSkillPoints)
					pointsChanged = true;
				if (items.size() > 1) {
					selection = -2;
					lines = renderer.wrapTextCopy(strings.list5[18], 120);
					return;
				}
				selection = -1;
				loadSkillText(0, 0);
				return;

			case 13:
				if (subMode != -1) {
					if (game.firePressed || game.leftSoftPressed || game.rightSoftPressed) {
						unitChosen = false;
						subMode = -1;
					}
					return;
				}
				game.advanceCheat(9);
				// Cancel leaves the item view, or, with no unit chosen, refreshes every unit's
				// stats and closes.
				if (game.rightSoftPressed) {
					if (unitChosen)
						unitChosen = false;
					else {
						Enumeration enumeration = game.playerUnits.elements();
						while (enumeration.hasMoreElements())
							((Unit) enumeration.nextElement()).refreshStats();
						exit();
					}
				}
				if (!unitChosen) {
					if (game.upPressed)
						selection--;
					if (game.downPressed)
						selection++;
					if (selection < 0)
						selection = 0;
					else if (selection >= game.playerUnits.size())
						selection = game.playerUnits.size() - 1;
					if (!game.firePressed && !game.leftSoftPressed)
						break;
					unitChosen = true;
					unit = (Unit) game.playerUnits.elementAt(selection);
					// Builds the list of items this unit may use and preloads their images, as
					// prepare does.
					collectEquipment(unit);

					if (items.size() > 0) {
						Enumeration enumeration = items.elements();
						while (enumeration.hasMoreElements()) {
							Item item = (Item) enumeration.nextElement();
							if (item.typeId >= 18 && item.typeId < 24) {
								game.imageLoader.requestRange(212, 212);
								continue;
							}
							if (item.typeId >= 24 && item.typeId < 27) {
								game.imageLoader.requestRange(213, 213);
								continue;
							}
							if (item.typeId >= 27 && item.typeId < 30) {
								game.imageLoader.requestRange(214, 214);
								continue;
							}
							if (item.typeId >= 30 && item.typeId < 36) {
								game.imageLoader.requestRange(215, 215);
								continue;
							}
							if (item.typeId >= 36 && item.typeId < 41) {
								game.imageLoader.requestRange(194 + item.typeId - 14, 194 + item.typeId - 14);
								continue;
							}
							game.imageLoader.requestRange(194 + item.typeId, 194 + item.typeId);
						}
						game.imageLoader.requestRange(216, 216);
						game.imageLoader.requestRange(179, 193);
						game.imageLoader.enter();
						equipIndex = 0;
						selectItem();
						return;
					}
					subMode = 1;
					return;
				}
				cursorBlink++;
				if (cursorBlink >= 10)
					cursorBlink = 0;
				if (game.leftPressed && equipIndex > 0) {
					equipIndex--;
					selectItem();
					return;
				}
				if (game.rightPressed && equipIndex < items.size() - 1) {
					equipIndex++;
					selectItem();
					return;
				}
				if (game.upPressed && actionIndex > 0)
					actionIndex--;
				if (game.downPressed && actionIndex < selectedItem.actions.length - 1)
					actionIndex++;
				// Fire runs the chosen action of the item, passing this script to execute.
				if (!game.firePressed && !game.leftSoftPressed || actionIndex == -1)
					break;
				selectedItem.execute(actionIndex, this);
				return;

			case 14:
				game.advanceCheat(6);
				if (game.rightSoftPressed)
					exit();
				if (subMode != -1)
					return;
				if (game.leftPressed && itemIndex > 0) {
					itemIndex--;
					showItemDescription();
					return;
				}
				if (game.rightPressed && itemIndex < items.size() - 1) {
					itemIndex++;
					showItemDescription();
					return;
				}
				if (!game.firePressed && !game.leftSoftPressed)
					break;
				// Fire calls attach on the candidate in mode 0 or detach in mode 1, each with the
				// selected container, and then closes.
				if (filterMode == 0) {
					candidate.attach(selectedItem);
					exit();
					return;
				}
				if (filterMode == 1) {
					candidate.detach(selectedItem);
					exit();
					return;
				}
				break;

			case 15:
				if (subMode != -1) {
					if (game.leftSoftPressed || game.firePressed || game.rightSoftPressed)
						subMode = -1;
					return;
				}
				if (game.rightSoftPressed) {
					if (browsing) {
						browsing = false;
						return;
					}
					exit();
					return;
				}
				if (!browsing) {
					game.advanceCheat(12);
					if (game.upPressed && selection > 0)
						selection--;
					if (game.downPressed && selection < 1)
						selection++;
					if (!game.leftSoftPressed && !game.firePressed)
						break;
					// Opens the buy list (selection 0) or the sell list; an empty list shows the
					// subMode 0 message instead.
					shopIndex = 0;
					loadShopItems();
					if (items.size() <= 0) {
						subMode = 0;
						return;
					}
					browsing = true;
					selectedItem = (Item) items.elementAt(shopIndex);
					selectShopItem();
					return;
				}
				if (game.leftPressed && shopIndex > 0) {
					shopIndex--;
					selectShopItem();
					return;
				}
				if (game.rightPressed && shopIndex < items.size() - 1) {
					shopIndex++;
					selectShopItem();
					return;
				}
				if (selection == 0) {
					// buying
					if (game.confirmCount > 0) {
						game.confirmCount = 0;
						game.accumulatedScore -= selectedItem.totalCost();
						game.addItemByType(selectedItem.typeId);
						selectShopItem();
						return;
					}
					if (!game.leftSoftPressed && !game.firePressed || game.accumulatedScore < selectedItem.totalCost())
						break;
					// Asks for confirmation over a dimmed snapshot of game.shopScreen; the answer
					// arrives through confirmCount on a later frame.
					game.backGraphics.setClip(0, 0, 240, 320);
					game.shopScreen.render(game.backGraphics);
					game.applyColorFilter(game.backGraphics, 6, 6, 6, 60);
					game.confirmScreen.setText(strings.list5[16]);
					ready = false;
					game.confirmCount = 0;
					game.confirmScreen.enter();
					return;
				}
				// selling
				if (game.confirmCount > 0) {
					// Selling an equipped item needs a second confirmation. The first acceptance
					// leaves confirmCount at 1 and shows warning list5[15], which scene 21 accepts
					// only on key code 42; a second acceptance raises confirmCount to 2.
					if (game.confirmCount < 2 && unit != null
					        && (unit.armour == selectedItem || unit.weapon == selectedItem)) {
						game.confirmScreen.setText(strings.list5[15]);
						ready = false;
						game.confirmScreen.enter();
						return;
					}
					game.confirmCount = 0;
					// Unequips the item, refunds half its cost and removes it together with
					// everything in its slots.
					if (unit != null) {
						if (unit.armour == selectedItem)
							unit.armour = null;
						else if (unit.weapon == selectedItem)
							unit.weapon = null;
					}
					game.accumulatedScore += selectedItem.totalCost() / 2;
					for (int i = 0; i < selectedItem.slotCount; i++)
						if (selectedItem.slots[i] != null)
							game.slotItems.removeElement(selectedItem.slots[i]);
					game.slotItems.removeElement(selectedItem);
					game.equipment.removeElement(selectedItem);
					items.removeElement(selectedItem);
					// The cursor follows the shortened list; when nothing remains, the list closes
					// with the empty message.
					if (shopIndex >= items.size())
						shopIndex = items.size() - 1;
					if (shopIndex < 0) {
						browsing = false;
						subMode = 0;
						return;
					}
					selectShopItem();
					return;
				}
				if (!game.leftSoftPressed && !game.firePressed)
					break;
				game.backGraphics.setClip(0, 0, 240, 320);
				game.shopScreen.render(game.backGraphics);
				game.applyColorFilter(game.backGraphics, 6, 6, 6, 60);
				game.confirmScreen.setText(strings.list5[14]);
				ready = false;
				game.confirmCount = 0;
				game.confirmScreen.enter();
				return;

			case 16:
				if (game.rightSoftPressed) {
					render(game.backGraphics);
					game.applyColorFilter(game.backGraphics, 6, 6, 6, 60);
					game.gameMenu.enter();
					return;
				}
				if (game.upPressed)
					selection--;
				if (game.downPressed)
					selection++;
				// Three entries that wrap in both directions.
				if (selection < 0)
					selection = 2;
				if (selection >= 3)
					selection = 0;
				if (!game.leftSoftPressed && !game.firePressed)
					break;
				switch (selection) {
					case 0:
						ready = false;
						game.rewardScreen.enter();
						break;

					case 1:
						ready = false;
						game.shopScreen.enter();
						break;

					case 2:
						exit();
						return;
					default:
						break;
				}
				return;

			case 18:
				if (!browsing) {
					if (game.rightSoftPressed)
						exit();
					// Fire claims one pending reward. The first set flag among eventFlags 159..168
					// is cleared, progress is recorded in saveData, map location 3..12 is unlocked
					// in unlockedLocations, and dialog 82..91 is played; flag 165 also adds a new
					// Item(29) to equipment.
					rewardMode = 1;
					if (!game.leftSoftPressed && !game.firePressed)
						break;
					browsing = true;
					switch (rewardMode) {
						case 1:
							textId = -1;
							if (game.eventFlags[159] == 1) {
								game.saveData[1] = 2;
								game.saveData[15] = 1;
								game.eventFlags[159] = 0;
								textId = 82;
								game.unlockedLocations[3] = 1;
							} else if (game.eventFlags[160] == 1) {
								game.saveData[9] = 1;
								game.eventFlags[160] = 0;
								textId = 83;
								game.unlockedLocations[4] = 1;
							} else if (game.eventFlags[161] == 1) {
								game.saveData[16] = 1;
								game.eventFlags[161] = 0;
								textId = 84;
								game.unlockedLocations[5] = 1;
							} else if (game.eventFlags[162] == 1) {
								game.saveData[12] = 1;
								game.eventFlags[162] = 0;
								textId = 85;
								game.unlockedLocations[6] = 1;
							} else if (game.eventFlags[163] == 1) {
								game.saveData[17] = 1;
								game.eventFlags[163] = 0;
								textId = 86;
								game.unlockedLocations[7] = 1;
							} else if (game.eventFlags[164] == 1) {
								game.saveData[13] = 1;
								game.eventFlags[164] = 0;
								textId = 87;
								game.unlockedLocations[8] = 1;
							} else if (game.eventFlags[165] == 1) {
								game.saveData[18] = 1;
								game.eventFlags[165] = 0;
								textId = 88;
								game.equipment.addElement(new Item(29));
								game.unlockedLocations[9] = 1;
							} else if (game.eventFlags[166] == 1) {
								game.saveData[19] = 1;
								game.eventFlags[166] = 0;
								textId = 89;
								game.unlockedLocations[10] = 1;
							} else if (game.eventFlags[167] == 1) {
								game.saveData[21] = 1;
								game.eventFlags[167] = 0;
								textId = 90;
								game.unlockedLocations[11] = 1;
							} else if (game.eventFlags[168] == 1) {
								game.saveData[23] = 1;
								game.eventFlags[168] = 0;
								textId = 91;
								game.unlockedLocations[12] = 1;
							}

							if (textId >= 0) {
								game.dialogScreen.textId = textId;
								ready = false;
								// browsing returns to false so the next press checks the next
								// flag. When nothing is left, textId stays -1 and the empty
								// message is drawn.
								browsing = !browsing;
								game.dialogScreen.enter();
							}
							break;
						default:
							break;
					}
					return;
				}
				if (game.rightSoftPressed)
					browsing = false;
				updateScroll();
				if (!game.leftSoftPressed && !game.firePressed)
					break;
				browsing = false;
				return;

			case 19:
				if (game.upPressed)
					selection--;
				if (game.downPressed)
					selection++;
				if (selection < 0)
					selection = 11;
				if (selection >= 12)
					selection = 0;
				if (game.firePressed || game.leftSoftPressed) {
					// Jumps to the chosen checkpoint and closes both this screen and the battle
					// menu.
					game.checkpointId = selection;
					game.checkpointCount = 0;
					game.gameState = 5;
					exit();
					game.gameMenu.exit();
					game.exitState();
				}
				if (game.rightSoftPressed) {
					exit();
					return;
				}
				break;

			case 21:
				updateScroll();
				if (isReward) {
					if (!game.rightSoftPressed && !game.firePressed && !game.leftSoftPressed)
						break;
					exit();
					return;
				}
				// An identity comparison is enough because setText stores the very string passed
				// in. That warning is accepted only on key code 42, other messages on fire or
				// back; acceptance raises confirmCount and cancel resets it to 0.
				if (message == strings.list5[15]) {
					if (game.heldKey == 42) {
						game.confirmCount++;
						exit();
						return;
					}
				} else if (game.firePressed || game.leftSoftPressed) {
					game.confirmCount++;
					exit();
					return;
				}
				if (game.rightSoftPressed) {
					game.confirmCount = 0;
					exit();
					return;
				}
				break;

			case 22:
				// Messages run from 0 to 17; moving reloads the text and the scroll window.
				if (game.rightPressed && selection < 17) {
					selection++;
					loadMessage();
					return;
				}
				if (game.leftPressed && selection > 0) {
					selection--;
					loadMessage();
					return;
				}
				updateScroll();
				if (game.rightSoftPressed || game.leftSoftPressed || game.firePressed)
					exit();
				break;
			default:
				break;
		}
	}

	/**
	 * Paints the full-screen backdrop of the title menu or the map: a black fill, the centre
	 * picture and frame images along the edges.
	 */
	public final void drawBackground(Graphics g) {
		switch (sceneId) {
			case 0:
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);

				g.setColor(16711680);
				// A red border 3 pixels wider on each side, centred in the top 240 by 240 area.
				g.fillRect((240 - game.tileImages[11].getWidth()) / 2 - 3,
				        (240 - game.tileImages[11].getHeight()) / 2 - 3, game.tileImages[11].getWidth() + 6,
				        game.tileImages[11].getHeight() + 6);

				g.drawImage(game.tileImages[11], (240 - game.tileImages[11].getWidth()) / 2,
				        (240 - game.tileImages[11].getHeight()) / 2, 0);

				// frame pieces: top, left, right, bottom
				g.drawImage(game.tileImages[10], 9, 0, 0);
				g.drawImage(game.tileImages[10], 129, 0, 0);

				g.drawImage(game.tileImages[8], 0, 0, 0);
				g.drawImage(game.tileImages[8], 0, 120, 0);

				g.drawImage(game.tileImages[9], 240, 0, 24);
				g.drawImage(game.tileImages[9], 240, 120, 24);

				g.drawImage(game.tileImages[10], 9, 320, 36);
				g.drawImage(game.tileImages[10], 129, 320, 36);

				g.drawImage(game.tileImages[7], 30, 270, 36);
				return;

			case 1:
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);

				g.drawImage(game.tileImages[12], 39, 49, 0);
				// frame pieces: top, left, right, bottom
				g.drawImage(game.tileImages[10], 9, 0, 0);
				g.drawImage(game.tileImages[10], 129, 0, 0);

				g.drawImage(game.tileImages[8], 0, 0, 0);
				g.drawImage(game.tileImages[8], 0, 120, 0);

				g.drawImage(game.tileImages[9], 240, 0, 24);
				g.drawImage(game.tileImages[9], 240, 120, 24);

				g.drawImage(game.tileImages[10], 9, 320, 36);
				g.drawImage(game.tileImages[10], 129, 320, 36);
				break;
			default:
				break;
		}
	}

	/**
	 * Fills items for the shop. Buy mode creates a fresh Item of every type 0..40 whose
	 * ITEM_UNLOCK_LEVEL is at most the highest unlocked map location; sell mode lists everything
	 * in equipment plus the unplaced items in slotItems.
	 */
	public final void loadShopItems() {
		items.removeAllElements();

		int unlocked = 0;
		// Index 0 is not counted, so unlockedLocations starting {1, 0, 1, 1, 0} gives unlocked 3.
		for (int j = 1; j < game.unlockedLocations.length; j++)
			if (game.unlockedLocations[j] != 0)
				unlocked = j;

		if (selection == 0) {
			for (int type = 0; type < 41; type++)
				if (GameTables.ITEM_UNLOCK_LEVEL[type] <= unlocked)
					items.addElement(new Item(type));
		} else {
			for (int i = 0; i < game.equipment.size(); i++) {
				Item item = (Item) game.equipment.elementAt(i);
				items.addElement(item);
			}
			for (int i = 0; i < game.slotItems.size(); i++) {
				Item item = (Item) game.slotItems.elementAt(i);
				if (!item.placed)
					items.addElement(item);
			}
		}
	}

	/**
	 * Collects quest indices whose saveData state equals categoryId. When game.actionQueued is
	 * set, only quests whose QUEST_LOCATIONS entry is checkpointId or -checkpointId - 1 are kept.
	 */
	public final void loadQuests() {
		isAtScrollStart = categoryId == 1;
		isAtScrollEnd = categoryId == 2;

		items.removeAllElements();

		int length = game.saveData.length;
		for (int i = 0; i < length; i++) {
			if (game.saveData[i] == categoryId && (!game.actionQueued || GameTables.QUEST_LOCATIONS[i] == game.checkpointId
			        || GameTables.QUEST_LOCATIONS[i] == -game.checkpointId - 1)) {
				items.addElement(new int[] { i });
			}
		}

		listIndex = Math.min(0, items.size() - 1);
		loadQuestText();
	}

	/**
	 * Reads the selected quest's texts from quests.utf (entry quest index + 1, or entry 0 when the
	 * list is empty) and wraps each to 120 pixels into pageLines; scene 11 draws fields 0 and 1 as
	 * headings and field 2 as the body.
	 */
	public final void loadQuestText() {
		int index = 0;

		if (listIndex >= 0) {
			index = ((int[]) items.elementAt(listIndex))[0] + 1;
			hintText = renderer.getUtf8Bytes("" + (listIndex + 1) + " / " + items.size());
		}

		DataInputStream stream = TextRenderer.wrapStream(getClass().getResourceAsStream("/res/quests.utf"));
		String[] texts = TextRenderer.readStringArray(stream, index);
		TextRenderer.closeStream(stream);
		System.gc();
		pageLines = new String[texts.length][];
		for (int i = 0; i < texts.length; i++) {
			pageLines[i] = renderer.wrapTextCopy(texts[i], 120);
			texts[i] = null;
		}
		System.gc();
	}

	// Experience needed for each level grows by half; returns the progress in percent.
	public final int computeExpProgress() {
		int required = 50;
		int level = unit.baseStats.values[8];
		int experience = unit.baseStats.values[7];
		int step = 50;
		// Example: level 1 with 80 experience gives step 75 and required 125, so the progress is
		// (80 - 50) * 100 / 75 = 40. Integer division truncates each step, so level 2 adds 112.
		for (int i = 0; i < level; i++) {
			step = step * 3 / 2;
			required += step;
		}

		// Kept for the experience text drawn by scene 12.
		expNeeded = required;
		return (experience - (required - step)) * 100 / step;
	}

	/**
	 * Makes the slot current and loads the game from it.
	 */
	public final void previewChoice(byte choice) {
		game.audioSettings[0] = choice;
		game.loadGame();
	}

	/**
	 * Takes the slot summary and preview from game after loadSlotInfo; the fields refer to game's
	 * arrays.
	 */
	public final void loadSlotSummary(byte choice) {
		game.loadSlotInfo(choice);
		slotSummary = game.infoLines;
		slotPreview = game.previewPixels;
	}

	/**
	 * Makes the slot current and saves the game into it.
	 */
	public final void confirmChoice(byte choice) {
		game.audioSettings[0] = choice;
		game.saveGame();
	}

	/**
	 * Marks loaded idle images in first..last for release and widens the range; slots with a
	 * pending request are left alone.
	 */
	public final void markRangeForRelease(int first, int last) {
		rangeMin = Math.min(rangeMin, first);
		rangeMax = Math.max(rangeMax, last);
		for (int i = first; i <= last; i++)
			if (loadState[i] == 0 && game.tileImages[i] != null) {
				loadState[i] = 2;
				pendingCount++;
			}
	}

	/**
	 * Prepares a full release: every non-null image is marked 2, pendingCount becomes their
	 * number, and the range covers all 237 slots.
	 */
	public final void markAllForRelease() {
		pendingCount = 0;
		for (int i = 0; i <= 236; i++) {
			if (game.tileImages[i] != null) {
				loadState[i] = 2;
				pendingCount++;
			} else
				loadState[i] = 0;
		}
		rangeMin = 0;
		rangeMax = 236;
	}

	/**
	 * Requests images in first..last: an idle empty slot becomes 1 (load), and a slot marked for
	 * release returns to 0 so its image is kept. After markAllForRelease, only images outside every
	 * requested range end up released.
	 */
	public final void requestRange(int first, int last) {
		rangeMin = Math.min(rangeMin, first);
		rangeMax = Math.max(rangeMax, last);
		for (int i = first; i <= last; i++)
			switch (loadState[i]) {
				case 0:
					if (game.tileImages[i] == null) {
						loadState[i] = 1;
						pendingCount++;
					}
					break;
				case 2:
					loadState[i] = 0;
					pendingCount--;
					break;
				default:
					break;
			}
	}

	/**
	 * Works like requestRange on every index whose byte in mask is non-zero, widening the range one
	 * index at a time; mask must hold at least 237 bytes.
	 */
	public final void applyLoadMask(byte[] mask) {
		for (int i = 0; i < 237; i++)
			if (mask[i] != 0)
				switch (loadState[i]) {
					case 0:
						if (game.tileImages[i] == null) {
							loadState[i] = 1;
							rangeMin = Math.min(rangeMin, i);
							rangeMax = Math.max(rangeMax, i);
							pendingCount++;
						}
						break;
					case 2:
						loadState[i] = 0;
						pendingCount--;
						break;
					default:
						break;
				}
	}

	/**
	 * Clamps to 1..100, so 0 becomes 1 and 150 becomes 100.
	 */
	public final void setWaitTarget(int target) {
		waitTarget = Math.max(1, Math.min(100, target));
	}

	/**
	 * Draws left and right arrows around a span of width pixels at y. Image 4 holds both arrows
	 * side by side: the left arrow is cut from its left half, and the right arrow shows by
	 * shifting the image left by half its width inside the clip. An arrow appears when its visible
	 * flag or pulsate is set and it is not hidden, and both move outward by one pixel every 6
	 * frames.
	 */
	public final void drawScrollArrows(Graphics g, int x, int y, int width, boolean pulsate) {
		int arrowWidth = game.tileImages[4].getWidth() / 2;
		int leftX = x - arrowWidth - 1;
		int rightX = x + width + 2;
		int top = y - game.tileImages[4].getHeight() / 4;
		int offset = tick / 6 % 2;
		if ((arrowLeftVisible || pulsate) && !leftArrowHidden) {
			g.setClip(leftX - offset, top, arrowWidth, 8);
			g.drawImage(game.tileImages[4], leftX - offset, top, 20);
		}
		if ((arrowRightVisible || pulsate) && !rightArrowHidden) {
			g.setClip(rightX + offset, top, arrowWidth, 8);
			g.drawImage(game.tileImages[4], rightX - arrowWidth + offset, top, 20);
		}
		// Hide flags last for one call only.
		leftArrowHidden = false;
		rightArrowHidden = false;
	}

	/**
	 * Draws softkey icons in the bottom corners, cut from image 6 in 12-pixel cells chosen by left
	 * and right; -1 draws none. Nothing is drawn into game.backGraphics, so snapshots used as
	 * backdrops stay free of them. The title menu draws only the left icon, at x 1, and the dialog
	 * only the right one.
	 */
	public final void drawSideArrows(Graphics g, int left, int right, boolean secondaryMenu) {
		if (g == game.backGraphics)
			return;
		switch (sceneId) {
			case 0: {
				int height = game.tileImages[6].getHeight();
				if (left >= 0) {
					int y = 320 - height;
					g.setClip(1, y, 12, height);
					g.drawImage(game.tileImages[6], 1 - left * 12, y, 20);
					return;
				}
				break;
			}
			case 6: {
				int height = game.tileImages[6].getHeight();
				if (right >= 0) {
					int y = 319 - height - 9;
					g.setClip(217, y, 12, height);
					g.drawImage(game.tileImages[6], 217 - right * 12, y, 20);
					return;
				}
				break;
			}
			default: {
				int height = game.tileImages[6].getHeight();
				if (left >= 0) {
					int y = 319 - height - 9;
					g.setClip(9, y, 12, height);
					g.drawImage(game.tileImages[6], 9 - left * 12, y, 20);
				}
				if (right >= 0) {
					int y = 319 - height - 9;
					g.setClip(217, y, 12, height);
					g.drawImage(game.tileImages[6], 217 - right * 12, y, 20);
				}
				break;
			}
		}
	}

	/**
	 * Draws up and down arrows centred on x, above y and below y + viewHeight. Image 3 holds both
	 * arrows side by side, each arrowWidth wide; the clip is half an arrow wide, and the image
	 * offset picks which arrow shows through it. An arrow is skipped at the matching scroll end and
	 * pulses by one pixel every 6 frames.
	 */
	public final void drawVerticalArrows(Graphics g, int x, int y, int viewHeight, boolean pulsate) {
		int arrowWidth = game.tileImages[3].getWidth() / 2;
		int clipWidth = arrowWidth / 2;
		int halfClip = arrowWidth / 4;
		int top = y - game.tileImages[3].getHeight();
		int bottom = y + viewHeight;
		int offset = tick / 6 % 2;
		g.setClip(x - halfClip, 0, clipWidth, 320);
		if ((upArrowVisible || pulsate) && !isAtScrollStart)
			g.drawImage(game.tileImages[3], x - halfClip - (isAtScrollStart ? clipWidth : 0), top - offset, 20);
		if ((downArrowVisible || pulsate) && !isAtScrollEnd)
			g.drawImage(game.tileImages[3], x - halfClip - arrowWidth - (isAtScrollEnd ? clipWidth : 0), bottom + offset, 20);
	}

	/**
	 * Scrolls only when the content is taller than the view. The offset is not clamped, so the
	 * last step may pass the end by less than scrollStep. Example: content 300, view 252, step 42:
	 * one press down gives -42 and 300 - 42 = 258 is still above 252; the second gives -84 and 216
	 * sets isAtScrollEnd.
	 */
	public final void updateScroll() {
		if (contentHeight > viewHeight) {
			if (game.upPressed && !isAtScrollStart)
				scrollOffset += scrollStep;
			else if (game.downPressed && !isAtScrollEnd)
				scrollOffset -= scrollStep;
			if (scrollOffset >= 0)
				isAtScrollStart = true;
			else
				isAtScrollStart = false;
			if (contentHeight + scrollOffset <= viewHeight) {
				isAtScrollEnd = true;
				return;
			}
			isAtScrollEnd = false;
		}
	}

	/**
	 * Sets the window, shows both arrows only when the content overflows, and recomputes the end
	 * flags for the new offset.
	 */
	public final void setScroll(int view, int content, int step, int offset) {
		viewHeight = view;
		contentHeight = content;
		scrollStep = step;
		scrollOffset = offset;

		if (contentHeight <= viewHeight) {
			upArrowVisible = false;
			downArrowVisible = false;
		} else {
			upArrowVisible = true;
			downArrowVisible = true;
		}
		updateScroll();
	}

	/**
	 * Turns the script into a plain message wrapped to 120 pixels, in a 302-pixel view that
	 * scrolls one line per press. message keeps the exact string reference that scene 21 compares
	 * by identity.
	 */
	public final void setText(String text) {
		message = text;
		isReward = false;
		lines = null;
		lines = renderer.wrapTextCopy(message, 120);
		setScroll(302, lines.length * renderer.getLineHeight(), renderer.getLineHeight(), 0);
	}

	/**
	 * Sets up the battle summary. Empty arrays become null, and the recruited unit names and the
	 * items with their counts are joined into two newline-separated columns that scroll in a
	 * 70-pixel window. recruitedUnits is read for each index of game.playerUnits, so it needs at
	 * least that many entries.
	 */
	public final void setReward(int value, int bonus, int[] itemCounts, boolean[] recruited) {
		recruitedUnits = recruited;
		isReward = true;
		rewardValue = value;
		bonusValue = bonus;
		rewardItems = itemCounts;

		labelLines = null;
		oldValueLines = null;
		if (rewardItems != null) {
			boolean empty = true;
			for (int i = 0; i < rewardItems.length; i++)
				if (rewardItems[i] > 0)
					empty = false;

			if (empty)
				rewardItems = null;
		}
		if (recruitedUnits != null) {
			boolean empty = true;
			for (int i = 0; i < recruitedUnits.length; i++)
				if (recruitedUnits[i])
					empty = false;

			if (empty)
				recruitedUnits = null;
		}

		String names = "";
		String values = "";

		if (recruitedUnits != null)
			for (int i = 0; i < game.playerUnits.size(); i++)
				if (recruitedUnits[i]) {
					names = names + ((Unit) game.playerUnits.elementAt(i)).name + "\n";
					values = values + strings.list5[50] + "\n";
				}

		if (rewardItems != null && rewardItems.length > 0)
			for (int i = 0; i < rewardItems.length; i++)
				if (rewardItems[i] > 0) {
					names = names + strings.list27[i] + "\n";
					values = values + " " + rewardItems[i] + "\n";
				}

		if (rewardItems != null || recruitedUnits != null) {
			labelLines = renderer.wrapTextCopy(names, 120);
			oldValueLines = renderer.wrapTextCopy(values, 120);
			setScroll(70, oldValueLines.length * renderer.getLineHeight(), renderer.getLineHeight(), 0);
		}
	}

	/**
	 * Shows the description of the item at itemIndex from strings.list28, which is indexed from
	 * type 36, so the item's type must be 36 or higher.
	 */
	public final void showItemDescription() {
		candidate = (Item) items.elementAt(itemIndex);
		lines = renderer.wrapTextCopy(strings.list28[candidate.typeId - 36], 120);
	}

	/**
	 * Loads the shop item at shopIndex. Types 36 and up show their description; other types find
	 * compareUnit from level(), find the player unit wearing the item, and build the stat
	 * comparison.
	 */
	public final void selectShopItem() {
		selectedItem = (Item) items.elementAt(shopIndex);
		lines = null;
		if (selectedItem.typeId >= 36) {
			lines = renderer.wrapTextCopy(strings.list28[selectedItem.typeId - 36], 120);
			compareUnit = null;
			return;
		}
		compareUnit = game.findEntityById(selectedItem.level());

		unit = null;
		for (int i = 0; i < game.playerUnits.size(); i++) {
			Unit member = (Unit) game.playerUnits.elementAt(i);
			if (selectedItem == member.armour || selectedItem == member.weapon)
				unit = member;
		}

		buildComparison();
	}

	/**
	 * Draws the top, side and bottom frame pieces over the full screen.
	 */
	public final void drawCardFrame(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// top
		g.drawImage(game.tileImages[10], 9, 0, 20);
		g.drawImage(game.tileImages[10], 129, 0, 20);
		// sides
		g.drawImage(game.tileImages[8], 0, 0, 20);
		g.drawImage(game.tileImages[8], 0, 120, 20);

		g.drawImage(game.tileImages[9], 240, 0, 24);
		g.drawImage(game.tileImages[9], 240, 120, 24);
		// bottom
		g.drawImage(game.tileImages[10], 9, 320, 36);
		g.drawImage(game.tileImages[10], 129, 320, 36);
	}

	/**
	 * Switches to the item at equipIndex. It drops the previous item's action list, loads actions
	 * and a comparison for types below 36, and clamps actionIndex into the new list.
	 */
	public final void selectItem() {
		if (selectedItem != null)
			selectedItem.actions = null;
		selectedItem = (Item) items.elementAt(equipIndex);
		arrowLeftVisible = equipIndex > 0;
		arrowRightVisible = equipIndex < items.size() - 1;
		if (selectedItem.typeId < 36) {
			compareUnit = unit;
			buildComparison();
			selectedItem.computeActions(game);
		}

		if (actionIndex < 0)
			actionIndex = 0;
		if (actionIndex > selectedItem.actions.length - 1)
			actionIndex = selectedItem.actions.length - 1;
	}

	/**
	 * Loads entry selection of messages.utf, wrapped to 130 pixels, into a 260-pixel view that
	 * scrolls three lines per press.
	 */
	public final void loadMessage() {
		arrowLeftVisible = selection > 0;
		arrowRightVisible = selection < 17;
		DataInputStream stream = TextRenderer.wrapStream(getClass().getResourceAsStream("/res/messages.utf"));
		lines = renderer.wrapTextCopy(TextRenderer.readTextBlock(stream, selection), 130);
		TextRenderer.closeStream(stream);
		setScroll(260, lines.length * renderer.getLineHeight(), 3 * renderer.getLineHeight(), 0);
	}

	public final void loadSkillText(int group, int entry) {
		// The skills text is a flat list with six strings per group: group 2, entry 1 skips 13
		// strings and wraps the fourteenth to 160 pixels.
		int skip = group * 6 + entry;

		DataInputStream stream = TextRenderer.wrapStream(getClass().getResourceAsStream("/res/skills.utf"));
		for (int i = 0; i < skip; i++)
			renderer.readString(stream);
		lines = renderer.wrapTextCopy(renderer.readString(stream), 160);
		TextRenderer.closeStream(stream);
	}

	// Lists every stat the selected item changes: current value, new value and a sign for the direction.
	public final void buildComparison() {
		if (selectedItem.category != 1 && selectedItem.category != 0 || compareUnit == null) {
			labelLines = null;
			oldValueLines = null;
			newValueLines = null;
			signLines = null;
			return;
		}

		String labels = "";
		String oldValues = "";
		String signs = "";
		String newValues = "";

		// current is the unit as equipped. without and with change only the slot of the item's
		// category (0 move, 1 attack), so a stat is listed only if this item changes it.
		Stats current = compareUnit.baseStats.build(compareUnit, compareUnit.weapon, compareUnit.armour);
		Stats without;
		Stats with;
		if (selectedItem.category == 0) {
			without = compareUnit.baseStats.build(compareUnit, compareUnit.weapon, null);
			with = compareUnit.baseStats.build(compareUnit, compareUnit.weapon, selectedItem);
		} else {
			without = compareUnit.baseStats.build(compareUnit, null, compareUnit.armour);
			with = compareUnit.baseStats.build(compareUnit, selectedItem, compareUnit.armour);
		}
		// Stats 27..32 are shown divided by 20, so 60 shows as 3 and 80 as 4.
		for (int j = 27; j <= 32; j++)
			if (with.values[j] != without.values[j]) {
				labels = labels + strings.list26[j] + ":\n";
				oldValues = oldValues + (current.values[j] / 20) + "\n";
				// The sign is character 0, 1 or 2 of strings.list5[74], for a higher, lower or
				// equal new value.
				signs = signs + (current.values[j] == with.values[j] ? strings.list5[74].charAt(2)
				        : current.values[j] < with.values[j] ? strings.list5[74].charAt(0)
				                : strings.list5[74].charAt(1))
				        + "\n";
				newValues = newValues + (with.values[j] / 20) + "\n";
			}
		for (int k = 21; k <= 23; k++)
			if (with.values[k] != without.values[k]) {
				labels = labels + strings.list26[k] + ":\n";
				oldValues = oldValues + current.values[k] + "\n";
				newValues = newValues + with.values[k] + "\n";
				signs = signs + (current.values[k] == with.values[k] ? strings.list5[74].charAt(2)
				        : current.values[k] < with.values[k] ? strings.list5[74].charAt(0)
				                : strings.list5[74].charAt(1))
				        + "\n";
			}

		for (int k = 9; k <= 20; k++)
			if (with.values[k] != without.values[k]) {
				labels = labels + strings.list26[k] + ":\n";
				oldValues = oldValues + current.values[k] + "\n";
				newValues = newValues + with.values[k] + "\n";
				signs = signs + (current.values[k] == with.values[k] ? strings.list5[74].charAt(2)
				        : current.values[k] < with.values[k] ? strings.list5[74].charAt(0)
				                : strings.list5[74].charAt(1))
				        + "\n";
			}

		for (int k = 33; k <= 35; k++)
			if (with.values[k] != without.values[k]) {
				labels = labels + strings.list26[k] + ":\n";
				oldValues = oldValues + current.values[k] + "\n";
				newValues = newValues + with.values[k] + "\n";
				signs = signs + (current.values[k] == with.values[k] ? strings.list5[74].charAt(2)
				        : current.values[k] < with.values[k] ? strings.list5[74].charAt(0)
				                : strings.list5[74].charAt(1))
				        + "\n";
			}
		// These three stats are shown as percentages.
		for (int k = 36; k <= 38; k++)
			if (with.values[k] != without.values[k]) {
				labels = labels + strings.list26[k] + ":\n";
				oldValues = oldValues + current.values[k] + "%\n";
				newValues = newValues + with.values[k] + "%\n";
				signs = signs + (current.values[k] == with.values[k] ? strings.list5[74].charAt(2)
				        : current.values[k] < with.values[k] ? strings.list5[74].charAt(0)
				                : strings.list5[74].charAt(1))
				        + "\n";
			}

		// Skill stats are shown minus 1, matching the level shown on the character screen.
		for (int k = 40; k <= 56; k++)
			if (with.values[k] != without.values[k]) {
				labels = labels + strings.list26[k] + ":\n";
				oldValues = oldValues + (current.values[k] - 1) + "\n";
				newValues = newValues + (with.values[k] - 1) + "\n";
				signs = signs + (current.values[k] == with.values[k] ? strings.list5[74].charAt(2)
				        : current.values[k] < with.values[k] ? strings.list5[74].charAt(0)
				                : strings.list5[74].charAt(1))
				        + "\n";
			}

		labelLines = renderer.wrapTextCopy(labels, 120);
		oldValueLines = renderer.wrapTextCopy(oldValues, 120);
		newValueLines = renderer.wrapTextCopy(newValues, 120);
		signLines = renderer.wrapTextCopy(signs, 120);
	}

	/**
	 * Shows the unit at unitIndex. It refreshes the unit's stats, starts in unit selection when
	 * there are several units, computes the experience bar and builds the page list.
	 */
	public final void openCharacter() {
		unit = (Unit) items.elementAt(unitIndex);
		unit.refreshStats();

		if (items.size() > 1) {
			selection = -2;
			lines = renderer.wrapTextCopy(strings.list5[18], 120);
		} else {
			selection = -1;
			loadSkillText(0, 0);
		}
		skillPage = 0;
		expBarWidth = computeExpProgress();
		skillPages = new int[18];
		int count = 0;
		skillPages[0] = 0;
		count++;
		// Example: points in skills 2 and 5 give skillPages {0, 2, 5} after trimming.
		for (int i = 0; i < 17; i++)
			if (unit.baseStats.values[i + 40] > 0) {
				skillPages[count] = i;
				count++;
			}
		int[] trimmed = new int[count];
		System.arraycopy(skillPages, 0, trimmed, 0, trimmed.length);
		skillPages = trimmed;
		// Baselines for detecting changed points on confirm.
		savedSkillPoints = unit.skillPoints;
		savedStatPoints = unit.statPoints;
	}

	/**
	 * Lists the equipment items whose level() equals the owner's type, minus anything a player
	 * unit wears, then puts the owner's armour and weapon first. weapon is inserted
	 * last, so it ends at index 0.
	 */
	public final void collectEquipment(Unit owner) {
		items.removeAllElements();
		for (int i = 0; i < game.equipment.size(); i++) {
			Item item = (Item) game.equipment.elementAt(i);
			if (item.level() == owner.type)
				items.addElement(item);
		}

		for (int j = 0; j < game.playerUnits.size(); j++) {
			Unit member = (Unit) game.playerUnits.elementAt(j);
			if (member.armour != null)
				items.removeElement(member.armour);
			if (member.weapon != null)
				items.removeElement(member.weapon);
		}

		if (owner.armour != null)
			items.insertElementAt(owner.armour, 0);
		if (owner.weapon != null)
			items.insertElementAt(owner.weapon, 0);
	}

	/**
	 * Battle menus use the sets without entry 4, and comboDone[3] adds entry 10.
	 */
	public final void selectMenuSet() {
		if (game.cutsceneActive) {
			if (game.comboDone[3] != 0) {
				menuItems = BATTLE_MENU_ITEMS_EXTRA;
				return;
			}
			menuItems = BATTLE_MENU_ITEMS;
			return;
		}
		if (game.comboDone[3] != 0) {
			menuItems = MENU_ITEMS_EXTRA;
			return;
		}
		menuItems = MENU_ITEMS;
	}

	/**
	 * Draws the top and side frame pieces and leaves the clip on a 176 by 10 strip starting at y
	 * 311 for whatever the caller draws next.
	 */
	public final void drawHeader(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(game.tileImages[10], 9, 0, 20);
		g.drawImage(game.tileImages[10], 129, 0, 20);
		// sides
		g.drawImage(game.tileImages[8], 0, 0, 20);
		g.drawImage(game.tileImages[8], 0, 120, 20);

		g.drawImage(game.tileImages[9], 240, 0, 24);
		g.drawImage(game.tileImages[9], 240, 120, 24);

		g.setClip(0, 320 - 9, 176, 10);
	}

}
