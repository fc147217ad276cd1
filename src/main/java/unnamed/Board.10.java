package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that draws into a 240x320 back buffer and also listens to its own music player.
 */
public final class Board extends GameCanvas implements Runnable, PlayerListener, Drawable {
   public int frameCounter;
   public boolean paused = false;
   public boolean needsRedraw;
   public final TextRenderer hud = new TextRenderer();
   public int[][] effectFrames = new int[15][];
   public int cameraX2;
   public int cameraY2;
   public int actionState;
   public int gameState = 1;
   public Script menuScreen;
   public Script dialogBox;
   public Script battleMenu;
   public Script inventory;
   public Script cursor;
   public Script gameOverScreen;
   public Script borderPanel;
   public Script infoScreen;
   public Script chatView;
   public Script bossScreen;
   public Script background;
   public long baseTime = 0L;
   public boolean hasSound = false;
   public boolean exitPending = false;
   public boolean leftPressed = false;
   public boolean rightPressed = false;
   public boolean anyKeyPressed = false;
   public int heldKey = 0;
   public Image[] tileImages = new Image[237];
   public Image backBuffer = Image.createImage(240, 320);
   public Graphics backGraphics = backBuffer.getGraphics();
    public Vector buildings;
    public Vector activeSprites;
    public Vector activeActors;
   public Unit player;
   public int cameraX3;
   public int cameraY3;
    public final int[][] keyCombos;
   public byte[] comboDone;
   public int[] comboIndex;
   public int shakeTime;
   public Player bgmPlayer;
   public byte[] stageFlags;
    public final int maxUnits;
   public int accumulatedScore;
   public byte[] audioSettings;
   public int frameIndex;
   public int checkpointCount;
   public int playerX;
   public int eventCounter;
   public int currentMusic;
   public int musicVolume;
   public int[][] rewardCache;
   public boolean isGameOver;
   public boolean menuVisible;
   public VolumeControl volumeControl;
   /**
    * Parallel arrays indexed by particle slot. Every loop covers 100 slots, so each array needs at
    * least 100 entries.
    */
   public int[] particleX;
   public int[] particleY;
   public int[] particleVx;
   public int[] lifetimes;
   public boolean[] activeFlags;
   public int[] hpValues;
   public int[] damageValues;
   public int[] particleSize;
   public int particleHead;
   public int maxSprites;
   public int gravityX;
   public int gravityY;
   public int maxEffects;

   public final void pointerPressed(int x, int y) {
      if(!this.paused) {
         // The bottom corners, 40 pixels wide and 30 high, act as soft keys: 6 on the left and 7
         // on the right.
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

            // pointerReleased resets hasSound and exitPending but not leftPressed, rightPressed or
            // anyKeyPressed.
            if(x > 30 && x < 60 && y > 234 && y < 270) {
               this.anyKeyPressed = true;
               this.hasSound = true;
               this.leftPressed = true;
            }

            if(x > 176 && x < 206 && y > 234 && y < 270) {
               this.anyKeyPressed = true;
               this.exitPending = true;
               this.rightPressed = true;
            }
         }

         if(this.isGameOver && x > 60 && x < 180) {
            // row under the pointer, counted from the top of the list
            int row = (y - 9 - 13 - 2) / (this.hud.getLineHeight() + 4);
            this.battleMenu.selected = row;
            this.keyPressed(6);
         }
      } else {
         // A touch while paused only resumes and reapplies the saved music volume. It is not
         // passed on as a key.
         this.paused = false;
         if(this.audioSettings != null) {
            this.setMusicVolume(this.audioSettings[2]);
            this.setMusicVolume(this.audioSettings[2]);
         }
      }

   }

   public final void pointerReleased(int x, int y) {
      // Both soft keys are released whatever was touched, since presses are not tracked per zone.
      this.keyReleased(6);
      this.keyReleased(7);
      this.hasSound = false;
      this.exitPending = false;
   }

   // Recolours the back buffer: each output channel takes the source chosen by
   // redSource/greenSource/blueSource (1 red, 2 green, 3 blue, 4 max, 5 min, 6 average),
   // scaled by brightness percent.
   public final void applyColorFilter(Graphics graphics, int redSource, int greenSource, int blueSource, int brightness) {
      // With cheat 0 on, red carries the average, and green and blue are 0 because source 0 falls
      // to the default branch.
      if(this.comboDone[0] != 0) {
         redSource = 6;
         greenSource = 0;
         blueSource = 0;
         brightness = 100;
      }

      // Only the 222x302 area inside the 9-pixel border is filtered, one row at a time, so the
      // work buffer stays at 222 ints.
      graphics.setClip(9, 9, 222, 302);
      this.frameIndex = 0;
      int[] row = new int[222];
      int line = 0;

      while(true) {
         if(line > 301) {
            this.flushBackBuffer(graphics);
            break;
         }

         // Rows are read from and written back to the back buffer. graphics receives the result
         // only through flushBackBuffer after the last row.
         this.backBuffer.getRGB(row, 0, 222, 9, line + 9, 222, 1);
         this.adjustPixels(row);
         int unusedIndex = 0;

         for(int pixel = 0; pixel < row.length; ++pixel) {
            int red = row[pixel] >> 16 & 255;
            int green = row[pixel] >> 8 & 255;
            int blue = row[pixel] & 255;
            // brightness at or below 100 keeps every channel within 0..255. A larger value would
            // carry into the neighbouring channel, because the channels are joined by addition.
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

            // -16777216 is 0xFF000000, full alpha, so every written pixel is opaque.
            row[pixel] = -16777216 + (newRed << 16) + (newGreen << 8) + newBlue;
         }

         this.backGraphics.drawRGB(row, 0, 222, 9, line + 9, 222, 1, false);
         ++line;
      }

   }

   public final void playerUpdate(Player source, String event, Object data) {
      try {
         // End of media, an error or a stop all release the player.
         if(!event.equals("endOfMedia") && !event.equals("error")) {
            if(event.equals("stopped")) {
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
      int music;
      if((music = this.currentMusic) >= 0 && this.bgmPlayer != null) {
         try {
            // The listener is removed first, so stopping and closing the player sends no events
            // back into playerUpdate, which would call stopMusic again.
            this.bgmPlayer.removePlayerListener(this);

            try {
               // 400 is STARTED and 300 is PREFETCHED. Only a started player is stopped and
               // deallocated before close.
               if(this.bgmPlayer.getState() == 400) {
                  this.bgmPlayer.stop();
                  if(this.bgmPlayer.getState() != 300) {
                     Thread.yield();
                  }

                  this.bgmPlayer.deallocate();
               }

               this.bgmPlayer.close();
               // bgmPlayer is cleared only if close returns normally.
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

   public final void playMusic(int track) {
      // The same track is not restarted while its player exists.
      if(this.bgmPlayer == null || track != this.currentMusic) {
         try {
            this.stopMusic();
            this.bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/bgsound" + track + ".mid"), "audio/midi");
            if(this.bgmPlayer != null) {
               this.bgmPlayer.addPlayerListener(this);
               // Realize and prefetch come before getControl and start. setLoopCount(-1) loops
               // forever and must come before start, because a started player rejects it.
               this.bgmPlayer.realize();
               this.bgmPlayer.prefetch();
               this.volumeControl = (VolumeControl)this.bgmPlayer.getControl("VolumeControl");
               this.volumeControl.setLevel(this.musicVolume);
               this.bgmPlayer.setLoopCount(-1);
               this.bgmPlayer.start();
               // Set only after start succeeds. Any failure leaves -1, so the next call tries
               // again.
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
         // A positive volume brings back a player that a zero volume deallocated. 100 is
         // UNREALIZED and 200 is REALIZED, and start runs from PREFETCHED.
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
            // Zero or less mutes, then stops and deallocates the player. The player is kept for a
            // later positive volume.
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
         if(this.activeFlags[index]) {
            // Speeds are scaled by maxSprites / maxEffects, multiplying first to keep precision.
            // maxEffects must not be 0.
            this.particleX[index] += this.particleVx[index] * this.maxSprites / this.maxEffects;
            // lifetimes is the vertical speed here: gravityY is added to it each frame, while
            // gravityX moves X directly.
            this.particleY[index] += this.lifetimes[index] * this.maxSprites / this.maxEffects;
            this.particleX[index] += this.gravityX;
            this.lifetimes[index] += this.gravityY;
            // damageValues counts the frames left. The slot goes inactive when it reaches 0.
            --this.damageValues[index];
            if(this.damageValues[index] <= 0) {
               this.activeFlags[index] = false;
            }
         }
      }

   }

   public final void drawParticles(Graphics graphics) {
      for(int index = 0; index < 100; ++index) {
         if(this.activeFlags[index]) {
            // Positions are world coordinates. The camera offset and the 9-pixel border map them
            // to the screen.
            int screenX = this.particleX[index] - this.cameraX3 + 9;
            int screenY = this.particleY[index] - this.cameraY3 + 9;
            // hpValues holds a colour index 0..5. Any other value draws with whatever colour was
            // set last.
            switch(this.hpValues[index]) {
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
      int spawned;
      // Style 1 gives a wider spread, faster speeds and longer lives than any other style.
      if(style == 1) {
         for(spawned = 0; spawned < count; ++spawned) {
            this.particleX[this.particleHead] = x + this.random(40) - 20;
            this.particleY[this.particleHead] = y + this.random(40) - 20;
            this.particleSize[this.particleHead] = this.random(maxSize) + 1;
            this.particleVx[this.particleHead] = this.random(40) - 20;
            this.lifetimes[this.particleHead] = this.random(40) - 20;
            this.damageValues[this.particleHead] = this.random(10) + 5;
            this.activeFlags[this.particleHead] = true;
            this.hpValues[this.particleHead] = color;
            ++this.particleHead;
            // Slots form a ring: once all 100 are used, the oldest is overwritten.
            if(this.particleHead >= 100) {
               this.particleHead = 0;
            }
         }
      } else {
         for(spawned = 0; spawned < count; ++spawned) {
            this.particleX[this.particleHead] = x + this.random(20) - 10;
            this.particleY[this.particleHead] = y + this.random(20) - 10;
            this.particleSize[this.particleHead] = this.random(maxSize) + 1;
            this.particleVx[this.particleHead] = this.random(30) - 15;
            this.lifetimes[this.particleHead] = this.random(30) - 15;
            this.damageValues[this.particleHead] = this.random(7) + 3;
            this.activeFlags[this.particleHead] = true;
            this.hpValues[this.particleHead] = color;
            ++this.particleHead;
            if(this.particleHead >= 100) {
               this.particleHead = 0;
            }
         }
      }

   }

   // Integer square root by Newton iteration, starting from a guess based on the value's magnitude.
   public final int isqrt(int value) {
      int result = value;
      if(value <= 0) {
         return 0;
      } else {
         int guess;
         // The starting guess depends on magnitude: 16383 from 2^24 up, 1023 from 2^16, 63 from
         // 256, otherwise 7, or the value itself when it is 4 or less.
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
            // The sum is halved rounding up, so the result can be above the floor root: 8 gives 3
            // and 16 gives 4. The loop ends once the estimate stops falling.
            guess = sum / 2 + (sum & 1);
            if(result <= guess) {
               break;
            }

            result = guess;
         }

         // Undoes a one-step overshoot when value is exactly result * (result - 1). For 12 the
         // loop ends at 4, and 12 / 4 == 3 with no remainder, so 3 is returned.
         if(value / result == result - 1 && value % result == 0) {
            --result;
         }

         return result;
      }
   }

   // Advances the key sequence of the given cheat; a completed sequence toggles the cheat and applies it.
   public final void checkCheatCombo(int combo) {
      // Cheats other than 0 only advance while cheat 0 is on. With no key held, nothing changes.
      if(this.heldKey != 0 && (combo == 0 || this.comboDone[0] != 0)) {
         int expected;
         // A key matches by raw code or by its game action. A mismatch restarts the sequence
         // without checking that key against the first step.
         if((expected = this.keyCombos[combo][this.comboIndex[combo]]) != this.heldKey && expected != this.getGameAction(this.heldKey)) {
            this.comboIndex[combo] = 0;
         } else {
            int savedKey = this.heldKey;
            // heldKey is put back after clearKeys, so it still holds the matched key.
            this.clearKeys();
            this.heldKey = savedKey;
            ++this.comboIndex[combo];
            if(this.comboIndex[combo] >= this.keyCombos[combo].length) {
               this.comboIndex[combo] = 0;
               // Finishing a sequence toggles the cheat, stores the flags and sets shakeTime to 8.
               if(this.comboDone[combo] != 0) {
                  this.comboDone[combo] = 0;
               } else {
                  this.comboDone[combo] = 1;
               }

               this.saveCheatFlags();
               this.shakeTime = 8;
               switch(combo) {
               case 0:
                  if(this.buildings.contains(this.menuScreen)) {
                     // shakeTime is 0 while the snapshot is drawn and filtered, so applyShake
                     // leaves it unshifted. It is set back to 8 afterwards.
                     this.shakeTime = 0;
                     this.menuScreen.draw(this.backGraphics);
                     this.menuScreen.visible = false;
                     this.applyColorFilter(this.backGraphics, 2, 3, 1, 60);
                     this.shakeTime = 8;
                  } else {
                     this.shakeTime = 0;
                     this.enterState();
                     this.renderFrame(this.backGraphics);
                     this.applyColorFilter(this.backGraphics, 6, 6, 6, 60);
                     this.shakeTime = 8;
                     this.needsRedraw = false;
                  }
                  break;
               case 1:
                  this.borderPanel.hero.experience += 100;
                  break;
               case 2:
                  this.borderPanel.hero.level += 20;
                  break;
               case 3:
                  this.background.trigger();
                  break;
               case 4: {
                  int unusedCounter = 0;
                  // Each listed base stat is raised to at least 1. Values that are already
                  // positive are kept.
                  if(this.borderPanel.hero.baseStats.values[40] <= 0) {
                     this.borderPanel.hero.baseStats.values[40] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[41] <= 0) {
                     this.borderPanel.hero.baseStats.values[41] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[42] <= 0) {
                     this.borderPanel.hero.baseStats.values[42] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[45] <= 0) {
                     this.borderPanel.hero.baseStats.values[45] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[44] <= 0) {
                     this.borderPanel.hero.baseStats.values[44] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[43] <= 0) {
                     this.borderPanel.hero.baseStats.values[43] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[50] <= 0) {
                     this.borderPanel.hero.baseStats.values[50] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[47] <= 0) {
                     this.borderPanel.hero.baseStats.values[47] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[48] <= 0) {
                     this.borderPanel.hero.baseStats.values[48] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[54] <= 0) {
                     this.borderPanel.hero.baseStats.values[54] = 1;
                  }

                  if(this.borderPanel.hero.baseStats.values[51] <= 0) {
                     this.borderPanel.hero.baseStats.values[51] = 1;
                  }

                  this.borderPanel.refresh();
                  break;
               }
               case 6:
                  this.infoScreen.helper.delay = 10;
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

                  this.infoScreen.reset();
                  break;
               case 10:
                  if(this.gameState == 5) {
                     int unitType = this.random(18);

                     // Tiles 0..8 of the chosen unit type are flagged before the unit is created.
                     for(int tile = 0; tile <= 8; ++tile) {
                        this.stageFlags[this.unitTiles[unitType][tile]] = 1;
                     }

                     Unit unit = new Unit(0, 0, unitType, 8, (byte)0, true, 10000, 10000, 10000);
                     this.placeUnit(unit, this.player.tileCol, this.player.tileRow);
                     unit.spawnFlag = 1;
                     unit.aggressive = true;
                     this.activeSprites.addElement(unit);
                     this.activeActors.addElement(unit);
                  }
                  break;
               case 11:
                  ++this.borderPanel.hero.type;
                  // Wraps after 18, so types run 0..18.
                  if(this.borderPanel.hero.type > 18) {
                     this.borderPanel.hero.type = 0;
                  }

                  for(int tile = 0; tile <= 8; ++tile) {
                     this.stageFlags[this.unitTiles[this.borderPanel.hero.type][tile]] = 1;
                  }

                  this.borderPanel.refresh();
                  break;
               case 12:
                  this.accumulatedScore += 10000;
                  break;
               case 13:
                  this.borderPanel.hero.addExperience(this.borderPanel.offsetY - this.borderPanel.hero.baseStats.values[7]);
                  this.borderPanel.cost = this.borderPanel.getSaveSize();
               }

            }
         }
      }
   }

   /**
    * translate adds to the current origin, so the caller must undo it or draw with a fresh
    * context.
    */
   public final void applyShake(Graphics graphics) {
      if(this.shakeTime > 0) {
         --this.shakeTime;
         graphics.translate(this.random(5) - 2, this.random(5) - 2);
      }

   }

   public final void clearRewardCache() {
      // Emptied entries are read from the resource again on next use.
      for(int index = 0; index < this.rewardCache.length; ++index) {
         this.rewardCache[index] = null;
      }

   }

   public final int[] loadRewards(int index) {
      // Each rewards entry holds 44 values.
      return this.loadTable(this.rewardCache, index, "/res/rewards.txt", 44);
   }

   // Reads the numbers of one entry from a text resource and caches them; lines starting
   // with "//" are comments, and the numbers of an entry follow its first tab.
   public final int[] loadTable(int[][] cache, int index, String path, int size) {
      int linesToSkip = index;
      // index must be below cache.length. A filled slot is returned without touching the resource.
      if(cache[linesToSkip] == null) {
         int[] values = new int[size];
         int unusedA = 0;
         int unusedB = 0;
         DataInputStream stream = null;

         try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(path));

            try {
               int inComment = 0;

               // Skips index entry lines. A line starting with "//" raises the count again, so
               // comment lines are not counted. Each line must end in '\r' plus one more byte,
               // which is read and dropped.
               while(linesToSkip > 0) {
                  char next = (char)stream.readByte();
                  // The second byte is consumed here. When it is not '/', it is still checked for
                  // '\r' below.
                  if(inComment == 0 && next == '/' && (next = (char)stream.readByte()) == '/') {
                     ++linesToSkip;
                     inComment = 1;
                  }

                  if(next == '\r') {
                     inComment = 0;
                     --linesToSkip;
                     stream.readByte();
                  }
               }

               char ch;
               // Comment lines just before the wanted entry are skipped the same way.
               for(ch = (char)stream.readByte(); ch == '/'; ch = (char)stream.readByte()) {
                  while(ch != '\r') {
                     ch = (char)stream.readByte();
                  }

                  stream.readByte();
               }

               // Everything up to the first tab, such as a name, is ignored.
               while(ch != '\t') {
                  ch = (char)stream.readByte();
               }

               int count = 0;
               int negative = 0;

               // Every byte that is not a digit or '-' closes one value, so two separators in a
               // row give a 0. Each '-' flips the sign. Reading stops after size values: for
               // "a\t5,-3,12\r" with size 3 the entry is {5, -3, 12}.
               do {
                  char digit;
                  if((digit = (char)stream.readByte()) == '-') {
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

         // Cached even after a read failure, with zeros in any values not reached, so the entry is
         // not read again until the cache is cleared.
         cache[index] = values;
      }

      return cache[index];
   }

   public final int scaleByStat(int base, Unit unit, int skill) {
      // Adds base / 2 for each full skillTable[skill][4] points of the stat above 1: base 10, stat
      // 9 and step 4 give 10 + 5 * 2 = 20. The step must not be 0, and base / 2 truncates first.
      return base + base / 2 * ((unit.stats.values[Drawable.skillTable[skill][3]] - 1) / Drawable.skillTable[skill][4]);
   }

   // 100 increased by 10% per level, compounded.
   public final int growthPercent(int level) {
      int percent = 100;

      for(int step = 0; step < level; ++step) {
         // Each step truncates: levels 1 to 3 give 110, 121 and 133.
         percent = percent * 11 / 10;
      }

      return percent;
   }
}
