package unnamed;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class Board
      extends GameCanvas
      implements Runnable, PlayerListener, Drawable {

   public int frameCounter;
   public byte mode = 0;
   public Thread gameThread = null;
   public boolean paused = false;
   public Random random = new Random(System.currentTimeMillis());
   public final TextRenderer hud = new TextRenderer();
   public ResourceReader inputState = new ResourceReader();
   public int[][] effectFrames = new int[15][];
   public int currentHp;
   public int cameraX2;
   public int actionState;
   public int barHeight;
   public int gameState = 1;
   public Script menuScreen;
   public Script dialogBox;
   public Script hudLayer;
   public Script battleMenu;
   public Script inventory;
   public Script creditsScreen;
   public Script cursor;
   public Script gameOverScreen;
   public Script infoView;
   public Script borderPanel;
   public Script attacker;
   public Script chatView;
   public Script bossScreen;
   public Script background;
   public Script exitScreen;
   public TextTable helper = null;
   public long baseTime = 0L;
   public long nextFrameTime = 0L;
   public Image backBuffer = Image.createImage(240, 320);
   public Graphics backGraphics = backBuffer.getGraphics();
   public byte[] saveData;
   public byte[] tileFlags;
   public long[] timestamps;
   public byte[] counters;
   public byte[] actorStates;
   public byte[] extraBytes;
   public byte[] bonusData;
   public int currentScriptId; // Id of the currently running script.
   public int[] instructionOffsets;
   public int[] scriptCode;
   public int scriptPc; // index into instructionOffsets[] of the current instruction
   public int offsetX;
   public int offsetY2;
   public long lastInput;
   public Unit focusActor;
   public boolean enemyTurn;
   public int lastActorSpeed;
   public Vector activeSprites; /* (Unit) */
   public Vector activeActors;
   public Vector doorZones;
   public Vector enemies;
   public Vector effects;
   public Vector pickups;
   public Unit player;
   public int mapWidth; // map width in tiles
   public int mapHeight; // map height in tiles
   public int cameraX3;
   public int cameraY3;
   public byte[][] collisionLayers;
   public boolean cutsceneActive;
   public Vector altSprites;
   public int shakeOffset;
   public int respawnDelay;
   public int originX;
   public int lastLevelId;
   public int hintIndex;
   public Vector playerUnits;
   public Vector actorPool;
   public Vector bulletList;
   public Vector bullets2;
   public int accumulatedScore;
   public boolean actionQueued;
   public int[] dialogText;
   public byte[] dialogFlags;
   public int frameIndex;
   public int checkpointId;
   public int checkpointCount;
   public Vector pendingEvents;
   public boolean loaded;
   public long playTimeMillis;
   public long lastSampleMillis;

   /**
    * Looks up the script whose first element equals id in the enemies vector. scriptCode is nulled
    * after each mismatch, so with no match (and a non-empty vector) nothing below runs and the
    * state is left unchanged.
    */
   public final void loadScript(int id) {
      for (int i = 0; i < this.enemies.size(); i++) {
         this.scriptCode = (int[]) this.enemies.elementAt(i);
         if (this.scriptCode[0] == id) {
            break;
         }
         this.scriptCode = null;
      }
      if (this.scriptCode != null) {
         // Every sprite stops moving before the script takes over.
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
         // and each opcode's length comes from Drawable.opcodeSizes. Example: if the opcodes at 1
         // and 4 have sizes 3 and 2, the offsets become {1, 4}.
         while (offset < this.scriptCode.length) {
            offset +=
                  Drawable.opcodeSizes[this.scriptCode[offset]];
            count++;
         }
         this.instructionOffsets = new int[count];
         // Second pass walks the same sizes, so it must give the same count as the first pass.
         int position = 1;
         for (int k = 0; k < this.instructionOffsets.length; k++) {
            this.instructionOffsets[k] = position;
            position +=
                  Drawable.opcodeSizes[this.scriptCode[position]];
         }
         this.gameState = 9;
      }
   }

   // Runs the current script instruction; opcodes that must wait return without advancing.
   public final void executeInstruction() {
      // A break falls through to the scriptPc++ at the end. A return either leaves scriptPc
      // unchanged, so the same instruction runs again on the next call, or has already advanced
      // it.
      int offset = this.instructionOffsets[this.scriptPc];
      switch (this.scriptCode[offset]) {
         case 0:
            this.tileFlags[this.scriptCode[offset + 1]] =
                  (byte) this.scriptCode[offset + 2];
            break;
         case 1:
            // Entries already holding 2 or 3 are never overwritten by this opcode.
            if (this.saveData[this.scriptCode[offset + 1]] != 3
                  && this.saveData[this.scriptCode[offset + 1]] != 2) {
               this.saveData[this.scriptCode[offset + 1]] =
                     (byte) this.scriptCode[offset + 2];
               setPendingAction((byte) 8);
            }
            break;
         case 2:
            // Path setup happens only on the first call. Later calls skip to the wait below until
            // the actor's path becomes null.
            if (this.focusActor == null) {
               this.focusActor = findActor(this.scriptCode[offset + 1]);
               int pad1 = 0;
               int pad2 = 0;
               int pad3 = 0;
               int pad4 = 0;
               // Operands are in tiles; 16 pixels per tile. If actor operand offset+2 exists, the
               // target is relative to that actor's position.
               int targetX = this.scriptCode[offset + 4] * 16;
               int targetY = this.scriptCode[offset + 5] * 16;
               Unit unit;
               if ((unit = findActor(this.scriptCode[offset + 2])) != null) {
                  targetX += unit.pixelX;
                  targetY += unit.pixelY;
               }
               // Mode 1 keeps the actor's own row and mode 2 keeps its own column, giving a
               // straight horizontal or vertical move.
               if (this.scriptCode[offset + 3] == 1) {
                  targetY = this.focusActor.pixelY;
               }
               if (this.scriptCode[offset + 3] == 2) {
                  targetX = this.focusActor.pixelX;
               }
               // The search window is the box around the start and target tiles, padded by 5 tiles
               // and clamped to the map. Example: start column 3, target column 20 gives columns 0
               // up to min(25, mapWidth).
               int startX = Math.max(Math.min(this.focusActor.pixelX / 16, targetX / 16) - 5, 0);
               int startY = Math.max(Math.min(this.focusActor.pixelY / 16, targetY / 16) - 5, 0);
               int endX = Math.min(Math.max(this.focusActor.pixelX / 16, targetX / 16) + 5, this.mapWidth);
               int endY = Math.min(Math.max(this.focusActor.pixelY / 16, targetY / 16) + 5, this.mapHeight);
               int width = endX - startX;
               int height = endY - startY;
               // The actor's own cells are cleared first so they do not block its route.
               this.focusActor.clearOccupancy();
               initGrid(startX, startY, width, height);
               this.focusActor.tileCol = this.focusActor.pixelX / 16;
               this.focusActor.tileRow = this.focusActor.pixelY / 16;
               computeRouteFor(this.focusActor);
               this.focusActor.pathChecked = (this.scriptCode[offset + 7] & 2) != 0;
               this.focusActor.path = buildPathBytes(targetX / 16, targetY / 16);
               // Flag bit 1: the actor is moved to the first path tile inside the camera view,
               // widened by its size plus 2 tiles. The path holds (dx, dy) byte pairs, and the
               // steps before that index are dropped.
               if ((this.scriptCode[offset + 7] & 1) != 0) {
                  int tileX = this.focusActor.tileCol;
                  int tileY = this.focusActor.tileRow;
                  int minTileX = this.cameraX3 / 16 - this.focusActor.tileWidth - 2;
                  int maxTileX = (this.cameraX3 + 222) / 16 + this.focusActor.tileWidth + 2;
                  int minTileY = this.cameraY3 / 16 - this.focusActor.tileHeight - 2;
                  int maxTileY = (this.cameraY3 + 302) / 16 + this.focusActor.tileHeight + 2;
                  for (int index = 0; index < this.focusActor.path.length; index += 2) {
                     tileX += this.focusActor.path[index];
                     tileY += this.focusActor.path[index + 1];
                     if (tileX >= minTileX && tileX <= maxTileX && tileY >= minTileY && tileY <= maxTileY) {
                        // A match at index 0 needs no move or trim.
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
            // loaded is set true before the test. It stays true while the actor still has a path,
            // and the instruction repeats until the path is used up.
            if ((this.loaded = true) && this.focusActor.path != null) {
               return;
            }
            this.loaded = false;
            this.focusActor.clearOccupancy();
            this.focusActor.pathChecked = false;
            this.focusActor = null;
            break;
         case 3:
            this.inventory.startLine = this.scriptCode[offset + 1];
            this.inventory.run();
            break;
         case 4:
            // lastInput == 0 means the shake has not started. The shake lasts 100 ms per operand
            // unit.
            if (this.lastInput != 0L) {
               if (System.currentTimeMillis() - this.lastInput > 100 * this.scriptCode[offset + 1]) {
                  queueAction(new SparkleEffect(180));
                  this.lastInput = 0L;
                  this.offsetX = 0;
                  this.offsetY2 = 0;
                  break;
               }
            } else {
               this.lastInput = System.currentTimeMillis();
            }
            // Random offsets in -8..7 for each call until the time has passed. Then the offsets
            // are zeroed and the script moves on.
            this.offsetX = randomInt(16) - 8;
            this.offsetY2 = randomInt(16) - 8;
            return;
         case 5:
            Enumeration units = this.activeSprites.elements();
            Unit unit;
            while (units.hasMoreElements()) {
               // Only the first sprite with a matching facing is moved into playerUnits. Facing 3
               // is inserted at index 2, which needs at least two units already in the list.
               if ((unit = (Unit) units.nextElement()).facing != this.scriptCode[offset + 1]) {
                  continue;
               }
               unit.clearOccupancy();
               unit.spawnFlag = 0;
               this.activeActors.removeElement(unit);
               if (unit.facing == 3) {
                  this.playerUnits.insertElementAt(unit, 2);
               } else {
                  this.playerUnits.addElement(unit);
               }
               if (unit.attackAnim != null) {
                  this.actorPool.addElement(unit.attackAnim);
               }
               if (unit.moveAnim != null) {
                  this.actorPool.addElement(unit.moveAnim);
               }
               // State 2 marks the owner as removed; opcode 12 will not change it after this.
               this.actorStates[unit.ownerIndex] = 2;
               break;
            }
            this.scriptPc++;
            return;
         case 6:
            byte[] table;
            // Operand 1 selects saveData; any other value selects tileFlags.
            switch (this.scriptCode[offset + 1]) {
               case 1:
                  table = this.saveData;
                  break;
               default:
                  table = this.tileFlags;
                  break;
            }
            // If the value differs, skip ahead to the next 17 or 9; the trailing scriptPc++ then
            // steps past it. Together with 17, this gives if / else (17) / end (9). A 6 with no
            // later 17 or 9 runs past the end of instructionOffsets.
            if (table[this.scriptCode[offset + 2]] != (byte) this.scriptCode[offset + 3]) {
               int opcode;
               do {
                  this.scriptPc++;
               } while ((opcode = this.scriptCode[this.instructionOffsets[this.scriptPc]]) != 17
                     && opcode != 9);
            }
            break;
         case 7:
            units = this.playerUnits.elements();
            while (units.hasMoreElements()) {
               if ((unit = (Unit) units.nextElement()).facing != this.scriptCode[offset + 1]) {
                  continue;
               }
               unit.spawnFlag = 1;
               this.playerUnits.removeElement(unit);
               this.activeActors.addElement(unit);
               this.actorPool.removeElement(unit.attackAnim);
               this.actorPool.removeElement(unit.moveAnim);
               this.actorStates[unit.ownerIndex] = 0;
               break;
            }
            this.scriptPc++;
            return;
         case 8:
            // Clears the flag indexed by the running script's own id.
            this.tileFlags[this.currentScriptId] = 0;
            break;
         case 10:
            resetActionFlags();
            // Shows dialog line checkpointId + 1 and does not advance scriptPc.
            this.dialogBox.endLine = this.dialogBox.currentLine = this.checkpointId + 1;
            this.dialogBox.run();
            return;
         case 11:
            this.gameState = 5;
            resetActionFlags();
            this.checkpointId = this.scriptCode[offset + 1];
            this.checkpointCount = this.scriptCode[offset + 2];
            exitState();
            return;
         case 12:
            byte b = (byte) this.scriptCode[offset + 2];
            byte actorIndex = (byte) this.scriptCode[offset + 1];
            // An actor in state 2 keeps it.
            if (this.actorStates[actorIndex] == 2) {
               break;
            }
            this.actorStates[actorIndex] = b;
            if (b == 2) {
               Unit unit5 = null;
               // Walks backwards so removing an element does not skip the next one.
               for (int index = this.activeActors.size() - 1; index >= 0; index--) {
                  if ((unit5 = (Unit) this.activeActors.elementAt(index)).ownerIndex == actorIndex) {
                     this.activeActors.removeElementAt(index);
                     unit5.clearOccupancy();
                  }
               }
            }
            break;
         case 13:
            this.counters[this.scriptCode[offset + 1]] = (byte) this.scriptCode[offset + 2];
            break;
         case 14:
            this.extraBytes[this.scriptCode[offset + 1]] = (byte) this.scriptCode[offset + 2];
            break;
         case 15:
            tryOccupy(this.scriptCode[offset + 1]);
            break;
         case 16:
            if ((unit = findActor(this.scriptCode[offset + 1])) != null) {
               unit.frame = (byte) this.scriptCode[offset + 2];
            }
            break;
         case 17:
            // Reached only at the end of a taken branch: jumps to the matching 9. The trailing
            // scriptPc++ then steps past it.
            do {
               this.scriptPc++;
            } while ((this.scriptCode[this.instructionOffsets[this.scriptPc]]) != 9);
            break;
         case 18:
            int deltaX = this.scriptCode[offset + 1];
            int deltaY = this.scriptCode[offset + 2];
            Enumeration units2 = this.playerUnits.elements();
            // The camera is reset to 0,0 because every player unit is moved.
            while (units2.hasMoreElements()) {
               (unit = (Unit) units2.nextElement()).clearOccupancy();
               placeAt(unit, deltaX, deltaY);
               this.cameraX3 = 0;
               this.cameraY3 = 0;
               unit.initHistory();
            }
            break;
         case 19:
            int id = this.scriptCode[offset + 1];
            int b1 = this.scriptCode[offset + 2];
            int b2 = this.scriptCode[offset + 3];
            Enumeration units3 = this.activeSprites.elements();
            while (units3.hasMoreElements()) {
               // Fogged units are skipped unless the last operand is 1. Operand b1 == 1 marks
               // occupancy; any other value clears it.
               if ((unit = (Unit) units3.nextElement()).facing != id || b2 != 1 && unit.fogged) {
                  continue;
               }
               if (b1 == 1) {
                  unit.markOccupancy();
                  continue;
               }
               unit.clearOccupancy();
            }
            break;
         case 20:
            id = this.scriptCode[offset + 1];
            b1 = this.scriptCode[offset + 2];
            units3 = this.activeSprites.elements();
            while (units3.hasMoreElements()) {
               // Unless b1 is 1, fogged units are skipped. Matching units are unfogged and undead.
               if ((unit = (Unit) units3.nextElement()).facing != id || b1 != 1 && unit.fogged) {
                  continue;
               }
               unit.fogged = false;
               unit.dead = false;
            }
            break;
         case 21:
            id = this.scriptCode[offset + 1];
            units3 = this.activeSprites.elements();
            while (units3.hasMoreElements()) {
               if ((unit = (Unit) units3.nextElement()).facing != id) {
                  continue;
               }
               unit.aggressive = true;
               unit.alerted = true;
               // When several sprites match, the type of the last one is kept.
               this.lastActorSpeed = unit.type;
            }
            break;
         case 22:
            this.enemyTurn = true;
            break;
      }
      this.scriptPc++;
   }

   /**
    * Returns the first active sprite whose facing equals id, or null.
    */
   public final Unit findActor(int id) {
      Unit unit = null;
      for (int i = 0; i < this.activeSprites.size(); i++) {
         if (((Unit) this.activeSprites.elementAt(i)).facing == id) {
            unit = (Unit) this.activeSprites.elementAt(i);
            break;
         }
      }
      return unit;
   }

   /**
    * The frame is drawn to the back buffer before the world lists are emptied, so the last scene
    * stays behind the text. index selects the line from helper.list18.
    */
   public final void showGameOver(int index) {
      this.cutsceneActive = false;
      this.cursor.run();
      renderFrame(this.backGraphics);
      applyColorFilter(this.backGraphics, 4, 0, 0, 100);
      TextRenderer.setGraphics(this.backGraphics);
      this.hud.drawString("\u6e38\u620f\u5931\u8d25\uff01", 120, 59, 17);
      this.hud.drawString(this.helper.list18[index], 120, 281, 17);
      this.gameState = 102;
      renderScreen();
      flushGraphics();
      this.hintIndex = 0;
      this.effects.removeAllElements();
      this.pendingEvents.removeAllElements();
      this.cutsceneActive = false;
      this.enemyTurn = false;
      this.doorZones.removeAllElements();
      this.enemies.removeAllElements();
      this.activeSprites.removeAllElements();
      this.altSprites.removeAllElements();
      this.activeActors.removeAllElements();
      this.pickups.removeAllElements();
   }

   /**
    * Fills a size x size square starting at (x, y), clipped at the right and bottom map edges.
    * Out-of-range cells on other sides throw, and the exception is printed once per cell.
    */
   public final void fillCollision(int x, int y, byte value, int size) {
      for (int dy = 0; dy < size; dy++) {
         for (int dx = 0; dx < size; dx++) {
            try {
               if (dy + y < this.mapHeight && dx + x < this.mapWidth) {
                  this.collisionLayers[dy + y][dx + x] = value;
               }
            } catch (Exception e) {
               Exception e2 = e;
               e2.printStackTrace();
            }
         }
      }
   }

   public final int readShort(byte[] bytes, int offset) {
      // Both bytes are sign-extended. For example, {(byte)0xFF, 0} reads as -1, not 255.
      return bytes[offset] + (bytes[1 + offset] << 8);
   }

   public final int getIntSize() {
      return 4;
   }

   public final void writeIntAt(int value, byte[] bytes, int offset) {
      writeLittleEndianInt(value, bytes, offset);
   }

   public final int readSaveInt(byte[] bytes, int offset) {
      return readLittleEndianInt(bytes, offset);
   }

   // Little-endian, stored biased by Integer.MIN_VALUE.
   public final int readLittleEndianInt(byte[] bytes, int offset) {
      int result = 0;
      for (int i = 0; i < 4; i++) {
         int unsigned;
         if ((unsigned = bytes[offset + i]) < 0) {
            unsigned += 256;
         }
         result += unsigned << i * 8;
      }
      return result - Integer.MIN_VALUE;
   }

   public final void writeLittleEndianInt(int value, byte[] bytes, int offset) {
      // Only the low 32 bits are written, so the arithmetic shift's sign fill never reaches the
      // output.
      int shifted = value + Integer.MIN_VALUE;
      for (int i = 0; i < 4; i++) {
         bytes[offset + i] = (byte) (shifted & 0xff);
         shifted >>= 8;
      }
   }

   /**
    * Same biased little-endian layout as the int form, over 8 bytes with Long.MIN_VALUE.
    */
   public final long readLong(byte[] bytes, int offset) {
      long result = 0L;
      for (int i = 0; i < 8; i++) {
         long unsigned;
         if ((unsigned = bytes[offset + i]) < 0L) {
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

   /**
    * Every third call stores pixels[0], pixels[3] ... pixels[219] as one 74-int row, so pixels
    * needs at least 220 entries. The buffer holds 101 rows (7474 ints), which covers frameIndex 0
    * through 302.
    */
   public final void captureFrame(int[] pixels) {
      if (this.frameIndex == 0) {
         this.dialogFlags = new byte[7474 * getIntSize()];
      }
      // This loop always runs exactly once.
      for (int once = 0; once < 1; once++) {
         if (this.frameIndex % 3 == 0) {
            int pixelSize = getIntSize();
            int pos = this.frameIndex / 3 * 74 * pixelSize;
            for (int column = 0; column < 74; column++) {
               writeIntAt(pixels[column * 3], this.dialogFlags, pos);
               pos += pixelSize;
            }
         }
         this.frameIndex++;
      }
   }

   /**
    * Reads 101 rows x 74 biased ints, so bytes needs at least 7474 * 4 = 29896 bytes. An existing
    * dialogText array is reused.
    */
   public final void loadTileFrames(byte[] bytes) {
      if (this.dialogText == null) {
         this.dialogText = new int[7474];
      }
      int offset = 0;
      for (int row = 0; row < 101; row++) {
         for (int column = 0; column < 74; column++) {
            this.dialogText[row * 74 + column] = readSaveInt(bytes, offset);
            offset += getIntSize();
         }
      }
   }

   public final byte[] saveState() {
      // The layout is score, then three sections of a count and Tower records: bullets2,
      // actorPool, bulletList. That is 12 header bytes plus the records. restoreState reads the
      // same order.
      byte[] data = new byte[8 + this.bullets2.size() * Tower.getSize() + 4 + this.actorPool.size() * Tower.getSize() + 4 + this.bulletList.size() * Tower.getSize()];
      int offset = 0;
      writeLittleEndianInt(this.accumulatedScore, data, 0);
      offset += 4;
      writeLittleEndianInt(this.bullets2.size(), data, 4);
      offset += 4;
      for (int i = 0; i < this.bullets2.size(); i++) {
         ((Tower) this.bullets2.elementAt(i)).save(data, offset, this);
         offset += Tower.getSize();
      }
      writeLittleEndianInt(this.actorPool.size(), data, offset);
      offset += 4;
      for (int i = 0; i < this.actorPool.size(); i++) {
         ((Tower) this.actorPool.elementAt(i)).save(data, offset, this);
         offset += Tower.getSize();
      }
      writeLittleEndianInt(this.bulletList.size(), data, offset);
      offset += 4;
      for (int i = 0; i < this.bulletList.size(); i++) {
         ((Tower) this.bulletList.elementAt(i)).save(data, offset, this);
         offset += Tower.getSize();
      }
      return data;
   }

   public final byte[] serializeGameState() {
      // The arrays are written in this order, then checkpointId (4 bytes), actionQueued (1 byte)
      // and playTimeMillis (8 bytes).
      byte[] data = new byte[1 * this.saveData.length + 1 * this.tileFlags.length + 8 * this.timestamps.length + 1 * this.counters.length + 1 * this.actorStates.length + 1 * this.extraBytes.length + 1 * this.bonusData.length + 4 + 1 + 8];
      int offset = 0;
      for (int i = 0; i < this.saveData.length; i++) {
         data[offset] = this.saveData[i];
         offset++;
      }
      for (int i = 0; i < this.tileFlags.length; i++) {
         data[offset] = this.tileFlags[i];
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
      for (int i = 0; i < this.extraBytes.length; i++) {
         data[offset] = this.extraBytes[i];
         offset++;
      }
      for (int i = 0; i < this.bonusData.length; i++) {
         data[offset] = this.bonusData[i];
         offset++;
      }
      writeLittleEndianInt(this.checkpointId, data, offset);
      offset += 4;
      data[offset] = (byte) (this.actionQueued ? 1 : 0);
      offset++;
      // Adds the time since the last sample and moves the sample point, so repeated saves do not
      // count the same span twice.
      this.playTimeMillis += this.baseTime - this.lastSampleMillis;
      this.lastSampleMillis = this.baseTime;
      writeLongAt(this.playTimeMillis, data, offset);
      return data;
   }

   /**
    * Every list is emptied before loading, so it holds only what data describes.
    */
   public final void restoreState(byte[] data) {
      int offset = 0;
      this.accumulatedScore = readLittleEndianInt(data, 0);
      offset += 4;
      int bulletCount = readLittleEndianInt(data, 4);
      offset += 4;
      this.bullets2.removeAllElements();
      for (int i = 0; i < bulletCount; i++) {
         Tower bullet;
         (bullet = new Tower()).load(data, offset, this);
         offset += Tower.getSize();
         this.bullets2.addElement(bullet);
      }
      int actorCount = readLittleEndianInt(data, offset);
      offset += 4;
      this.actorPool.removeAllElements();
      for (int i = 0; i < actorCount; i++) {
         Tower bullet;
         (bullet = new Tower()).load(data, offset, this);
         offset += Tower.getSize();
         this.actorPool.addElement(bullet);
      }
      int bulletListCount = readLittleEndianInt(data, offset);
      offset += 4;
      this.bulletList.removeAllElements();
      for (int i = 0; i < bulletListCount; i++) {
         Tower bullet;
         (bullet = new Tower()).load(data, offset, this);
         offset += Tower.getSize();
         this.bulletList.addElement(bullet);
      }
   }

   public final byte[] saveActors() {
      // The first pass sizes the buffer and the second writes to it. getSaveSize must match the
      // number of bytes save writes.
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
         Unit unit;
         (unit = (Unit) unitsForWrite.nextElement()).save(data, offset);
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
         Unit unit;
         (unit = new Unit()).load(data, offset);
         offset += unit.getSaveSize();
         System.out.println(unit.name);
         this.playerUnits.addElement(unit);
      }
      // player becomes the first loaded unit.
      if (this.playerUnits.size() >= 0) {
         this.player = (Unit) this.playerUnits.elementAt(0);
      }
   }

   /**
    * Same count-then-records layout as saveActors, over activeActors.
    */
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
         Unit unit;
         (unit = (Unit) unitsForWrite.nextElement()).save(data, offset);
         offset += unit.getSaveSize();
      }
      return data;
   }
}
