/*
 * Falling object that waits a random delay of 0 to 1750 in steps of 250, then drops with gravity
 * from five tiles above its row and bursts into particles near the row. board.pendingEffects
 * counts it until it lands.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Drop extends MapEffect implements GameTables{
  
  public long dropTime;
  public int velocity;
  public int limitY;
  public int gravity;

  public Drop(int col, int row) {
    super(2);
    board.pendingEffects++;
    posX = col * 16 + 8 + board.random(20) - 10;
    posY = row * 16 - 5 * 16;
    limitY = row * 16 + 8 - 20;
    velocity = 0;
    gravity = 2;
    dropTime = board.baseTime + board.random(8) * 250;
  }
  
  public final void render(Graphics g) {
    if(board.baseTime > dropTime) {
      velocity += gravity;
      posY += velocity;
      if(posY > limitY) {
        board.pendingEffects--;
        done = true;
        board.spawnParticles(posX, posY + 10, 0, 1, 2, 20);
      }
      g.drawRGB(board.effectFrames[8], 0, 24, posX - 12 - board.cameraX + 9, posY - board.cameraY + 9, 24, 40, true);
      return;
    }
  }
}
