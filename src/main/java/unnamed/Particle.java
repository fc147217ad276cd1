/*
 * A debris piece moved in fixed point (pixels times 100) in a random direction, with a separate
 * vertical offset that bounces it on the ground. Once settled, it lingers 1000 units of
 * board.baseTime before ending.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Particle extends MapEffect implements GameTables
{

	public int imageId;
	public int velocityX;
	public int velocityY;
	public int verticalSpeed;
	public int gravity;
	public int offsetY;
	public int worldX;
	public int worldY;
	public long expireTime;
	public short angle;

	public Particle(int worldX, int worldY, int imageId)
	{
		super(0);
		posX = worldX;
		posY = worldY;
		int col = posX / 16;
		int row = posY / 16;
		// A start on a cell with blockedTiles value 1 and no unit ends the particle at once. col
		// and row must lie inside the map.
		if (board.findUnitAt(col, row) == null && board.blockedTiles[row][col] == 1)
		{
			done = true;
		}
		// Kept times 100 so per-frame steps can be fractions of a pixel.
		this.worldX = posX * 100;
		this.worldY = posY * 100;
		this.imageId = imageId;
		angle = (short) board.random(360);
		velocityX = board.trig.cos(angle) / 20;
		velocityY = board.trig.sin(angle) / 20;
		verticalSpeed = -(board.random(5) + 5);
		offsetY = 0;
		gravity = 5;
	}

	public final void render(Graphics g, int layer)
	{
		// Only layer 0 moves and draws the particle; other layers do nothing.
		if (layer == 0)
		{
			worldX += velocityX;
			worldY += velocityY;
			posX = worldX / 100;
			posY = worldY / 100;
			g.drawImage(board.tileImages[imageId], worldX / 100 - board.cameraX, worldY / 100 - board.cameraY + offsetY, 0);
			offsetY += verticalSpeed;
			verticalSpeed += gravity;
			if (gravity == 0)
			{
				if (expireTime < board.baseTime)
				{
					done = true;
					return;
				}
			}
			else
			{
				board.shakeX = board.random(8) - 4;
				board.shakeY = board.random(8) - 4;
				// bounce on the ground, settle once the bounce gets small
				if (offsetY >= 0)
				{
					offsetY = 0;
					// Each bounce keeps 35% of the speed, truncated: landing at 20 gives -7 and it
					// bounces again, while landing at 8 gives -2 and it settles.
					verticalSpeed = -verticalSpeed * 35 / 100;
					if (verticalSpeed >= -3)
					{
						verticalSpeed = 0;
						gravity = 0;
						offsetY = 0;
						velocityX = 0;
						velocityY = 0;
						expireTime = board.baseTime + 1000L;
					}
				}
			}
		}
	}
}
