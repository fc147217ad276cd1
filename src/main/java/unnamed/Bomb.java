/*
 * Timed blast placed on the map. The constructor turns a pixel origin into a tile and cancels
 * itself when that tile, or a neighbour it overlaps, is blocked terrain with no unit on it or lies
 * off the grid. Once armed, tick counts down four calls and applies a kind-11 packet from the
 * owner to whichever unit stands on the cell on each call. render draws only once board.baseTime
 * passes the deadline, in two layers that alternate offsets and mirroring every frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Bomb extends MapEffect implements GameTables{
  
  public Unit owner;
  public long deadline;
  public int cellX;
  public int cellY;
  public int animFrame;
  public int animTick;

  public Bomb(Unit owner, int originX, int originY, int col) {
    super(1);
    this.owner = owner;
    // animFrame and animTick each start at 0 or 1, so the per-frame toggles in render begin out of
    // step between bombs.
    animFrame = board.random(2);
    animTick = board.random(2);
    posX = originX;
    posY = originY - 8;
    cellX = posX / 16;
    cellY = posY / 16;
    try {
      Unit occupant = board.findUnitAt(cellX, cellY);
      if(occupant == null && board.blockedTiles[cellY][cellX] == 1) {
        done = true;
      }
      // The tile below or to the right is tested only when the position is not aligned on that
      // tile. For example, posY 40 gives cellY 2, and since 32 < 40 row 3 is also checked.
      if(cellY * 16 < posY && occupant == null && board.blockedTiles[cellY + 1][cellX] == 1) {
        done = true;
      }
      if(cellX * 16 < posX - 8 && occupant == null && board.blockedTiles[cellY][cellX + 1] == 1) {
        done = true;
      }
    } catch(Exception e) {
      done = true;
    }
    if(done) {
      return;
    }
    tileX = posX / 16;
    tileY = posY / 16 - 1;
    timer = 4;
    // Each column step delays the visible blast by 150 units of baseTime, so col 3 starts 450
    // after placement.
    deadline = board.baseTime + col * 150;
  }

  public final void tick() {
    timer--;
    if(timer == 0) {
      done = true;
    }
    Unit occupant = board.findUnitAt(cellX, cellY);
    if(occupant != null) {
      Stats packet = owner.stats.createPacket(11);
      occupant.stats.apply(packet);
    }
  }

  public final void reset() {
  }
  
  public final void render(Graphics g, int layer) {
    switch(layer) {
      case 0:
        if(deadline < board.baseTime) {
          // animFrame toggles between 0 and 1, shifting the sprite 2 pixels left and up on
          // alternate frames.
          g.drawRGB(board.effectFrames[0], 0, sprite_sizes[0], posX - board.cameraX + 9 - sprite_sizes[0] / 2 - animFrame * 2, posY - board.cameraY + 9 - animFrame * 2 - sprite_sizes[0] / 2 + 8, sprite_sizes[0], sprite_sizes[0], true);
          animFrame++;
          if(animFrame == 2) {
            animFrame = 0;
            return;
          }
        }
        break;
      case 1:
        if(deadline < board.baseTime) {
          animTick++;
          // animTick cycles 0 and 1: particles spawn on each wrap to 0, and the image is mirrored
          // on every other frame.
          if(animTick == 2) {
            animTick = 0;
            board.spawnParticles(posX, posY, 0, 3, 1, 2 );
          }
          if(animTick == 0) {
            g.drawImage(board.tileImages[173], posX - board.cameraX + 9, posY - board.cameraY + 9, Graphics.VCENTER|Graphics.HCENTER);
            return;
          } else {
            Image image = board.tileImages[173];
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, posX - board.cameraX + 9, posY - board.cameraY + 9, Graphics.VCENTER|Graphics.HCENTER);
          }
        }
    }
  }
}
