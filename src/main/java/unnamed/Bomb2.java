/*
 * A falling-bomb map effect whose render call both moves and draws it, so its speed is per frame.
 * The constructor fixes the landing height groundY from the target cell and a tile height. On the
 * frame posY passes groundY, render sets done, spawns debris and applies damage through
 * spec.actor's stats packets; the bomb is still drawn once on that frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Falling bomb of two kinds: 13 drops diagonally and hits an area, 10 drops straight onto one
 * cell. It holds one board.pendingEffects count from construction until it lands.
 */
public final class Bomb2 extends MapEffect implements GameTables
{

	public int gravity;
	public int groundY;
	public Placement spec;
	public int velocityY;
	public Unit linkedUnit;
	/**
	 * Used only by kind 13 to pace the trail effects.
	 */
	public int frameCounter = 0;

	public Bomb2(Placement spec)
	{
		super(2);
		this.spec = spec;
		board.pendingEffects++;
		posY = board.cameraY;
		switch (this.spec.kind)
		{
		case 13:
			posX = spec.col * 16 + 8;
			groundY = spec.row * 16 + 8 - board.tileImages[171].getHeight();
			// Shifts the start right by half the fall height, which render takes back at 4 px left
			// per 8 px down, so the bomb arrives near the cell centre: a 160 px fall starts 80 px
			// right and takes 20 frames.
			posX += (groundY - board.cameraY) / 2;
			break;
		case 10:
			posX = spec.col * 16 + 8;
			groundY = spec.row * 16 + 8 - board.tileImages[169].getHeight();
			posY = groundY - 302;
			// Looked up once here, so the hit on landing goes to the unit that stood on the cell
			// at launch.
			linkedUnit = board.findUnitAt(spec.col, spec.row);
			break;
		}
		velocityY = 0;
		gravity = 2;
	}

	public final void render(Graphics g)
	{
		Image tile;
		switch (spec.kind)
		{
		case 13:
			if (frameCounter == 1)
			{
				board.addEvent(new Effect(posX + board.random(30) - 15, posY + board.random(30) - 15));
				// Reset and then incremented straight back to 1, so from the second frame on a
				// trail Effect is added every frame.
				frameCounter = 0;
			}
			frameCounter++;
			posY += 8;
			posX -= 4;
			if (posY > groundY)
			{
				for (int i = 0; i < 10; i++)
				{
					board.addEvent(new Particle(posX, posY, 171));
				}
				board.pendingEffects--;
				done = true;
				board.spawnParticles(posX, posY, 0, 5, 2, 20);
				int range = spec.actor.stats.values[SKILLS[12][3]] - 1;
				// Manhattan radius: a stat of 7 with a divisor of 2 gives 3, and range 0 hits only
				// the target cell.
				range /= SKILLS[12][4];
				int startCol = spec.col - range - 1;
				int startRow = spec.row - range - 1;
				int endCol = spec.col + range + 1;
				int endRow = spec.row + range + 1;
				// hit every unit of another side inside the diamond-shaped area
				for (int row = startRow; row < endRow; row++)
				{
					for (int col = startCol; col < endCol; col++)
					{
						if (Math.abs(col - spec.col) + Math.abs(row - spec.row) <= range)
						{
							try
							{
								Unit victim = board.findUnitAt(col, row);
								if (victim != null &&
									victim.team != spec.actor.team)
								{
									victim.stats.apply(spec.actor.stats.createPacket(12));
								}
							}
							catch (Exception e)
							{
								// A failing lookup or hit skips only that cell.
								continue;
							}
						}
					}

				}

			}
			g.drawRGB(board.effectFrames[0], 0, sprite_sizes[0],
					posX - board.cameraX + 9 - sprite_sizes[0] / 2,
					posY - board.cameraY + 9, sprite_sizes[0], sprite_sizes[0],
					true);
			tile = board.tileImages[174];
			g.drawImage(tile, posX - board.cameraX + 9 - tile.getWidth() / 2, posY - board.cameraY + 9, 0);
			break;
		case 10:
			tile = board.tileImages[169];
			g.drawImage(tile, posX - tile.getWidth() / 2 - board.cameraX + 9, posY - board.cameraY + 9, 0);
			velocityY += gravity;
			// Velocity grows by 2 per frame, so after n frames the bomb has fallen n(n+1) px: the
			// 302 px drop ends on the 17th frame, at 306.
			posY += velocityY;
			if (posY > groundY)
			{
				for (int i = 0; i < 10; i++)
				{
					board.addEvent(new Particle(posX, posY, 170));
				}
				done = true;
				board.pendingEffects--;
				board.spawnParticles(posX, posY, 0, 5, 2, 20);
				// While busy, the linked unit is not hit. Instead all type 7 and type 1 units die
				// and a Placement with 20 is queued for the player's side. Board's revival at
				// checkpoint -12 runs only while busy is false.
				if (linkedUnit != null && !board.busy)
				{
					linkedUnit.stats.apply(spec.actor.stats.createPacket(9));
				}
				else
				{
					if (board.busy)
					{
						board.spawnParticles(posX, posY, 0, 1, 2, 20);
						for (int i = 0; i < board.altSprites.size(); i++)
						{
							Unit unit = (Unit) board.altSprites.elementAt(i);
							if (unit.type == 7)
							{
								unit.dead = true;
							}
							if (unit.type == 1)
							{
								unit.dead = true;
								unit.stats.values[0] = 0;
							}
						}
						board.actionQueue.addElement(new Placement(null, 20, board.player.team, 0));
					}
				}
			}
			break;
		}
	}
}
