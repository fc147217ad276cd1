/*
 * Flame that strikes a pair of adjacent tiles. The constructor cancels it when either tile holds a
 * unit of the owner's team or is empty blocked terrain; otherwise it counts the flame in
 * board.pendingEffects. render layer 1 drives it, raising a clipped flame image 4 pixels per frame
 * and applying a kind-7 packet once to each enemy unit on the two tiles when the flame is fully
 * out. It then lowers the flame and releases the count when it is gone.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fire extends MapEffect implements GameTables{
  
  public Unit owner;
  public int phase;
  public int offset;
  
  public Fire(Unit owner, int col, int row) {
    super(1);
    this.owner = owner;
    Unit occupant = board.findUnitAt(col, row);
    if(occupant != null) {
      if(occupant.team == owner.team) {
        done = true;
      }
    } else if(board.blockedTiles[row][col] == 1) {
      done = true;
    }
    Unit nextOccupant = board.findUnitAt(col + 1, row);
    if(nextOccupant != null) {
      if(nextOccupant.team == owner.team) {
        done = true;
      }
    } else if(board.blockedTiles[row][col + 1] == 1) {
      done = true;
    }
    if(done) {
      return;
    }
    board.pendingEffects++;
    // posX sits on the border between col and col + 1 and already includes the 9-pixel screen
    // margin, so render adds no margin.
    posX = col * 16 + 9 + 16;
    posY = row * 16 + 8 + 9;
    tileX = col;
    tileY = row - 1;
    phase = 0;
    // A start of 0 to -19 delays the rise by up to five frames. For example, -19 needs five steps
    // of 4 to become positive.
    offset = -board.random(20);
  }

  /**
   * layer 0 draws the base marker and layer 1 the animated flame.
   */
  public final void render(Graphics g, int layer) {
    switch(layer) {
      case 0:
        int coordX = posX - board.cameraX - sprite_sizes[4] / 2;
        int coordY = posY - board.cameraY - sprite_sizes[4] / 2;
        g.drawRGB(board.effectFrames[4], 0, sprite_sizes[4], coordX, coordY, sprite_sizes[4], sprite_sizes[4], true);
        break;
      case 1:
        Image fire = board.tileImages[167];
        int flameWidth = fire.getWidth();
        int flameHeight = fire.getHeight();
        int flameX = posX - board.cameraX - (flameWidth / 2 + board.random(3) - 1);
        int flameY = posY - board.cameraY;
        if(phase == 0) {
          offset += 4;
          if(offset > flameHeight) {
            Unit target = board.findUnitAt(tileX, tileY + 1);
            if(target != null && target.team != owner.team) {
              Stats packet = owner.stats.createPacket(7);
              target.stats.apply(packet);
            }
            Unit neighbor = board.findUnitAt(tileX + 1, tileY + 1);
            // The neighbor != target test keeps a unit that spans both tiles from being hit twice.
            if(neighbor != null && neighbor != target && neighbor.team != owner.team) {
              Stats packet = owner.stats.createPacket(7);
              neighbor.stats.apply(packet);
            }
            phase = 1;
          }
        } else {
          offset -= 4;
          if(offset < -10) {
            done = true;
            board.pendingEffects--;
          }
        }
        // The clip shows only the top offset pixels of the image standing on flameY, so the flame
        // appears to grow upward and then sink.
        g.setClip(flameX, flameY - offset, 35, offset);
        g.drawImage(fire, flameX, flameY - offset, 0);
        if(offset > 0) {
          board.spawnParticles(posX, posY, 0, 0, 2, 10);
        }
    }
  }
}
