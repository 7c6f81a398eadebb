import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** List of items displayed --- the menu, in groups
 * 	Allowed keys: Direction keys, FIRE
 * */

public final class ItemList
{
	/** Selectable items */
	String[] labels;
	/** Special flags */
	int[] flags;
	/** Set of values for every menu */
	int[] values;
	/** Indices of the items in the current group */
	int[] groupItems;
	/** Index of the to be selected item */
	public int cursor = 0;
	/** Number of items in the current group */
	public int count;
	/** Scroll offset of the menu */
	private int scrollOffset = 0;
	
	/** Create a list and load it into this new scroller */
	public ItemList(GameCanvas gameCanvas, int resourceID)
	{
		byte[] str = null;
		
		// The .menu file holds CR LF lines: the item count N, N flag lines, N value lines, then 2N
		// ignored lines.
		ResourceReader reader = new ResourceReader(resourceID, 0);
		
		/** Number of items */
		str = reader.readLine();
		
		String text = new String(str);
		
		int itemCount = Integer.parseInt(text);
		
		labels = new String[itemCount];
		
		flags = new int[itemCount];
		
		values = new int[itemCount];
		
		for(int i = 0; i < itemCount; i++)
		{
			flags[i] = 0;
		}
		
		/** Item flags */
		for(int i = 0; i < itemCount; i++)
		{
			byte[] line;
			
			line = reader.readLine();
			
			int start = 0;
			
			// Flag parts separated by '+' are summed, so "2+16" gives 18; a non-numeric part
			// throws NumberFormatException.
			for(int k = 0; k < line.length; k++)
			{
				if(line[k] == '+')
				{
					String part = new String(line, start, k - start);
					start = k + 1;
					flags[i] += Integer.parseInt(part);
				}
			}
			
			String part = new String(line, start, line.length - start);
			
			flags[i] += Integer.parseInt(part);
			
			line = null;
		}
		
		for(int i = 0; i < itemCount; i++)
		{
			str = reader.readLine();
			
			String value = new String(str);
			
			values[i] = Integer.parseInt(value);
			
			value = null;
		}
	
		/** Dummy spaces for separation */
		for(int i = 0; i < itemCount << 1; i++)
		{
			reader.readLine();
		}
		
		// Holds 10 entries, so at most nine items may precede the last item of the group.
		groupItems = new int[10];
		
		// Needs only the flags and cursor 0, so it runs before the labels are read.
		layoutItems();
		
		// Frees the first file before the labels file, resourceID + 1, is loaded.
		reader.reset();
		
		reader = new ResourceReader(resourceID + 1, 0);
		
		// Labels are UTF-16 lines after a two-byte header, one per item in order.
		reader.readBytes(2);
		
		/** Item labels */
		for(int i = 0; i < itemCount; i++)
		{
			char[] label;
			
			label = reader.readChars();
			labels[i] = new String(label);
			
			label = null;
		}
		
		str = null;
		
		scrollOffset = GameCanvas.screenHeight >> 2;
	}
	
	/** Move the menu to the choice */
	public final int update()
	{
		scrollOffset++;
		
		//Keep the counter bounded
		if(scrollOffset > 0xFFFF)
		{
			scrollOffset = GameCanvas.screenHeight >> 2;
		}
		
		//There was a key pressed - stop
		if(GameCanvas.action != 0)
		{
			if(scrollOffset < (GameCanvas.screenHeight >> 2))
			{
				scrollOffset = GameCanvas.screenHeight >> 2;
				GameCanvas.action = 0;
			}
		}
		
		switch(GameCanvas.repeatAction)
		{
		case 2:
			selectPrev();
			break;
		case 8:
			selectNext();
			break;
		}
		
		// Action 1 or 10 returns the cursor's value and 3 returns 0x63, both clearing the action;
		// -1 means nothing chosen.
		switch(GameCanvas.action)
		{
		case 1:
		case 10:
			GameCanvas.action = 0;
			return values[cursor];
		case 3:
			GameCanvas.action = 0;
			return 0x63;
		}
		return -1;
	}
	
	/** Paint the menu and the selected item */
	public final void paint(Graphics g)
	{
		int index = cursor;
	
		// A first item must exist at or before cursor, or index runs below zero.
		while(!isFirst(index))
		{
			index--;
		}
		
		int startX = (GameCanvas.screenWidth - GameCanvas.images[5].getWidth()) >> 1;
		// Items stack in the lower half with equal gaps: height 208, images 20 tall and count 4
		// give gap 4 and a first row at 108.
		int gap = ((GameCanvas.screenHeight / 2) - count * GameCanvas.images[5].getHeight()) / (count + 1);
		int startY = (GameCanvas.screenHeight / 2) + gap;
		
		for(int i = index; i < index + count; i++)
		{
			if(i == cursor)
			{
				// Skips disabled items and wraps to index; this never ends if every item in the
				// group is disabled.
				while(isDisabled(cursor))
				{
					cursor++;
					if(cursor >= index + count)
					{
						cursor = index;
					}
				}
			}
			//Disabled items are skipped
			if(!isDisabled(i))
			{
				g.drawImage(GameCanvas.images[5], startX, startY, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x80);
				if(i == cursor)
				{
					// The right half of images[6] is shown at the item's left edge and its left
					// half at the right edge.
					g.setClip(startX + 1 - (GameCanvas.images[6].getWidth() >> 1), startY, GameCanvas.images[6].getWidth() >> 1, GameCanvas.images[6].getHeight());
					g.drawImage(GameCanvas.images[6], startX + 1 - GameCanvas.images[6].getWidth(), startY, Graphics.TOP | Graphics.LEFT);
					g.setClip(startX + GameCanvas.images[5].getWidth() - 1, startY, GameCanvas.images[6].getWidth() >> 1, GameCanvas.images[6].getHeight());
					g.drawImage(GameCanvas.images[6], startX + GameCanvas.images[5].getWidth() - 1, startY, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(0x646400);
				}
				// The label is centered within the width of images[5].
				int stringDiff = (GameCanvas.images[5].getWidth() - Font.getDefaultFont().stringWidth(labels[i])) >> 1;
				g.drawString(labels[i], startX + stringDiff, startY + 1, Graphics.TOP | Graphics.LEFT);
				
				//Scroll-in animation
				if(scrollOffset < GameCanvas.screenHeight >> 2)
				{
					if(scrollOffset < (GameCanvas.images[5].getHeight() + gap))
					{
						startY += scrollOffset;
					}
					else
					{
						startY += (GameCanvas.images[5].getHeight() + gap);
					}
				}
				else
				{
					startY += (GameCanvas.images[5].getHeight() + gap);
				}
			}
		}
	}
	
	/** Handle commands from the users */
	public final void handleKey()
	{
		switch(GameCanvas.action)
		{
		case 2:
			selectPrev();
			return;
		case 8:
			selectNext();
			break;
		}
	}
	
	public final void selectPrev()
	{
		// Moves back to the nearest enabled item. At the first item it wraps to groupItems[count -
		// 1] and searches down, and if nothing enabled is found the cursor stays.
		int oldindex = cursor;
		
		if(!isFirst(cursor))
		{
			cursor--;
			while(true)
			{
				if(!isDisabled(cursor))
				{
					break;
				}
				else if(isFirst(cursor))
				{
					cursor = oldindex;
					cursor = groupItems[count - 1];
					while(isDisabled(cursor))
					{
						if(isFirst(cursor))
						{
							cursor = oldindex;
							break;
						}
						cursor--;
					}
					break;
				}
				else
				{
					cursor--;
					continue;
				}
			}
		}
		else
		{
			cursor = groupItems[count - 1];
			while(isDisabled(cursor))
			{
				if(isFirst(cursor))
				{
					cursor = oldindex;
					break;
				}
				cursor--;
			}
		}
	}
	
	public final void selectNext()
	{
		// Moves forward to the next enabled item. At the last item it wraps to groupItems[0] and searches
		// up, and if nothing enabled is found the cursor stays.
		int oldindex = cursor;
		
		if(!isLast(cursor))
		{
			cursor++;
			while(true)
			{
				if(!isDisabled(cursor))
				{
					break;
				}
				else if(isLast(cursor))
				{
					cursor = oldindex;
					cursor = groupItems[0];
					while(isDisabled(cursor))
					{
						if(isLast(cursor))
						{
							cursor = oldindex;
							break;
						}
						cursor++;
					}
					break;
				}
				else
				{
					cursor++;
					continue;
				}
			}
		}
		else
		{
			cursor = groupItems[0];
			while(isDisabled(cursor))
			{
				if(isLast(cursor))
				{
					cursor = oldindex;
					break;
				}
				cursor++;
			}
		}
	}
	
	public final void layoutItems()
	{
		// Fills groupItems from cursor up to and including the next last item, so flags [2,0,0,16] give
		// groupItems 0..3 and count 4. Without a last item at or after cursor, this runs past flags.
		int index = cursor;
		count = 1;
		int i = 0;
		while(!isLast(index))
		{
			groupItems[i++] = index;
			index++;
			count++;
		}
		groupItems[i] = index;
	}
	
	public final boolean isDisabled(int index)
	{
		if((flags[index] & 0x04) != 0)
		{
			return true;
		}
		return false;
	}
	
	public final void disable(int index)
	{
		if(!isDisabled(index))
		{
			flags[index] |= 0x04;
		}
	}
	
	public final void enable(int index)
	{
		if(isDisabled(index))
		{
			// XOR only clears the bit because the check above proves it is set.
			flags[index] ^= 0x04;
		}
	}
	
	public final boolean isFirst(int index)
	{
		if((flags[index] & 0x02) != 0)
		{
			return true;
		}
		return false;
	}
	
	public final boolean isLast(int index)
	{
		if((flags[index] & 0x10) != 0)
		{
			return true;
		}
		return false;
	}
}
