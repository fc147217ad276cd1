package unnamed;

import java.io.DataInputStream;

public final class ResourceReader
{

	public int index;
	public byte xorKey;
	public DataInputStream input;
	public int chunkLengths[];

	public ResourceReader()
	{
		xorKey = 0;
	}

	// header: chunk count, then the byte length of each chunk
	public final void open(String resourcePath, byte key, Class source)
	{
		// Failures are swallowed here, so chunkLengths may stay unset or be partly zero.
		xorKey = key;
		index = 0;
		try
		{
			input = new DataInputStream(source.getResourceAsStream(resourcePath));
			chunkLengths = new int[input.readInt()];
			for (int i = 0; i < chunkLengths.length; i++)
			{
				chunkLengths[i] = input.readInt();
			}

		}
		catch (Exception ex)
		{
			return;
		}
	}

	public final void close()
	{
		// After this, readChunk throws until open is called again.
		chunkLengths = null;
		try
		{
			input.close();
		}
		catch (Exception ex)
		{
			System.out.println("" + ex);
		}
		input = null;
	}

	// reads the next chunk, XOR-ing each byte with the key
	public final byte[] readChunk()
	{
		// Chunks must be taken in order. index names the next one and advances even when reading
		// fails, leaving the unread bytes 0.
		byte result[] = new byte[chunkLengths[index]];
		try
		{
			for (int i = 0; i < result.length; i++)
			{
				result[i] = (byte) (input.readByte() ^ xorKey);
			}

		}
		catch (Exception ex)
		{
			System.out.println("" + ex);
		}
		index++;
		return result;
	}

	public final void skipChunks(int count)
	{
		try
		{
			for (int i = 0; i < count; i++)
			{
				input.skipBytes(chunkLengths[index]);
				index++;
			}
		}
		catch (Exception ex)
		{
			System.out.println("" + ex);
		}
	}
}
