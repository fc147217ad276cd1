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
	
	/**
	 * Each character adds its font width plus charSpacing, so a 3-character string with spacing 1
	 * is 3 wider than the plain font width.
	 */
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

		// Width comes from measureWidth, so centring and right alignment include charSpacing after
		// every character, the last one too.
		int xOffset = x;
		if( ( anchor & Graphics.HCENTER ) != 0 ) 
		{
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
	
	/**
	 * If the encoding fails, the empty array sized to the string length is returned instead.
	 */
	public final byte[] getUtf8Bytes( String srcString ) 
	{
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
	
	/**
	 * Returns null if decoding fails.
	 */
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
	
	
	// Moves the first line that fits in width from stringArray[1] into
	// stringArray[0], breaking at the last space or at a newline
	public final void splitLine( String[] stringArray, int width ) 
	{
		int copyChar;
		int lineWidth = 0;
		int lineBreak = 0;
		char lineChar;
		int startPos = 0;
		while( startPos < stringArray[1].length() && stringArray[1].charAt( startPos ) == ' ' ) 
		{
			startPos++;
		}
		stringArray[1] = stringArray[1].substring( startPos );
		boolean firstWrap = false;
		for( copyChar = 0; copyChar < stringArray[1].length(); copyChar++ ) 
		{
			if( stringArray[1].charAt( copyChar ) == ' ' ) lineBreak = copyChar;
			if( stringArray[1].charAt( copyChar ) == '\n' ) 
			{
				lineBreak = copyChar;
				firstWrap = true;
				break;
			}
			lineChar = stringArray[1].charAt( copyChar );
			lineWidth += font.charWidth( lineChar ) + charSpacing;

			if( lineWidth > width ) break;
		}
		if( copyChar >= stringArray[1].length() ) 
		{
			stringArray[0] = stringArray[1];
			stringArray[1] = "";
			return;
		}
		// After trimming, index 0 cannot be a space, so lineBreak 0 here means no break point was
		// seen.
		if( lineBreak == 0 && ( !firstWrap ) ) 
		{
			stringArray[0] = stringArray[1].substring( 0, copyChar + 1 );
			stringArray[1] = stringArray[1].substring( copyChar + 1 );
			return;
		} 
		stringArray[0] = stringArray[1].substring( 0, lineBreak );
		stringArray[1] = stringArray[1].substring( lineBreak + 1 );
	}

	/**
	 * Loops until the text is used up. Every pass consumes at least one character, so it always
	 * ends. An empty text gives an empty array.
	 */
	public final String[] wrapText( String text, int width ) 
	{
		Vector v = new Vector();


		String[] blockString = new String[2];
		blockString[1] = text;
		while( blockString[1].length() != 0 ) 
		{
			splitLine( blockString, width );
			
			v.addElement( blockString[0] );
		}


		String[] result = new String[ v.size()];
		for( int t = 0; t < result.length; t++ ) 
		{
			result[t] = (String) v.elementAt( t );
		}
		return result;
	}

	public final String[] wrapTextCopy( String text, int width ) 
	{
		String[] array = wrapText( text, width );
		String[] result = new String[ array.length];
		for( int t = 0; t < array.length; t++ ) 
		{
			result[t] = array[t].toString();
		}
		return result;
	}


	/**
	 * top is a non-positive scroll offset in pixels. Line indexes are rounded outward so partly
	 * visible lines are drawn, unless textBottomAnchor is set. With line height 10 and top -25,
	 * the first line is 3 when textBottomAnchor is set and 2 otherwise.
	 */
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
		
		
		for( int t = top; t < bottom; t++ ) 
		{
			// Marker lines draw an 11x9 icon cut from iconImage; the clip comes back after each line
			if( lines[t].equals( "`" ) )
			{
				graphics.setClip(x, y+3, 11, 9 );
				graphics.drawImage( iconImage, x-66, y+3, anchor );
			}
			else if( lines[t].equals( "~" ) )
			{
				graphics.setClip(x, y+3, 11, 9 );
				graphics.drawImage( iconImage, x-44, y+3, anchor );
			}
			else if( lines[t].equals( "@" ) )
			{
				graphics.setClip(x, y+3, 11, 9 );
				graphics.drawImage( iconImage, x-55, y+3, anchor );
			}
			else
			{
				drawString( lines[t], x, y, anchor );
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
			String s = readUntilAmpersand( inputStream );
			return s;
			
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
			while ((c = dataInputStream.readChar()) != '&') 
			{			
				stringBuffer.append(c);
			}
			String string = stringBuffer.toString();
			return string;
		} 
		catch (Exception exception) { }
		
		return null;
	}


	// Build a string from ampersand-terminated lines until one is empty
	public static final String readTextBlock(DataInputStream inputStream, int number) 
	{
		String a;
		String string = "";
		try 
		{
			// Skip ahead until requested text block
			while (number > 0) 
			{
				a = readUntilAmpersand(inputStream);
				if (a.length() == 0) 
				{
					number--;
				}
			}

			// Read each line until empty one reached
			while ((a = readUntilAmpersand(inputStream)).length() != 0) 
			{
				string = string + a + '\n';
			}

		} 
		catch( Exception e ) 
		{ 
			
		}
		return string;
	}

	// Used to read a batch of strings
	// Read a line of text. Empty lines break text up,
	// two empty lines in a row separate the blocks being skipped
	public static final String[] readStringArray(DataInputStream inputStream, int number) 
	{
		Vector vector = new Vector();
		String string = null;
		int state = 0;
		try 
		{
			while (number > 0) 
			{
				string = readUntilAmpersand(inputStream);
				if (string.length() != 0) 
				{
					state = 0;
					continue;
				}
				state++;
				if (state < 2) 
				{
					continue;
				}
				state = 0;
				number--;
			}
			while ((string = readUntilAmpersand(inputStream)).length() != 0) 
			{
				vector.addElement(string);
			}

		} 
		catch(Exception e)
		{
		}
		String[] result = new String[ vector.size()];
		for( int t = 0; t < result.length; ++t ) 
		{
			result[t] = (String) vector.elementAt( t );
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
			dis.close();
		}
		catch (Exception e)
		{

		}
	}



	
}
