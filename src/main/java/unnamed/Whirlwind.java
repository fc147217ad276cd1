package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Whirlwind extends MapEffect implements GameTables
{

	public int x;
	public int y;
	public int phase = 0;
	public Unit owner;
	public int bobOffsets[] =
	{
		0, -1, -2, -3, -3, -4, -4, -4, -3, -2, -1, 0, 1, 2, 3, 3, 4, 4, 4, 3, 2, 1
	};

	public Whirlwind(Unit owner, int col, int row)
	{
		super(2);
		x = col * 16 - 25;
		y = row * 16 - 20;
		this.owner = owner;
		board.spawnParticles(x + 12, y + 8, 0, 2, 2, 20);
		// Lasts stat / divisor / 2 + 1 ticks, so a stat of 40 with divisor 5 gives 5.
		countdown = (this.owner.stats.values[SKILLS[7][3]] / SKILLS[7][4]) / 2 + 1;
	}

	public final void render(Graphics g, int layer)
	{
		if (layer == 2)
		{
			// Phase advances before use and cycles through all 22 offsets.
			phase++;
			if (phase == bobOffsets.length)
			{
				phase = 0;
			}
			g.drawRGB(board.effectFrames[9], 0, 53, x - board.cameraX + 9 + 5, y - board.cameraY + bobOffsets[phase] + 9, 53, 58, true);
		}
	}

	public final void spawnBurst()
	{
		board.spawnParticles(x + 12, y + 8, 0, 2, 2, 20);
	}

	public final void tick()
	{
		countdown--;
		if (countdown == 0)
		{
			// Damage is still dealt on the final tick.
			done = true;
			spawnBurst();
		}
		// each unit in the 4x4 tile area is hit at most once per tick
		int alreadyHit[] = new int[board.altSprites.size()];
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				// There is no side check, so the owner and its allies are hit too. Each unit found
				// must be in altSprites; otherwise indexOf gives -1 and alreadyHit[-1] throws.
				Unit u = board.findUnitAt(x / 16 + i, y / 16 + j);
				if (u != null)
				{
					int index = board.altSprites.indexOf(u);
					if (alreadyHit[index] == 0)
					{
						Stats packet = owner.stats.createPacket(10);
						u.stats.apply(packet);
						alreadyHit[index] = 1;
					}
				}
			}

		}

	}
}
