import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Scrollable text read from an instructions resource */

public final class ScrollMenu
{
	/** Reader of the resource file */
	private ResourceReader reader;
	/** Number of lines in the resource file */
	private int itemCount;
	/** Position of the menu in the screen */
	public int x, y;
	/** Width and height of the item list */
	public int width, height;
	/** Number of lines displayed in the list */
	private int visibleRows;
	/** First line displayed at the top */
	private int scrollTop;
	/** Selected line (or under the cursor) */
	private int selectedIndex;
	/** Assigned value for the selected line */
	private int selectedValue;
	/** Current color of the text */
	private int color;
	/** Height of the line of text in the list */
	private int rowHeight;
	/** List of flags that concern the menu */
	public int flags;
	
	/** Create a selectable list of strings */
	public ScrollMenu(GameCanvas gameCanvas, int resourceID)
	{
		/** By default instructions */
		reader = new ResourceReader(resourceID, 1);
	}
	
	/** Return the resource file reference */
	public final ResourceReader getReader()
	{
		return reader;
	}
	
	/** Set the list bounds */
	public final void setBounds(int mx, int my, int mwidth, int mheight)
	{
		x = mx;
		y = my;
		width = mwidth;
		height = mheight;
		
		/** Reset the input stream */
		reader.rewind();
		
		// Skips the two leading bytes of the file before the first line of text.
		reader.readBytes(2);
		
		itemCount = 0;
		
		rowHeight = 12;
		
		char[] str = new char[0];
		
		// Counting stops at the first empty line or at the end of the data.
		while(true)
		{
			str = reader.readChars();
			
			if(str.length == 0)
			{
				break;
			}
			
			itemCount++;
			
			if(reader.getLength() <= 0) break;
		}
		
		str = null;
		
		// Row height is fixed at 12, so a height of 100 shows 8 rows.
		visibleRows = height / rowHeight;
		
		scrollTop = 0;
		
		color = 0x000000;
	}
	
	/** Activate some flags */
	public final void setFlags(int p)
	{
		flags = p;
		// Flag 0x08 keeps one row free. Call this after setBounds, which recomputes visibleRows
		// and sets rowHeight; before that rowHeight is 0 and this divides by zero.
		if((flags & 0x08) == 0x08)
		{
			visibleRows = (height / rowHeight) - 1;
		}
	}
	
	/** Set the default and select values */
	public final void setSelection(int defIndex, int defValue)
	{
		selectedIndex = defIndex;
		selectedValue = defValue;
	}
	
	/** Set the color of text */
	public final void setColor(int p)
	{
		color = p;
	}
	
	/** Reset position of reading */
	public final void rewind() 
	{
		reader.rewind();
	}
	
	/** Return the value of the selected item */
	public final int getSelection()
	{
		// A pending scroll from the previous action is applied on every call.
		switch(GameCanvas.repeatAction)
		{
		case 2:
			scrollUp();
			break;
		case 8:
			scrollDown();
			break;
		}
		// Action 1 or 10 returns the index and 3 returns the value, both clearing the action; -1
		// means no choice yet.
		switch(GameCanvas.action)
		{
		case 1:
		case 10:
			GameCanvas.action = 0;
			return selectedIndex;
		case 3:
			GameCanvas.action = 0;
			return selectedValue;
		}
		return -1;
	}
	
	/** Paint the current menu */
	public final void paint(Graphics g)
	{
		char[] str;
		
		/** Reset the input stream */
		reader.rewind();
		
		// The header bytes are skipped again so the reader lines up with the count made in
		// setBounds.
		reader.readBytes(2);
		
		/** Iterate trough the stream of chars */
		for(int i = 0; i < itemCount; i++)
		{
			str = reader.readChars();
			
			String string = new String(str);
			
			int startX = 0;
			
			//Only centered text is drawn
			if((flags & 0x10) == 0x10)
			{
				startX = (GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(string)) >> 1;
				
				g.setColor(color);
				
				// Rows above scrollTop are still read to keep the reader in step, but are not
				// drawn.
				if(i >= scrollTop)
				{
					g.drawString(string, startX, y + 2 + (i - scrollTop) * rowHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		if((flags & 0x04) == 0x04)
		{
			g.setColor(color);
			g.drawRect(x, y, width - 1, height - 1);
		}
		
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
		// Here itemCount exceeds visibleRows, so it is at least 1 and the divisions cannot be by
		// zero.
		if(visibleRows < itemCount)
		{
			/** Scroller at the right of menu */
			g.setColor(color);
			g.drawRect(x + width - 5, y, 4, height - 1);
			// With height 100, 20 lines, 8 visible and scrollTop 5, the thumb starts 25 below y
			// and is 39 tall.
			g.fillRect(x + width - 4, y + (height * scrollTop) / itemCount, 3, ((height - 1) * visibleRows) / itemCount);
		}
		
		str = null;
	}
	
	/** Handle input keys */
	public final void handleKey()
	{	
		switch(GameCanvas.action)
		{
		case 2:
			scrollUp();
			return;
		case 8:
			scrollDown();
			break;
		}
	}
	
	public final void scrollUp()
	{
		if(scrollTop > 0)
		{
			scrollTop--;
		}
	}
	
	public final void scrollDown()
	{
		// scrollTop stops at itemCount - visibleRows, when the last line is visible.
		if(scrollTop + visibleRows < itemCount)
		{
			scrollTop++;
		}
	}
}
