package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Timed curtain over a unit. It opens over 1 s, holds, closes after 1.5 s and ends after 2.5 s, by
 * clock.
 */
public final class Curtain extends Screen implements Drawable{
  
  public long startTime;

  public Curtain(Placement unit) {
    super(2);
    startTime = script.clock;
    Unit target = script.unitAt(unit.col, unit.row);
    posX = target.pixelX - 24;
    posY = target.pixelY - 23;
    // The script stays busy until the 2.5 s mark.
    script.busy = 1;
  }
  
  public final void render(Graphics g) {
    if(script.clock - startTime > 2500L) {
      script.busy = 0;
      done = true;
    }
    int clipX = 9;
    int width = 222;
    if(script.clock - startTime < 1000L) {
      // One frame per 100 ms. The clip widens 10 px per frame from the centre, so it reaches 100
      // px at 1 s.
      int frame = (int) ((script.clock - startTime) / 100L);
      clipX = posX - script.cameraX + 9 + 25 - frame * 5;
      width = frame * 10;
    } else if(script.clock - startTime > 1500L) {
      int frame = (int) ((script.clock - startTime - 1500L) / 100L);
      clipX = posX - script.cameraX + 9 + frame * 5;
      width = 48 - frame * 10;
    }
    g.setClip(clipX, 9, width, 302);
    int clipY = posY - script.cameraY;
    g.drawRGB(script.images[10], 0, 48, posX - script.cameraX + 9, clipY + 9, 48, 32, true);
    // Tiles 23-pixel sections upward until the top of the view.
    while(clipY > 0) {
      clipY -= 23;
      g.setClip(clipX, clipY + 9 - 6, width, 23);
      g.drawRGB(script.images[10], 0, 48, posX - script.cameraX + 9, clipY + 9, 48, 23, true);
    }
  }
}
