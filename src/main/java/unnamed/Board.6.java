package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Game canvas: draws the map layers, sprites, effects and overlays, and checks the player
// against door zones and pickups.
public final class Board extends GameCanvas implements Runnable, PlayerListener, Drawable {
   public Thread gameThread = null;

   public int frameCounter;
   public int cameraX3;
   public int cameraY3;
   public boolean needsRedraw;
   public boolean cutsceneActive;
   public byte[][] tileMap;
   public byte[][] tileMap2;
   public Vector bulletList;
   public Vector bullets2;
   public Vector actorPool;
   public Vector playerUnits;
   public Vector altSprites;
   public Vector activeSprites;
   public Vector effects;
   public Vector doorZones;
   public Vector pickups;
   public CommandMenu currentLevel2;
   public Vector pendingEvents;
   public Vector drawList;
   public Vector decorSprites;
   public Script infoView;
   public Script background;
   public Script attacker;
   public Script cursor;
   public Script gameOverScreen;
   public int cameraX2;
   public int gameState = 1;
   public int originX;
   public int originY;
   public int offsetX;
   public int mapHeight;
   public int fadeTimer;
   public int cullMargin;
   public int currentTeam;
   public int accumulatedScore;
   public int moveCount;
   public int arcPhase;
   public int offsetY;
   public int bossHp;
   public int bossPhase;
   public int checkpointId;
   public int lastLevelId;
   public Unit player;
   public Unit activeUnit;
   public byte[] tileFlags;
   public boolean isShowingRange;
   public byte menuCursor;
   public int[][] distanceGrid;
   public byte[] directions;
   public Image[] tileImages = new Image[237];
   public int[][] effectFrames = new int[15][];
   public byte[] counters;
   public Graphics backGraphics = backBuffer.getGraphics();

   public final void drawMapLayer(Graphics g) {
      byte tile = 0;
      if (this.checkpointId >= 0) {
         g.setClip(9, 9, 222, 302);

         int row;
         for(row = 0; row < 8; ++row) {
            for(int col = 0; col < 6; ++col) {
               // The background scrolls with the camera modulo its 100 by 116 size. At cameraX3 =
               // 250 the first column starts at -50+9 = -41. A 6 by 8 grid covers the 222 by 302
               // view with one tile to spare.
               g.drawImage(this.tileImages[25], -(this.cameraX3 % 100) + 9 + col * 100, -(this.cameraY3 % 116) + 9 + row * 116, 0);
            }
         }

         for(row = this.offsetY; row < this.bossPhase; ++row) {
            for(int col = this.offsetX; col < this.bossHp; ++col) {
               int dx = 0;
               int dy = 0;
               // The assignment to tile runs even when the range test fails. The switch below
               // depends on tile holding the current cell.
               if ((tile = this.tileMap[row][col]) >= 26 && tile <= 35) {
                  if (this.tileMap[row][col] >= 35) {
                     ++this.tileMap[row][col];
                     if (this.tileMap[row][col] >= 36) {
                        this.tileMap[row][col] = 35;
                     }
                  }

                  // Tile 34's image is larger and is shifted up and left to centre it on its tile.
                  if (tile == 34) {
                     dx = -45;
                     dy = -35;
                  }

                  g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9 + dx, row * 16 - this.cameraY3 + 9 + dy, 0);
               }

               switch(tile) {
               case 41:
               case 42:
                  // Tiles 41 and 42 also get image 53 behind them at this layer. Their own images
                  // come in drawEntities and drawDecor.
                  g.drawImage(this.tileImages[53], col * 16 - this.cameraX3 - 15 + 9, row * 16 - this.cameraY3 - 22 + 9, 0);
               default:
               }
            }
         }
      } else {
         g.setClip(9, 9, 222, 302);

         for(int row = -(this.cameraY3 % 48); row < 302; row += 48) {
            for(int col = -(this.cameraX3 % 48); col < 222; col += 48) {
               g.drawImage(this.tileImages[55], col + 9, row + 9, 0);
            }
         }

         // bossHp and bossPhase are the end column and end row of the scan. They are changed in
         // place, so drawEntities and drawDecor scan the widened range in the same frame.
         // clampCameraBounds runs again because the loops index tileMap with these bounds
         // directly.
         this.bossHp += 5;
         this.bossPhase += 5;
         this.clampCameraBounds();

         // The bounds were widened by 5 because images here are anchored up to 5 tiles left of or
         // above their own tile. Example: tile 16 at col 10 draws at x = (10-5)*16+8 = 88 before
         // the camera shift. Objects whose key tile lies past the right or bottom edge still show.
         for(int row = this.offsetY; row < this.bossPhase; ++row) {
            for(int col = this.offsetX; col < this.bossHp; ++col) {
               switch(tile = this.tileMap[row][col]) {
               case 3:
               case 4:
               case 5:
               case 6:
                  g.drawImage(this.tileImages[60], (col - 1) * 16 - this.cameraX3 + 9, (row - 1) * 16 - this.cameraY3 + 9, 0);
                  break;
               case 9:
                  g.drawImage(this.tileImages[62], (col - 1) * 16 - this.cameraX3 + 9, (row - 1) * 16 - this.cameraY3 + 9, 0);
                  break;
               case 10:
                  g.drawImage(this.tileImages[56], (col - 1) * 16 - this.cameraX3 + 9, (row - 1) * 16 - this.cameraY3 + 9, 0);
                  break;
               case 15:
                  g.drawImage(this.tileImages[63], (col - 1) * 16 - this.cameraX3 + 9, (row - 1) * 16 - this.cameraY3 + 9, 0);
                  break;
               case 16:
                  g.drawImage(this.tileImages[68], (col - 5) * 16 + 8 - this.cameraX3 + 9, (row - 5) * 16 - this.cameraY3 + 9, 0);
                  break;
               case 17:
                  g.drawImage(this.tileImages[66], (col - 3) * 16 + 4 - this.cameraX3 + 9, (row - 4) * 16 - this.cameraY3 + 9, 0);
                  break;
               case 18:
                  g.drawImage(this.tileImages[69], (col - 1) * 16 - this.cameraX3 + 9, (row - 1) * 16 - this.cameraY3 + 9, 0);
                  break;
               case 19:
                  g.drawImage(this.tileImages[67], (col - 1) * 16 - this.cameraX3 + 9, (row - 3) * 16 - this.cameraY3 + 9, 0);
                  break;
               case 20:
                  g.drawImage(this.tileImages[70], (col - 2) * 16 - this.cameraX3 + 9, (row - 3) * 16 + 8 + 4 - this.cameraY3 + 9, 0);
                  break;
               case 21:
                  g.drawImage(this.tileImages[64], (col - 3) * 16 + 8 - this.cameraX3 + 9, (row - 3) * 16 + 8 - this.cameraY3 + 9, 0);
                  break;
               case 22:
                  g.drawImage(this.tileImages[65], (col - 2) * 16 + 8 + 2 - this.cameraX3 + 9, (row - 2) * 16 + 8 - 4 - this.cameraY3 + 9, 0);
                  break;
               case 23:
                  g.drawImage(this.tileImages[34], (col - 5) * 16 - this.cameraX3 + 9, (row - 4) * 16 + 8 - this.cameraY3 + 9, 0);
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public final void drawSprites(Graphics g) {
      int n = this.activeSprites.size();
      g.setClip(9, 9, 222, 302);

      // Markers come from activeSprites even when drawList is altSprites.
      int i;
      for(i = 0; i < n; ++i) {
         ((Unit)this.activeSprites.elementAt(i)).drawMarker(g);
      }

      g.setClip(9, 9, 222, 302);
      int count = this.drawList.size();

      for(i = 0; i < count; ++i) {
         ((Unit)this.drawList.elementAt(i)).drawIcon(g);
      }

      for(i = 0; i < this.pickups.size(); ++i) {
         int[] data = (int[])((int[])this.pickups.elementAt(i));
         // Pickups hold [id, x, y, fade, items...] in map pixels.
         g.drawImage(this.tileImages[236], data[1] - this.cameraX3 + 9 + 2, data[2] - this.cameraY3 + 9 + 3, 0);
      }

   }

   /**
    * Layer-0 effects go under the range, ring and path marks.
    */
   public final void drawOverlays(Graphics g) {
      g.setClip(9, 9, 222, 302);
      this.drawEffects(g, 0);
      this.drawRangeOverlay(g);
      this.drawTargetRing(g);
      this.drawPathMarkers(g);
   }

   public final void drawEntities(Graphics g) {
      byte tile = 0;
      // Four more rows are scanned, capped at mapHeight, so tall images whose base tile is below
      // the view still draw. Tile 50 reaches 110 px above its tile.
      this.bossPhase += 4;
      if (this.bossPhase > this.mapHeight) {
         this.bossPhase = this.mapHeight;
      }

      int row;
      if (this.checkpointId >= 0) {
         g.setClip(9, 9, 222, 302);

         // Rows are scanned top to bottom, with units and layer-1 effects drawn per tile in the
         // same pass. Anything lower on screen is painted over anything above it.
         for(row = this.offsetY; row < this.bossPhase; ++row) {
            for(int col = this.offsetX; col < this.bossHp; ++col) {
               if ((tile = this.tileMap[row][col]) >= 36 && tile <= 51) {
                  switch(tile) {
                  case 36:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9 + 8 - 11, row * 16 - this.cameraY3 + 9 - 8, 0);
                     break;
                  case 37:
                  case 44:
                  case 45:
                  default:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9, row * 16 - this.cameraY3 + 9, 0);
                     break;
                  case 38:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9 + 8 - 17, row * 16 - this.cameraY3 + 9 - 15, 0);
                     break;
                  case 39:
                  case 40:
                     if (tile != 39 && tile != 40) {
                        break;
                     }

                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9, row * 16 - this.cameraY3 - 64 + 9, 0);
                     break;
                  case 41:
                  case 42:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 - 12 + 9, row * 16 - this.cameraY3 - 15 + 9, 0);
                     break;
                  case 43:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9, row * 16 - 5 - this.cameraY3 + 9, 0);
                     break;
                  case 46:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9 + 8 - 27, row * 16 - this.cameraY3 + 9 - 23, 0);
                     break;
                  case 47:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9 + 8 - 50, row * 16 - this.cameraY3 + 9 - 50, 0);
                     break;
                  case 48:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9 + 8 - 20, row * 16 - this.cameraY3 + 9 - 25, 0);
                     break;
                  case 49:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9 + 8 - 32, row * 16 - this.cameraY3 + 9 - 46, 0);
                     break;
                  case 50:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9 + 8 - 37, row * 16 - this.cameraY3 + 9 - 110, 0);
                     break;
                  case 51:
                     g.drawImage(this.tileImages[tile], col * 16 - this.cameraX3 + 9 + 8 - 62, row * 16 - this.cameraY3 + 9 - 52, 0);
                  }
               }

               for(int i = this.drawList.size() - 1; i >= 0; --i) {
                  Unit unit;
                  if ((unit = (Unit)this.drawList.elementAt(i)).tileX == col && unit.tileY == row) {
                     unit.draw(g);
                     // The viewport clip is set again after each unit, since later tiles in this
                     // pass assume it.
                     g.setClip(9, 9, 222, 302);
                  }
               }

               for(int i = 0; i < this.effects.size(); ++i) {
                  Screen fx;
                  if ((fx = (Screen)this.effects.elementAt(i)).tileX == col && fx.tileY == row) {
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
         for(row = this.offsetY; row < this.bossPhase; ++row) {
            for(int col = this.offsetX; col < this.bossHp; ++col) {
               for(int i = this.drawList.size() - 1; i >= 0; --i) {
                  Unit unit;
                  if ((unit = (Unit)this.drawList.elementAt(i)).tileX == col && unit.tileY == row) {
                     unit.draw(g);
                     g.setClip(9, 9, 222, 302);
                  }
               }

               for(int i = 0; i < this.effects.size(); ++i) {
                  Screen fx;
                  if ((fx = (Screen)this.effects.elementAt(i)).tileX == col && fx.tileY == row) {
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
      // This branch sets no clip of its own and keeps the viewport clip drawEntities left in
      // place.
      if (this.checkpointId >= 0) {
         for(int row = this.offsetY; row < this.bossPhase; ++row) {
            for(int col = this.offsetX; col < this.bossHp; ++col) {
               switch(tile = this.tileMap[row][col]) {
               case 41:
               case 42:
                  g.drawImage(this.tileImages[52], col * 16 - this.cameraX3 - 35 + 9, row * 16 - this.cameraY3 - 79 + 9, 0);
                  break;
               case 52:
                  g.drawImage(this.tileImages[52], col * 16 - this.cameraX3 - 35 + 9, row * 16 - this.cameraY3 - 47 + 9, 0);
                  break;
               default:
                  break;
               }
            }
         }
      } else {
         g.setClip(9, 9, 222, 302);

         for(int row = this.offsetY; row < this.bossPhase; ++row) {
            for(int col = this.offsetX; col < this.bossHp; ++col) {
               switch(tile = this.tileMap[row][col]) {
               case 1:
                  // Anchor 24 is RIGHT|TOP, so the image ends at the left edge of the next column.
                  g.drawImage(this.tileImages[57], (col + 1) * 16 - this.cameraX3 + 9, (row - 1) * 16 - this.cameraY3 + 9, 24);
                  break;
               case 2:
                  g.drawImage(this.tileImages[58], col * 16 - this.cameraX3 + 9, (row - 1) * 16 - this.cameraY3 + 9, 0);
                  break;
               case 7:
                  // Anchor 36 is LEFT|BOTTOM, so the image sits on the top of the row below.
                  g.drawImage(this.tileImages[61], (col - 1) * 16 - this.cameraX3 + 9, (row + 1) * 16 - this.cameraY3 + 9, 36);
                  break;
               case 8:
                  g.drawImage(this.tileImages[59], (col - 1) * 16 - this.cameraX3 + 9, row * 16 - this.cameraY3 + 9, 0);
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

   /**
    * gameState 104 swaps in altSprites as the draw list for every layer below.
    */
   public final void renderFrame(Graphics g) {
      if (this.gameState == 104) {
         this.drawList = this.altSprites;
      } else {
         this.drawList = this.activeSprites;
      }

      // The order is fixed. Each layer paints over the last, and the later layers reuse the row
      // and column bounds that drawMapLayer and drawEntities widen.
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
      // Runs backwards so removing a finished effect does not skip the next one.
      for(int n = this.effects.size() - 1; n >= 0; --n) {
         Screen fx = (Screen)this.effects.elementAt(n);
         g.setClip(9, 9, 222, 302);

         // A failing effect is printed and skipped so it cannot stop the rest of the frame.
         try {
            fx.render(g, layer);
         } catch (Exception e) {
            e.printStackTrace();
         }

         // finished effects are dropped after their last draw
         if (fx.finished) {
            this.effects.removeElementAt(n);
         }
      }

   }

   public final void drawTargetRing(Graphics g) {
      if (this.activeUnit != null && this.cutsceneActive && this.pendingEvents.size() <= 0) {
         g.setColor(0, 80, 255);

         for(int i = 0; i < this.decorSprites.size(); ++i) {
            // pulsing inset, bouncing between 0 and 6
            int inset;
            // Example: arcPhase 96, i = 1 gives (2+6)%11 = 8, and 8 is above 6, so the inset is 4.
            if ((inset = (i * 2 + this.arcPhase / 16) % 11) > 6) {
               inset = 12 - inset;
            }

            int[] tile = (int[])((int[])this.decorSprites.elementAt(i));
            // Each decorSprites entry must name a tile with a unit on it, because the result is
            // used without a null test.
            Unit targetUnit = this.findUnitAt(tile[0], tile[1]);

            for(int j = 0; j < 3; ++j) {
               int arcW = targetUnit.tileWidth * 16;
               int arcH = targetUnit.tileHeight * 16 / 2;
               g.drawArc(targetUnit.pixelX - arcW / 2 - this.cameraX3 + 9 + inset, targetUnit.pixelY - arcH / 2 - this.cameraY3 + 9 + inset, arcW - inset * 2, arcH - inset * 2, this.arcPhase + 30 + j * 120, 60);
            }
         }

         g.setColor(0, 255, 0);

         int arcW;
         int arcH;
         for(int i = 0; i < 3; ++i) {
            // Single-tile units get a fixed 32 by 16 ellipse.
            if (this.activeUnit.tileWidth > 1) {
               arcW = this.activeUnit.tileWidth * 16;
               arcH = this.activeUnit.tileHeight * 16 / 2;
            } else {
               arcW = 32;
               arcH = 16;
            }

            g.drawArc(this.activeUnit.pixelX - arcW / 2 - this.cameraX3 + 9, this.activeUnit.pixelY - arcH / 2 - this.cameraY3 + 9, arcW, arcH, this.arcPhase + i * 120, 60);
         }

         // Each call turns the dashes 8 degrees. 45 steps from 0 land exactly on 360, so the wrap
         // test needs arcPhase to stay a multiple of 8.
         this.arcPhase += 8;
         if (this.arcPhase == 360) {
            this.arcPhase = 0;
         }

      }
   }

   public final void drawRangeOverlay(Graphics g) {
      if (this.directions[this.currentTeam] == 0 && this.cutsceneActive && this.pendingEvents.size() <= 0 && !this.currentLevel2.visible) {
         int row;
         switch(this.currentLevel2.settings.kind) {
         case 0:
         case 1:
            for(row = 0; row < this.distanceGrid.length; ++row) {
               // Every row is assumed to be as long as row 0.
               for(int col = 0; col < this.distanceGrid[0].length; ++col) {
                  // Cells nearer than moveCount use image 176; cells exactly at moveCount use 177
                  // as the edge of the range.
                  if (this.distanceGrid[row][col] < this.moveCount) {
                     g.drawImage(this.tileImages[176], (col + this.originX) * 16 - this.cameraX3 + 9, (row + this.originY) * 16 - this.cameraY3 + 9, 0);
                  } else if (this.distanceGrid[row][col] == this.moveCount) {
                     g.drawImage(this.tileImages[177], (col + this.originX) * 16 - this.cameraX3 + 9, (row + this.originY) * 16 - this.cameraY3 + 9, 0);
                  }
               }
            }
            break;
         default:
            for(row = 0; row < this.distanceGrid.length; ++row) {
               for(int col = 0; col < this.distanceGrid[0].length; ++col) {
                  // Cells blocked in tileMap2 (value 1) are skipped. The reach is the Manhattan
                  // distance in tiles from the active unit.
                  if (this.tileMap2[row + this.originY][col + this.originX] != 1 && Math.abs(this.activeUnit.pixelX / 16 - this.originX - col) + Math.abs(this.activeUnit.pixelY / 16 - this.originY - row) <= this.moveCount) {
                     Unit occupant;
                     if ((occupant = this.findUnitAt(col + this.originX, row + this.originY)) == null) {
                        g.setClip((col + this.originX) * 16 - this.cameraX3 + 9, (row + this.originY) * 16 - this.cameraY3 + 9, 16, 16);
                        g.drawImage(this.tileImages[176], (col + this.originX) * 16 - this.cameraX3 + 9, (row + this.originY) * 16 - this.cameraY3 + 9, 0);
                     } else {
                        g.setClip((col + this.originX) * 16 - this.cameraX3 + 9, (row + this.originY) * 16 - this.cameraY3 + 9, 16, 16);
                        g.drawImage(this.tileImages[176], (col + this.originX) * 16 - this.cameraX3 + 9, (row + this.originY) * 16 - this.cameraY3 + 9, 0);
                     }
                  }
               }
            }
         }

         // The per-tile 16 by 16 clip above must be undone before the other overlays draw.
         g.setClip(9, 9, 222, 302);
         // step the shown range one tile per frame towards its target
         if (this.moveCount < this.lastLevelId) {
            ++this.moveCount;
         }

         if (this.moveCount > this.lastLevelId) {
            --this.moveCount;
         }

      }
   }

   public final void drawPathMarkers(Graphics g) {
      if (this.isShowingRange && this.activeUnit != null && this.activeUnit.route != null && this.currentLevel2 != null && !this.currentLevel2.visible) {
         int canvasX = this.activeUnit.pixelX / 16;
         int canvasY = this.activeUnit.pixelY / 16;

         // the route holds (dx, dy) steps in tiles
         for(int i = 0; i < this.activeUnit.route.length; i += 2) {
            canvasX += this.activeUnit.route[i];
            canvasY += this.activeUnit.route[i + 1];
            // distanceGrid covers a window starting at originX/originY. Every route step must stay
            // inside it, and the route length must be even, or this indexes out of range.
            if (this.distanceGrid[canvasY - this.originY][canvasX - this.originX] <= this.activeUnit.getStat(2)) {
               this.cullMargin = 218;
            } else {
               this.cullMargin = 219;
            }

            if (this.menuCursor == i / 2) {
               this.cullMargin += 2;
            }

            // cullMargin holds the image index here. It is 218 within getStat(2) and 219 beyond,
            // and the highlighted step adds 2 to give 220 or 221. Anchor 3 is HCENTER|VCENTER on
            // the tile centre.
            g.drawImage(this.tileImages[this.cullMargin], canvasX * 16 + 8 + 9 - this.cameraX3, canvasY * 16 + 8 + 9 - this.cameraY3, 3);
         }

         // The highlight moves one step per call and wraps at the end of the route.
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
      // Drawing onto a fresh mutable image flattens any transparency onto its opaque white fill.
      // The key and the comparisons then work on opaque colours.
      Image copy = Image.createImage(width, height);
      copy.getGraphics().drawImage(img, 0, 0, 0);
      copy.getRGB(pixels, 0, width, 0, 0, width, height);
      int key = pixels[0];
      int i;
      // With invert set, pixels of the key colour are masked and all others become transparent
      // (0). Without it, the key colour becomes transparent and everything else is masked.
      if (invert) {
         for(i = 0; i < count; ++i) {
            if (pixels[i] != key) {
               pixels[i] = 0;
            } else {
               pixels[i] = 1761607680;
            }
         }
      } else {
         for(i = 0; i < count; ++i) {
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
         // Matches on facing, not on a separate id. The first match wins, and null is returned
         // when none matches.
         if (((Unit)this.playerUnits.elementAt(i)).facing == id) {
            found = (Unit)this.playerUnits.elementAt(i);
            break;
         }
      }

      return found;
   }

   public final boolean checkInteractions() {
      int[] cArray = new int[41];
      int score = 0;

      for(int i = 0; i < this.doorZones.size(); ++i) {
         int[] doorData = (int[])((int[])this.doorZones.elementAt(i));
         // Ids of 300 and up are always open; lower ids open only once tileFlags[id] is 1. The id
         // test comes first, so tileFlags is never indexed with 300 or more. The box [1]..[3] by
         // [2]..[4] includes its edges, and the first matching door returns true before any pickup
         // is checked.
         if ((doorData[0] >= 300 || this.tileFlags[doorData[0]] == 1) && this.player.pixelX >= doorData[1] && this.player.pixelX <= doorData[3] && this.player.pixelY >= doorData[2] && this.player.pixelY <= doorData[4]) {
            this.loadScript(doorData[0]);
            return true;
         }
      }

      // Runs backwards because the taken pickup is removed inside the loop. Its box is 32 px
      // square and includes its edges.
      for(int i = this.pickups.size() - 1; i >= 0; --i) {
         int[] pickupData = (int[])((int[])this.pickups.elementAt(i));
         if (this.player.pixelX >= pickupData[1] && this.player.pixelX <= pickupData[1] + 32 && this.player.pixelY >= pickupData[2] && this.player.pixelY <= pickupData[2] + 32) {
            // Marks the pickup id as collected.
            this.counters[pickupData[0]] = 1;
            this.pickups.removeElementAt(i);

            // non-negative entries are item types, negative ones add to the score
            for(int k = 4; k < pickupData.length; ++k) {
               if (pickupData[k] >= 0) {
                  this.addItemByType(pickupData[k]);
                  // cArray has 41 slots, so item types in pickup data must be 0..40 or this
                  // throws.
                  ++cArray[pickupData[k]];
               } else {
                  // A negative entry adds its magnitude: entries -50 and -20 give a score of 70.
                  score -= pickupData[k];
               }
            }

            this.accumulatedScore += score;
            // A negative fade value leaves fadeTimer unchanged.
            if (pickupData[3] >= 0) {
               this.fadeTimer = pickupData[3];
            }

            // The frame is drawn into the back buffer and darkened before the popup starts. Only
            // one pickup is taken per call, and the method still returns false.
            this.renderFrame(this.backGraphics);
            this.applyColorFilter(this.backGraphics, 6, 6, 6, 60);
            this.needsRedraw = false;
            this.background.start(score, 0, cArray, null);
            this.background.play();
            return false;
         }
      }

      return false;
   }

   public final void addItemByType(int type) {
      // Types 0..35 go to actorPool, 36..40 to bullets2, and 41 and up to bulletList.
      if (type < 36) {
         this.actorPool.addElement(new Tower(type));
      } else if (type < 41) {
         this.bullets2.addElement(new Tower(type));
      } else {
         this.bulletList.addElement(new Tower(type));
      }

   }
}
