/*
 * Short-lived map visual whose type picks its behaviour: 2 is floating text, 3 a three-frame flash
 * at a fixed point, 0 a spark thrown in a random direction, and 1 a wobbling puff that rises.
 * render both draws and advances the effect on each call, lowering life and setting done when it
 * reaches zero. Types 0 and 1 keep positions in hundredths of a pixel and pick one of three
 * frames, starting at imageIndex, as life runs down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect extends MapEffect {
  public int type;
  public String text;
  public int speed;
  public int dx;
  public int dy;
  public int imageIndex;
  /**
   * Horizontal wobble in pixels, stepped one entry per frame for type 1 only; type 0 stays on
   * entry 0.
   */
  public int[] bobOffsets;
  public int frame;
  public int life;
  
  public Effect(int posX, int posY, String text) {
    super(2);
    type = 2;
    life = 20;
    this.posX = posX;
    this.posY = posY;
    this.text = text;
    bobOffsets = new int[]{0, -1, -2, -3, -3, -2, 0, 2, 3, 3, 2, 1};
  }
  
  public Effect(int posX, int posY) {
    super(2);
    type = 3;
    life = 20;
    this.posX = posX;
    this.posY = posY;
    bobOffsets = new int[] {0, -1, -2, -3, -3, -2, 0, 2, 3, 3, 2, 1};
    text = "";
  }
  
  /**
   * pixelX and pixelY are scaled by 100, so positions and velocities here are in hundredths of a
   * pixel; style picks the motion.
   */
  public Effect(int pixelX, int pixelY, int imageIndex, int style) {
    super(2);
    bobOffsets = new int[] {0, -1, -2, -3, -3, -2, 0, 2, 3, 3, 2, 1};
    text = "";
    this.imageIndex = imageIndex;
    type = style;
    switch(type) {
      case 0:
        posX = pixelX * 100;
        posY = pixelY * 100;
        // Speed is 8 to 23 times 25, so 200 to 575 hundredths of a pixel per frame. It is split by
        // the trig table's cosine and sine of a random angle and divided by its scale.
        speed = board.random(16) + 8;
        speed *= 25;
        short dir = (short) board.random(360);
        dx = speed * board.trig.cos(dir) / board.trig.scale();
        dy = speed * board.trig.sin(dir) / board.trig.scale();
        // Because life starts at 15, style 0 never shows the first frame and begins on imageIndex
        // + 1.
        life = 15;
        frame = 0;
        break;
      case 1:
        // Style 1 spreads up to 25 pixels sideways and rises 96 to 276 hundredths of a pixel per
        // frame for 30 frames, starting its wobble at a random entry.
        frame = board.random(bobOffsets.length);
        posX = (pixelX + board.random(50) - 25) * 100;
        posY = pixelY * 100;
        speed = board.random(16) + 8;
        speed *= 12;
        dy = -speed;
        dx = 0;
        life = 30;
    }
  }
  
  public final void render(Graphics g) {
    switch(type) {
      case 0:
      case 1:
        if(type == 1) {
          frame++;
          if(frame == bobOffsets.length) {
            frame = 0;
          }
        }
        // For example, style 1 with life 30 shows imageIndex for 15 frames, then imageIndex + 1
        // for 8 frames and imageIndex + 2 for the last 7.
        if(life > 15) {
          g.drawRGB(board.effectFrames[imageIndex], 0, GameTables.sprite_sizes[imageIndex], posX / 100 - GameTables.sprite_sizes[imageIndex] / 2 - board.cameraX + bobOffsets[frame] - GameTables.sprite_sizes[imageIndex] / 2 + 9, posY / 100 - GameTables.sprite_sizes[imageIndex] / 2 - board.cameraY + 9, GameTables.sprite_sizes[imageIndex], GameTables.sprite_sizes[imageIndex], true);
        } else if(life > 7) {
          g.drawRGB(board.effectFrames[imageIndex + 1], 0, GameTables.sprite_sizes[imageIndex], posX / 100 - GameTables.sprite_sizes[imageIndex] / 2 - board.cameraX + bobOffsets[frame] - GameTables.sprite_sizes[imageIndex] / 2 + 9, posY / 100 - GameTables.sprite_sizes[imageIndex] / 2 - board.cameraY + 9, GameTables.sprite_sizes[imageIndex], GameTables.sprite_sizes[imageIndex], true);
        } else {
          g.drawRGB(board.effectFrames[imageIndex + 2], 0, GameTables.sprite_sizes[imageIndex], posX / 100 - GameTables.sprite_sizes[imageIndex] / 2 - board.cameraX + bobOffsets[frame] - GameTables.sprite_sizes[imageIndex] / 2 + 9, posY / 100 - GameTables.sprite_sizes[imageIndex] / 2 - board.cameraY + 9, GameTables.sprite_sizes[imageIndex], GameTables.sprite_sizes[imageIndex], true);
        }
        life--;
        if(life == 0) {
          done = true;
        }
        // Movement is applied after drawing, so the first frame shows the starting position.
        posX += dx;
        posY += dy;
        break;
      case 2:
        g.setColor(255, 200, 10);
        // The text rises one pixel per frame for its 20 frames.
        board.textRenderer.drawString(text, posX - board.cameraX + 9, posY - board.cameraY + 9, Graphics.HCENTER);
        posY--;
        life--;
        if(life == 0) {
          done = true;
          return;
        }
        break;
      case 3:
        // Type 3 runs 20 frames: effectFrames 1 for 10 frames, 2 for 5 and 3 for the last 5.
        if(life > 10) {
          g.drawRGB(board.effectFrames[1], 0, GameTables.sprite_sizes[1], posX - GameTables.sprite_sizes[1] / 2 - board.cameraX + 9, posY - GameTables.sprite_sizes[1] / 2 - board.cameraY + 9, GameTables.sprite_sizes[1], GameTables.sprite_sizes[1], true);
        } else if(life > 5) {
          g.drawRGB(board.effectFrames[2], 0, GameTables.sprite_sizes[1], posX - GameTables.sprite_sizes[1] / 2 - board.cameraX + 9, posY - GameTables.sprite_sizes[1] / 2 - board.cameraY + 9, GameTables.sprite_sizes[1], GameTables.sprite_sizes[1], true);
        } else {
          g.drawRGB(board.effectFrames[3], 0, GameTables.sprite_sizes[1], posX - GameTables.sprite_sizes[1] / 2 - board.cameraX + 9, posY - GameTables.sprite_sizes[1] / 2 - board.cameraY + 9, GameTables.sprite_sizes[1], GameTables.sprite_sizes[1], true);
        }
        life--;
        if(life == 0) {
          done = true;
          return;
        }
    }
  }
}
