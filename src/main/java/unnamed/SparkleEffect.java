/*
 * Runs a timed shower of white diagonal streaks over the map: each render draws and ages the live
 * particles, then adds five more until expireTime passes, and sets done once none are left. A
 * particle falls for seven frames, then on its landing frame covers a blocked map cell with a tile
 * image.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Falling streak particle effect
public final class SparkleEffect extends MapEffect implements GameTables 
{
	public Vector particles = new Vector();
	public long expireTime;


	public SparkleEffect( int seconds ) 
	{
		super( 2 );
		blocking = false;
		
		expireTime = board.baseTime + seconds * 1000;
	}


	public final void render( Graphics graphics ) 
	{
		int index;
		Particle particle;
		

		graphics.setClip(9, 9, 222, 302);	
		// Update particles
		for( index = 0; index < particles.size(); index++ ) 
		{
			particle = (Particle) particles.elementAt( index );
			// A landed particle drops to -400, so it fails this test on the following render;
			// index-- stops the loop from skipping the element that shifts into the removed slot.
			if( particle.life > -250 ) 
			{
				particle.draw( graphics );
			} 
			else 
			{
				particles.removeElementAt( index );
				index--;
			}
		}

		
		// Create new particles
		if( board.baseTime < expireTime ) 
		{
			for( index = 0; index < 5; index++ ) 
			{
				particles.addElement( new Particle() );
			}
		} 
		else if( particles.size() == 0 ) 
		{
			done = true;
		}
	}


	private static final class Particle 
	{
		public int x,y;
		public int life;
		public int cellX, cellY;

		public Particle() 
		{
			x = -32 + board.random( 16 + 16 * 16 ) + board.cameraX;
			y = -82 + board.random( 20 + 16 * 20 ) + board.cameraY;
			life = 100 * 16;
		}


		public final void draw( Graphics graphics ) 
		{
			if( life > 0 ) 
			{
				graphics.setColor( 255, 255, 255 );
				x += 4;
				y += 8;
				life -= 250;
				graphics.drawLine( x - board.cameraX, y - board.cameraY, (x - board.cameraX) + life / 200, (y - board.cameraY) + life / 100 );
			} 
			else 
			{
				life -= 250;

				// Draw over the map cell it landed on, if that cell is occupied
				if( x > 0 && y > 0 && x < board.mapWidth * 16 && y < board.mapHeight * 16)
				{
					cellX = x/16;
					cellY = y/16;
					if (board.blockedTiles[cellY][cellX] != 0)
					{
						graphics.drawImage( board.tileImages[54], x-board.cameraX, y-board.cameraY, 0 );
					}
					
				}				

			}
		}
	}
}
