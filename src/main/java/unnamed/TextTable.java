/*
 * Loads 28 string lists from /res/common.utf in file order. For each list the constructor reads a
 * decimal count line, then fillArray reads that many lines. All reads go through readLine, which
 * skips lines beginning with "//" wherever they appear, including before counts. The stream is
 * opened and handed to TextRenderer.closeStream within the constructor, so readLine is meant for
 * use only during construction. A count line that is not a decimal number makes Integer.parseInt
 * throw out of the constructor.
 */
package unnamed;

import java.io.DataInputStream;

public final class TextTable
{

	/**
	 * Filled strictly in order, list1 from the first count in the file and list28 from the last,
	 * so adding or moving a block in the file shifts every list after it.
	 */
	public String list1[];
	public String list2[];
	public String list3[];
	public String list4[];
	public String list5[];
	public String list6[];
	public String list7[];
	public String list8[];
	public String list9[];
	public String list10[];
	public String list11[];
	public String list12[];
	public String list13[];
	public String list14[];
	public String list15[];
	public String list16[];
	public String list17[];
	public String list18[];
	public String list19[];
	public String list20[];
	public String list21[];
	public String list22[];
	public String list23[];
	public String list24[];
	public String list25[];
	public String list26[];
	public String list27[];
	public String list28[];
	/**
	 * Needed only for its textRenderer, which reads each line from reader.
	 */
	public Board host;
	public DataInputStream reader;

	public TextTable(Board board)
	{
		host = board;
		reader = TextRenderer.wrapStream(getClass().getResourceAsStream("/res/common.utf"));
		// A count line "3" makes a three-slot array that the next three non-comment lines fill; a
		// count of 0 consumes no further lines.
		list1 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list1);
		list2 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list2);
		list3 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list3);
		list4 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list4);
		list5 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list5);
		list6 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list6);
		list7 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list7);
		list8 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list8);
		list9 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list9);
		list10 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list10);
		list11 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list11);
		list12 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list12);
		list13 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list13);
		list14 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list14);
		list15 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list15);
		list16 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list16);
		list17 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list17);
		list18 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list18);
		list19 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list19);
		list20 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list20);
		list21 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list21);
		list22 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list22);
		list23 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list23);
		list24 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list24);
		list25 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list25);
		list26 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list26);
		list27 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list27);
		list28 = new String[Integer.parseInt(readLine(), 10)];
		fillArray(list28);
		TextRenderer.closeStream(reader);
	}

	/**
	 * Consumes exactly list.length lines, so the array size decides where the next list starts.
	 */
	public final void fillArray(String[] list)
	{
		for (int i = 0; i < list.length; i++)
		{
			list[i] = readLine();
		}
	}

	// next line of the file, skipping lines that start with "//"
	public final String readLine()
	{
		String s;
		do
		{
			// Only a leading "//" marks a comment; a line with spaces before it is returned as
			// text.
			s = host.textRenderer.readString(reader);
		}
		while (s.startsWith("//"));
		return s;
	}
}
