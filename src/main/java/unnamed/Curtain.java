/*
 * Column effect over a unit that keeps board.pendingEffects at 1 while it plays. It opens sideways
 * from the centre during the first 1000 of baseTime, stays fully visible until 1500, closes after
 * that, and ends after 2500.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Curtain extends MapEffect implements GameTables{
  
  public long startTime;

  public Curtain(Placement spec) {
    super(2);
    startTime = board.baseTime;
    Unit target = board.findUnitAt(spec.col, spec.row);
    posX = target.pixelX - 24;
    posY = target.pixelY - 23;
    board.pendingEffects = 1;
  }
  
  public final void render(Graphics g) {
    if(board.baseTime - startTime > 2500L) {
      board.pendingEffects = 0;
      done = true;
    }
    int clipX = 9;
    int width = 222;
    if(board.baseTime - startTime < 1000L) {
      // Opening width grows 10 pixels per 100 elapsed. For example, 500 gives frame 5 and width
      // 50, with the left edge 25 pixels left of the centre.
      int frame = (int) ((board.baseTime - startTime) / 100L);
      clipX = posX - board.cameraX + 9 + 25 - frame * 5;
      width = frame * 10;
    } else if(board.baseTime - startTime > 1500L) {
      int frame = (int) ((board.baseTime - startTime - 1500L) / 100L);
      clipX = posX - board.cameraX + 9 + frame * 5;
      width = 48 - frame * 10;
    }
    g.setClip(clipX, 9, width, 302);
    int clipY = posY - board.cameraY;
    g.drawRGB(board.effectFrames[10], 0, 48, posX - board.cameraX + 9, clipY + 9, 48, 32, true);
    // After the 32-pixel base piece, 23-pixel rows are stacked upward until they pass the screen
    // top.
    while(clipY > 0) {
      clipY -= 23;
      g.setClip(clipX, clipY + 9 - 6, width, 23);
      g.drawRGB(board.effectFrames[10], 0, 48, posX - board.cameraX + 9, clipY + 9, 48, 23, true);
    }
  }
}
