/*
 * A shot that flies in a straight line from source's pixel position toward the centre of the unit
 * on the target cell, with position and steps in hundredths of a pixel. It sets
 * board.pendingEffects to 1 rather than adding to it, and resets it to 0 on arrival. On arrival it
 * also applies source's packet 5 to the unit found on the shot cell at that moment.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile2 extends MapEffect implements GameTables
{

	public Unit source;
	public int stepX;
	public int stepY;
	public int lifetime;
	public int direction;
	public Placement shot;

	public Projectile2(Placement spawnSpec)
	{
		super(2);
		shot = spawnSpec;
		source = shot.actor;
		board.pendingEffects = 1;
		direction = -1;
		Unit target = board.findUnitAt(shot.col, shot.row);
		int deltaX = (target.tileCol + target.tileWidth / 2) - source.tileCol - source.tileWidth / 2;
		int deltaY = (target.tileRow + target.tileHeight / 2) - source.tileRow - source.tileHeight / 2;
		posX = source.pixelX * 100;
		posY = source.pixelY * 100;
		// Flight lasts twice the tile distance in frames: deltas 3 and 4 give 10 frames and stepX
		// 480, which is 4.8 px per frame and 48 px, three tiles, in all.
		lifetime = board.integerSqrt(deltaX * deltaX + deltaY * deltaY) * 2;
		stepX = deltaX * 100 * 16 / lifetime;
		stepY = deltaY * 100 * 16 / lifetime;
		// sprite frame: 0 horizontal, 1 vertical, 2 and 3 the two diagonals
		if (deltaX == 0)
		{
			direction = 1;
		}
		if (deltaY == 0)
		{
			direction = 0;
		}
		if (deltaX > 0 && deltaY < 0)
		{
			direction = 2;
			// Integer ratios of 3 or more pick the straight frames: deltaX 1 with deltaY -3 draws
			// as vertical.
			if (Math.abs(deltaY) / deltaX >= 3)
			{
				direction = 1;
			}
			if (deltaX / Math.abs(deltaY) >= 3)
			{
				direction = 0;
			}
		}
		if (deltaX > 0 && deltaY > 0)
		{
			direction = 3;
			if (deltaY / deltaX >= 3)
			{
				direction = 1;
			}
			if (deltaX / deltaY >= 3)
			{
				direction = 0;
			}
		}
		if (deltaX < 0 && deltaY > 0)
		{
			direction = 2;
			if (deltaY / Math.abs(deltaX) >= 3)
			{
				direction = 1;
			}
			if (Math.abs(deltaX) / deltaY >= 3)
			{
				direction = 0;
			}
		}
		if (deltaX < 0 && deltaY < 0)
		{
			direction = 3;
			if (Math.abs(deltaY) / Math.abs(deltaX) >= 3)
			{
				direction = 1;
			}
			if (Math.abs(deltaX) / Math.abs(deltaY) >= 3)
			{
				direction = 0;
			}
		}
	}

	public final void render(Graphics g)
	{
		posX += stepX;
		posY += stepY;
		lifetime--;
		board.spawnParticles(posX / 100, posY / 100, 0, 0, 2, 10);
		tileX = posX / 100 / 16;
		tileY = posY / 100 / 16;
		if (lifetime <= 0)
		{
			Unit target = board.findUnitAt(shot.col, shot.row);
			done = true;
			board.pendingEffects = 0;
			Stats packet = source.stats.createPacket(5);
			target.stats.apply(packet);
		}
		g.drawRGB(board.effectFrames[4], 0, sprite_sizes[4], posX / 100 - sprite_sizes[4] / 2 - board.cameraX + 9, posY / 100 - sprite_sizes[4] / 2 - board.cameraY + 9, sprite_sizes[4], sprite_sizes[4], true);
		
		int clipX = posX / 100 - board.cameraX - 10 + 9;
		int clipY = posY / 100 - board.cameraY - 10 + 9;
		g.setClip(clipX, clipY, 20, 20);
		// The strip holds frames 20 px wide; the clip shows only the one at direction times 20.
		g.drawImage(board.tileImages[165], clipX - direction * 20, clipY, 0);
	}
}
