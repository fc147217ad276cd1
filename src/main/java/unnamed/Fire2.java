/*
 * A fire column on one cell that grows in height with board.baseTime. Once more than 600 units
 * have passed since startTime, it releases its pendingEffects count and applies owner's packet 4
 * to the unit captured at construction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fire2 extends MapEffect implements GameTables
{

	public long startTime;
	public int top;
	public Unit target;
	public Unit owner;

	/**
	 * Fire on one cell. It is cancelled before taking a pendingEffects count if the cell holds an
	 * ally of owner, or is empty with blockedTiles value 1.
	 */
	public Fire2(Unit owner, int col, int row, long startTime)
	{
		super(2);
		this.owner = owner;
		target = board.findUnitAt(col, row);
		if (target != null)
		{
			if (target.team == this.owner.team)
			{
				done = true;
			}
		}
		else if (board.blockedTiles[row][col] == 1)
		{
			done = true;
		}
		if (done)
		{
			return;
		}
		board.pendingEffects++;
		this.startTime = startTime;
		posX = col * 16 + 8;
		posY = row * 16 + 8;
		Image tile = board.tileImages[166];
		// Top of the two stacked tiles, two tile heights above the cell centre.
		top = posY - tile.getHeight() * 2;
	}

	public final void render(Graphics g)
	{
		Image img = board.tileImages[166];
		int w = img.getWidth();
		int h = img.getHeight();
		long elapsed = board.baseTime - startTime;
		g.setClip(9, top + 9 - board.cameraY,
				222, (int) (elapsed / 100 + 1) * (h / 2));
		for (int i = 0; i < 2; i++)
		{
			g.drawImage(img,
					posX - w / 2 + 9 - board.cameraX + 12 - 6 * i,
					top + 9 - board.cameraY + i * h, 0);
		}
		if (board.baseTime - startTime > 600)
		{
			done = true;
			board.pendingEffects--;
			if (target != null)
			{
				Stats packet = owner.stats.createPacket(4);
				target.stats.apply(packet);
			}
		}
		// Shakes the view on every frame the fire is drawn.
		board.shakeX = board.random(16) - 8;
		board.shakeY = board.random(16) - 8;
	}
}
