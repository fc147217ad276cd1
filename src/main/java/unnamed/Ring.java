package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Effect circling a unit's centre. Type 2 spirals in from radius 64 and ends after 22 frames. Type
 * 3 spirals out from -3 and ends after 23. Any other type never ends or releases its pendingEffects
 * count.
 */
public final class Ring extends MapEffect implements GameTables
{

	public int angle;
	public int scale;
	public int mode;
	public int screenX;
	public int screenY;

	public Ring(Unit owner, Unit target, int startAngle, int type)
	{
		super(2);
		board.pendingEffects++;
		posX = target.tileCol * 16 + target.tileWidth * 16 / 2;
		posY = target.tileRow * 16 + target.tileHeight * 16 / 2;
		angle = startAngle;
		mode = type;
		switch (mode)
		{
		case 2:
			scale = 64;
			break;
		case 3:
			scale = -3;
			break;
		}
	}

	public final void render(Graphics g)
	{
		// Uses the radius from before this frame's step.
		screenX = posX + board.trig.cos((short) angle) * scale / board.trig.scale() - board.cameraX + 9;
		screenY = posY + board.trig.sin((short) angle) * scale / board.trig.scale() - board.cameraY + 9;
		angle += 30;
		switch (mode)
		{
		case 2:
			scale -= 3;
			if (scale <= 0)
			{
				done = true;
				board.pendingEffects--;
			}
			g.drawRGB(board.effectFrames[0], 0, sprite_sizes[0], screenX - sprite_sizes[0] / 2, screenY - sprite_sizes[0] / 2, sprite_sizes[0], sprite_sizes[0], true);
			break;
		case 3:
			scale += 3;
			if (scale >= 64)
			{
				done = true;
				board.pendingEffects--;
			}
			g.drawRGB(board.effectFrames[4], 0, sprite_sizes[4], screenX - sprite_sizes[4] / 2, screenY - sprite_sizes[4] / 2, sprite_sizes[4], sprite_sizes[4], true);
			break;
		}
	}
}
