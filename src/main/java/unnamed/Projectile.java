/*
 * Shot from a Placement's actor to the unit on its target tile, holding board.pendingEffects at 1
 * while it flies. The constructor measures the tile distance between the two units' centres, sets
 * a frame count and a per-frame step in hundredths of a pixel, and picks one of four sprite
 * directions. render then advances it, emits particles and draws it on each call until the count
 * runs out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends MapEffect implements GameTables{
  
  public Placement target;
  public int ticks;
  public int stepX;
  public int stepY;
  public int direction;

  public Projectile(Placement target) {
    super(2);
    this.target = target;
    board.pendingEffects = 1;
    direction = -1;
    Unit targetUnit = board.findUnitAt(this.target.col, this.target.row);
    // Distances are in tiles between unit centres, each centre taken as tileCol plus half of
    // tileWidth.
    int distX = targetUnit.tileCol + targetUnit.tileWidth / 2 - this.target.actor.tileCol - this.target.actor.tileWidth / 2;
    int distY = targetUnit.tileRow + targetUnit.tileHeight / 2 - this.target.actor.tileRow - this.target.actor.tileHeight / 2;
    posX = this.target.actor.pixelX * 100;
    posY = this.target.actor.pixelY * 100;
    // Two frames per tile of straight-line distance, and each step spreads 16 pixels per tile over
    // those frames. For example, distX 3 and distY 4 give ticks 10 and steps 480 and 640, covering
    // 4800 hundredths (3 tiles) across in 10 frames.
    ticks = board.integerSqrt(distX * distX + distY * distY) * 2;
    stepX = 100 * distX * 16 / ticks;
    stepY = 100 * distY * 16 / ticks;
    // direction picks a 20-pixel cell of tileImages[164]: 0 is horizontal, 1 vertical, 2 up-right
    // or down-left, and 3 down-right or up-left. A diagonal whose axes differ by a factor of 3 or
    // more snaps to the larger axis; for example, distX 6 and distY -2 gives 0.
    if(distX == 0) {
      direction = 1;
    }
    if(distY == 0) {
      direction = 0;
    }
    if(distX > 0 && distY < 0) {
      direction = 2;
      if(Math.abs(distY) / distX >= 3) {
        direction = 1;
      }
      if(distX / Math.abs(distY) >= 3) {
        direction = 0;
      }
    }
    if(distX > 0 && distY > 0) {
      direction = 3;
      if(distY / distX >= 3) {
        direction = 1;
      }
      if(distX / distY >= 3) {
        direction = 0;
      }
    }
    if(distX < 0 && distY > 0) {
      direction = 2;
      if(distY / Math.abs(distX) >= 3) {
        direction = 1;
      }
      if(Math.abs(distX) / distY >= 3) {
        direction = 0;
      }
    }
    if(distX < 0 && distY < 0) {
      direction = 3;
      if(Math.abs(distY) / Math.abs(distX) >= 3) {
        direction = 1;
      }
      if(Math.abs(distX) / Math.abs(distY) >= 3) {
        direction = 0;
      }
    }
  }
  
  public final void render(Graphics g) {
    posX += stepX;
    posY += stepY;
    ticks--;
    board.spawnParticles(posX / 100, posY / 100, 0, 3, 2, 10);
    // tileX and tileY follow the tile the projectile is currently over.
    tileX = posX / 100 / 16;
    tileY = posY / 100 / 16;
    // On the last tick the hit is applied, the busy flag is released and an Effect is added at the
    // struck unit.
    if(ticks <= 0) {
      Unit targetUnit = board.findUnitAt(target.col, target.row);
      done = true;
      board.pendingEffects = 0;
      Stats packet = target.actor.stats.createPacket(2);
      targetUnit.stats.apply(packet);
      board.addEvent(new Effect(targetUnit.pixelX, targetUnit.pixelY));
    }
    // The sprite is still drawn on the frame of the hit.
    g.drawRGB(board.effectFrames[0], 0, sprite_sizes[0], posX / 100 - sprite_sizes[0] / 2 - board.cameraX + 9, posY / 100 - sprite_sizes[0] / 2 - board.cameraY + 9, sprite_sizes[0], sprite_sizes[0], true);
    int clipX = posX / 100 - board.cameraX - 10 + 9;
    int clipY = posY / 100 - board.cameraY - 10 + 9;
    g.setClip(clipX, clipY, 20, 20);
    g.drawImage(board.tileImages[164], clipX - direction * 20, clipY, 0);
  }
}
