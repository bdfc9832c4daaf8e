/**
 * Class to handle text that is stored in pages, along with an index
 * of the strings in each page.
 */
public final class TextTable
{
	/** The number of pages this table can contain. */
	private static final int PAGES = 5;
	
	/** The pages of text data. */
	public static byte[][] pageData = new byte[PAGES][];
	
	/** The index of each page of text. */
	public static short[][] pageIndex = new short[PAGES][];
	
	/**
	 * Loads a page of text into memory, along with an index 
	 * to the string values. If null is passed as the index then one will be generated.
	 */
	public static final boolean loadPage(int page, byte[] text, byte[] strings)
	{
		if(0 > page || PAGES <= page || null == text)
		{
			throw new IllegalArgumentException();
		}
		
		// A loaded page is kept; unloadPage must run before replacing it.
		if(null != pageData[page])
		{
			// Skip
			return false;
		}

		// Load the text
		pageData[page] = text;
		
		if(null != strings)
		{
			// A little-endian 16-bit count, then that many little-endian 16-bit end offsets. Bytes
			// 02 00 05 00 09 00 give 5 and 9.
			int length = ((strings[0] & 0xFF) | ((strings[1] & 0xFF) << 8));
			pageIndex[page] = new short[length];
			for(int i = 0; i < length; ++i)
			{
				pageIndex[page][i] = (short)((strings[(i * 2) + 2 + 0] & 0xFF) + ((strings[(i * 2) + 2 + 1] & 0xFF) << 8));
			}
			
			return true;
		}
		
		buildIndex(page);
		
		return true;
	}
	
	/** Unloads the given page. */
	public static final boolean unloadPage(int page)
	{
		if(0 > page || PAGES <= page)
		{
			throw new IllegalArgumentException();
		}

		if(null != pageIndex[page])
		{
			// Release the index
			pageIndex[page] = null;
		}
		
		if(null == pageData[page])
		{
			// Skip
			return false;
		}
		
		// Release the text
		pageData[page] = null;
		return true;
	}
	
	/**
	 * Builds an index of the given page. Assumes that each line of
	 * text is 0x0 terminated.
	 */
	public static final void buildIndex(int pageIndx)
	{
		int count = 0;
		for(int i = 0; i < pageData[pageIndx].length; ++i)
		{
			if(0 == pageData[pageIndx][i])
			{
				++count;
			}
		}
		
		pageIndex[pageIndx] = new short[count];
		for(int i = 0, indx = 0; i < pageData[pageIndx].length; ++i)
		{
			if(0 == pageData[pageIndx][i])
			{
				// Each entry is the offset just past a 0x00 terminator. "ab\0c\0" gives entries 3
				// and 5.
				pageIndex[pageIndx][indx++] = (short)(i + 1);
			}
		}
	}
	
	/**
	 * Returns the string indexed by the given page and index.
	 */
	public static final String getString(int page, int indx)
	{
		if(0 > page || PAGES <= page || null == pageData[page])
		{
			return "";
		}
		
		if(0 > indx || indx >= pageIndex[page].length)
		{
			return "";
		}
		
		// String n runs from entry n-1 (or 0) to entry n minus 1, read unsigned. With entries 3
		// and 5, string 1 starts at 3 with length 1.
		int offs = (indx == 0 ? 0 : (pageIndex[page][indx - 1] & 0xFFFF));
		int len = (pageIndex[page][indx] & 0xFFFF) - offs - 1; // Don't include the trailing 0x00
		if(0 == len) {
			return "";
		}
		return TextTable.bytesToString(pageData[page], offs, len);
	}
	
	/** Returns a string that is represented by the byte array. */
	public static final String bytesToString(byte[] bytes, int offs, int len)
	{
		StringBuffer text = new StringBuffer(len);
		for(int i = offs, end = offs + len; i < end; ++i) {
			// Each byte becomes the char with the same code 0 to 255.
			text.append((char)(bytes[i] & 0xFF));
		}
		return text.toString();
	}
}
