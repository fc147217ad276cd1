/*
 * Draws green text with the system font through a shared static Graphics, which setGraphics must
 * set before any drawing call. wrapText breaks long text into width-limited lines by calling
 * splitLine repeatedly, and drawLinesScrolled draws only the lines that fall in a scrolled window,
 * swapping some one-character marker lines for icons. The static readers parse a DataInputStream
 * of two-byte chars in which '&' ends each string and empty strings mark block boundaries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text renderer using the system font, with clip support and UTF-8 support
public final class TextRenderer 
{
	public static Graphics graphics;
	/**
	 * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
	 */
	public static Font font = Font.getFont(0, 0, 8);
	public int charSpacing;
	public Image iconImage; 

	public int savedClipX = 0;
	public int savedClipY = 0;
	public int savedClipWidth = 200000;
	public int savedClipHeight = 200000;

	public final int getLineHeight() 
	{
		return font.getHeight();
	}


	public static final void setGraphics( Graphics g )
	{
		graphics = g;
	}
	
	public final int measureWidth(String str) 
	{
		int w = 0;
		for( int i = 0; i < str.length(); i++ )
			w += font.charWidth( str.charAt( i ) ) + charSpacing;
		
		return w;
	}
	
	
	/**
	 * Saves the current clip and restores it afterwards, so the caller keeps its clip. Text is
	 * always drawn in green.
	 */
	public final void drawString( String str, int x, int y, int anchor ) 
	{
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();

		int xOffset = x;
		if( ( anchor & Graphics.HCENTER ) != 0 ) 
		{
			// HCENTER moves the start left by half the measured width, so a 40-pixel string at x
			// 100 starts at 80; vertical anchor bits are ignored because the text is always drawn
			// TOP | LEFT.
			xOffset -= measureWidth(str)/2;
		} 
		else if( ( anchor & Graphics.RIGHT ) != 0 ) 
		{
			xOffset -= measureWidth(str);
		}

		graphics.setColor(0x00ff00);
		graphics.drawString(str, xOffset, y, Graphics.TOP | Graphics.LEFT);


		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}
	
	public final void drawBytes(byte[] bytes, int x, int y, int anchor) 
	{
		drawString( decodeUtf8( bytes), x, y, anchor );
	}
	
	public final byte[] getUtf8Bytes( String srcString ) 
	{
		// If encoding throws, this zero-filled array with one byte per char is what gets returned.
		byte[] result = new byte[ srcString.length() ];
		try 
		{
			result = srcString.getBytes( "UTF-8" );
		} 
		catch( Exception e ) 
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public final String decodeUtf8( byte[] utf8Bytes ) 
	{
		String result = null;
		try 
		{
			result = new String( utf8Bytes, "UTF-8" );
		} 
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return result;
	}
	
	
	// Moves the first line that fits in width from lineAndRest[1] into
	// lineAndRest[0], breaking at the last space or at a newline
	public final void splitLine( String[] lineAndRest, int width ) 
	{
		int charIndex;
		int lineWidth = 0;
		int lineBreak = 0;
		int startPos = 0;
		// Leading spaces are dropped, so a line never starts with the space it was broken at.
		while( startPos < lineAndRest[1].length() && lineAndRest[1].charAt( startPos ) == ' ' ) 
		{
			startPos++;
		}
		lineAndRest[1] = lineAndRest[1].substring( startPos );
		boolean atNewline = false;
		for( charIndex = 0; charIndex < lineAndRest[1].length(); charIndex++ ) 
		{
			if( lineAndRest[1].charAt( charIndex ) == ' ' ) lineBreak = charIndex;
			if( lineAndRest[1].charAt( charIndex ) == '\n' ) 
			{
				lineBreak = charIndex;
				atNewline = true;
				break;
			}
			lineWidth += font.charWidth( lineAndRest[1].charAt( charIndex ) ) + charSpacing;

			// charIndex stays on the character that pushed the width over: with 6-pixel characters
			// and width 20, "ab cd" stops at c (24) with the last space at 2, giving line "ab" and
			// rest "cd".
			if( lineWidth > width ) break;
		}
		if( charIndex >= lineAndRest[1].length() ) 
		{
			lineAndRest[0] = lineAndRest[1];
			lineAndRest[1] = "";
			return;
		}
		// With no space seen, a word wider than the line is cut after the overflowing character,
		// so each call takes at least one character; a newline at index 0 falls through instead
		// and gives an empty line.
		if( lineBreak == 0 && ( !atNewline ) ) 
		{
			lineAndRest[0] = lineAndRest[1].substring( 0, charIndex + 1 );
			lineAndRest[1] = lineAndRest[1].substring( charIndex + 1 );
			return;
		} 
		lineAndRest[0] = lineAndRest[1].substring( 0, lineBreak );
		lineAndRest[1] = lineAndRest[1].substring( lineBreak + 1 );
	}

	public final String[] wrapText( String text, int width ) 
	{
		Vector lines = new Vector();


		String[] lineAndRest = new String[2];
		lineAndRest[1] = text;
		// Every splitLine call shortens the rest, so this loop ends; empty text gives an empty
		// array.
		while( lineAndRest[1].length() != 0 ) 
		{
			splitLine( lineAndRest, width );
			
			lines.addElement( lineAndRest[0] );
		}


		String[] result = new String[ lines.size()];
		for( int i = 0; i < result.length; i++ ) 
		{
			result[i] = (String) lines.elementAt( i );
		}
		return result;
	}

	public final String[] wrapTextCopy( String text, int width ) 
	{
		String[] lines = wrapText( text, width );
		String[] result = new String[ lines.length];
		for( int i = 0; i < lines.length; i++ ) 
		{
			// String.toString returns the same object, so the result is a new array holding the
			// same strings.
			result[i] = lines[i].toString();
		}
		return result;
	}


	public final void drawLinesScrolled( String[] lines, int x, int y, int bottom, int top, int anchor, boolean textBottomAnchor ) 
	{
		int start = y + top;
		int end = y + bottom;

		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();



		
		if( textBottomAnchor )
		{
			top = ( -top + ( getLineHeight() - 1 ) ) / getLineHeight();
			bottom = ( end - start ) / getLineHeight();
		}
		else
		{
			top = -top / getLineHeight();
			bottom = ( ( end - start ) + ( getLineHeight() - 1 ) ) / getLineHeight();
		}		
		

		if( top < 0 ) top = 0;
		y = start + getLineHeight() * top;
		if( bottom > lines.length ) bottom = lines.length;
		
		
		for( int i = top; i < bottom; i++ ) 
		{
			// Marker lines draw an 11x9 icon cut from iconImage; the clip comes back after each line
			if( lines[i].equals( "`" ) )
			{
				// The image is shifted left so the 11-pixel column starting 66 pixels in lands
				// under the clip; the other markers pick the columns at 44 and 55.
				graphics.setClip(x, y+3, 11, 9 );
				graphics.drawImage( iconImage, x-66, y+3, anchor );
			}
			else if( lines[i].equals( "~" ) )
			{
				graphics.setClip(x, y+3, 11, 9 );
				graphics.drawImage( iconImage, x-44, y+3, anchor );
			}
			else if( lines[i].equals( "@" ) )
			{
				graphics.setClip(x, y+3, 11, 9 );
				graphics.drawImage( iconImage, x-55, y+3, anchor );
			}
			else
			{
				// drawString rewrites the savedClip fields, but the clip has already been
				// restored, so they keep the same values for the restore below.
				drawString( lines[i], x, y, anchor );
			}
			graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

			y += getLineHeight();
		}

		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}


	// Read string from stream until '&' encountered
	public final String readString(DataInputStream inputStream) 
	{
		try 
		{
			return readUntilAmpersand( inputStream );
			
		} 
		catch( Exception e ) 
		{
			return null;
		}
	}
	


	// Read a character string from stream until ends with '&'
	public static final String readUntilAmpersand(DataInputStream dataInputStream) 
	{


		try 
		{
			char c;
			StringBuffer stringBuffer = new StringBuffer();
			// readChar reads two bytes per character, big-endian; if the stream ends first, the
			// partial string is lost and null is returned.
			while ((c = dataInputStream.readChar()) != '&') 
			{			
				stringBuffer.append(c);
			}
			return stringBuffer.toString();
		} 
		catch (Exception exception) { }
		
		return null;
	}


	// Build a string from ampersand-terminated lines until one is empty
	public static final String readTextBlock(DataInputStream inputStream, int blockIndex) 
	{
		String line;
		String text = "";
		try 
		{
			// Skip ahead until requested text block
			while (blockIndex > 0) 
			{
				line = readUntilAmpersand(inputStream);
				// An empty string (two '&' in a row) ends a block, so "a&b&&c&&" with blockIndex 1
				// skips a and b and returns c followed by a newline.
				if (line.length() == 0) 
				{
					blockIndex--;
				}
			}

			// Read each line until empty one reached
			while ((line = readUntilAmpersand(inputStream)).length() != 0) 
			{
				text = text + line + '\n';
			}

		} 
		catch( Exception e ) 
		{ 
			
		}
		return text;
	}

	// Used to read a batch of strings
	// Read a line of text. Empty lines break text up,
	// two empty lines in a row separate the blocks being skipped
	public static final String[] readStringArray(DataInputStream inputStream, int blockIndex) 
	{
		Vector lines = new Vector();
		String line = null;
		int emptyLines = 0;
		try 
		{
			while (blockIndex > 0) 
			{
				line = readUntilAmpersand(inputStream);
				if (line.length() != 0) 
				{
					emptyLines = 0;
					continue;
				}
				emptyLines++;
				// A skipped block ends only at two empty strings in a row, so tokens a, empty, b,
				// empty, empty, c, empty with blockIndex 1 give just c.
				if (emptyLines < 2) 
				{
					continue;
				}
				emptyLines = 0;
				blockIndex--;
			}
			// Reading stops at the first single empty string, so only the block's first run of
			// lines is returned.
			while ((line = readUntilAmpersand(inputStream)).length() != 0) 
			{
				lines.addElement(line);
			}

		} 
		catch(Exception e)
		{
		}
		String[] result = new String[ lines.size()];
		for( int i = 0; i < result.length; ++i ) 
		{
			result[i] = (String) lines.elementAt( i );
		}
		return result;
	}


	public final static DataInputStream wrapStream( InputStream is )
	{
		try
		{
			return new DataInputStream( is );
		}
		catch (Exception e)
		{
			return null;
		}
	}


	public final static void closeStream( DataInputStream dis )
	{
		try
		{
			// Any exception is swallowed, including the one from a null stream.
			dis.close();
		}
		catch (Exception e)
		{

		}
	}



	
}
