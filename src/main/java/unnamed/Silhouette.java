/*
 * Builds an opaque grey copy of a unit's sprite and draws it in one of two modes. Mode 0 reveals
 * the copy from the bottom up, one row per render, and holds board.pendingEffects at 1 until tick
 * sets it to 0. Mode 1 hides the unit behind the copy for duration ticks from an outside caller,
 * since render does not call tick in that mode. Mode 1 ends early with a particle burst if the
 * unit dies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Silhouette extends MapEffect implements GameTables
{

	public int hiddenRows;
	public byte mode;
	public Unit source;
	public Image silhouetteImage;

	public Silhouette(Unit unit, Unit unusedLink, byte mode, int duration)
	{
		super(1);
		this.mode = mode;
		source = unit;
		int w = source.width();
		int h = source.height();
		hiddenRows = h;
		tileX = source.gridCol;
		tileY = source.gridRow;
		posX = source.pixelX;
		posY = source.pixelY;
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		source.drawAt(g, 0, 0);
		int[] buf = new int[w * h];
		img.getRGB(buf, 0, w, 0, 0, w, h);
		// grey copy of the sprite; the top-left pixel's colour counts as background
		int bg = buf[0];
		for (int i = 0; i < buf.length; i++)
		{
			if (buf[i] == bg)
			{
				buf[i] = 0x00000000;
				continue;
			}
			int pixel = buf[i];
			int red = (pixel & 0x00FF0000) >> 16;
			int green = (pixel & 0x0000FF00) >> 8;
			int blue = pixel & 0x000000FF;
			int grey = (red + green + blue) / 3;
			// Adds 1 to the average, capped at 255: channels 10, 20 and 30 give grey 21.
			grey++;
			if (grey > 255)
			{
				grey = 255;
			}
			buf[i] = 0xFF000000 + (grey << 16) + (grey << 8) + grey;
		}
		silhouetteImage = Image.createRGBImage(buf, w, h, true);
		if (this.mode == 1)
		{
			countdown = duration;
			source.hidden = true;
		}
		else
		{
			board.pendingEffects = 1;
		}
	}

	public final void render(Graphics g)
	{
		switch (mode)
		{
		case 0:
			int x = source.screenX();
			int y = source.screenY();
			int w = source.width();
			int h = source.height();
			tick();
			board.spawnParticles(source.pixelX, source.pixelY - w + hiddenRows, 0, 0, 1, 10);
			// The clip starts hiddenRows below the top, so the visible part grows upward as tick
			// lowers it.
			g.setClip(x, y + hiddenRows, w, h - hiddenRows);
			g.drawImage(silhouetteImage, x, y, 0);
			break;
		case 1:
			if (source.dead)
			{
				source.fogged = true;
				for (int i = 0; i < 10; i++)
				{
					board.addEvent(new Particle(source.pixelX, source.pixelY, 170));
				}
				done = true;
				return;
			}
			x = source.screenX();
			y = source.screenY();
			w = source.width();
			h = source.height();
			g.setClip(x, y, w, h);
			g.drawImage(silhouetteImage, x, y, 0);
			break;
		}
	}

	public final void spawnBurst()
	{
		board.spawnParticles(posX + 12, posY + 8, 0, 5, 2, 20);
	}

	public final void tick()
	{
		switch (mode)
		{
		case 0:
			hiddenRows--;
			if (hiddenRows <= 0)
			{
				done = true;
				board.pendingEffects = 0;
			}
			break;
		case 1:
			countdown--;
			// Tested for exactly 0, so only a duration of 1 or more ends this way.
			if (countdown == 0)
			{
				done = true;
				source.hidden = false;
				spawnBurst();
			}
			break;
		}
	}
}
