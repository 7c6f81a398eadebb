import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Class reading specific resource files */

public final class ResourceReader 
{	
	InputStream is;
	private int position;
	int length;
	byte[] data;
	
	/** Constructs a new resource instance for input stream */
	public ResourceReader(int resourceID, int type) 
	{
		// The type picks the extension: 0 ".menu", 1 ".inst", 2 ".snd", any other none; id 3 with
		// type 1 opens "/bin/3.inst".
		String resourceType = null;
		
		switch(type)
		{
		case 0:
			resourceType = ".menu";
			break;
		case 1:
			resourceType = ".inst";
			break;
		case 2:
			resourceType = ".snd";
			break;
		default:
			resourceType = "";
			break;
		}
		
		try 
		{
			is = this.getClass().getResourceAsStream("/bin/" + resourceID + resourceType);
			
			length = 0;
			
			//Access file length
			while((is.read()) != -1) 
			{
				length++;
			}
			
			data = new byte[length];
			
			is.close();
		}
		catch(IOException e) 
		{
			System.out.println("Resource() error:" + e);
		}
		
		try
		{
			is = this.getClass().getResourceAsStream("/bin/" + resourceID + resourceType);
			new DataInputStream(is).readFully(data, 0, length);
			is.close();
		}
		catch(IOException e) 
		{
			System.out.println("Resource() error:" + e);
		}
		
		position = 0;
	}
	
	/** Resets this resource (frees all data) */
	public final void reset() 
	{
		position = 0;
		
		// Frees the array; reading again after this throws.
		data = null;
		
		length = 0;
	}
	
	/** Reset the position of resource in order to read data again */
	public final void rewind() 
	{
		position = 0;
	}
	
	/** Loads an image given its resource id */
	public static final Image loadImage(int imageID) 
	{
		// Returns null when the image file cannot be opened.
		Image img = null;
		
		try 
		{
			//Loading images from normal directory
			img = Image.createImage("/" + imageID + ".png");
		}
		catch(IOException ex) 
		{
			System.out.println("Didn't open a image file" + imageID);
		}
		
		return img;
	}
	
	/** Returns the current length of the resource/file */
	public final int getLength() 
	{
		return length;
	}
	
	/** Reads a chunk of bytes from current position of length bytes */
	public final byte[] readBytes(int chunkLength)
	{
		// Reading past the loaded data throws ArrayIndexOutOfBoundsException.
		byte bytes[] = new byte[chunkLength];
		
		for(int i = position; i < position + chunkLength; i++) 
		{
			bytes[i - position] = data[i];
		}
		
		position += chunkLength;
		
		return bytes;
	}
	
	/** Read characters until a line break is met */
	public final byte[] readLine()
	{
		byte bytes[];
		
		int lineSize = 0;
		
		// Lines end in CR LF; only CR is checked, and the LF is skipped below.
		for(int i = position; i < length; i++) 
		{
			if(data[i] == '\r') 
			{
				break;
			}
			else
			{
				lineSize++;
			}
		}
		
		bytes = new byte[lineSize];
	
		for(int i = 0; i < lineSize; i++) 
		{
			bytes[i] = data[position + i];
		}
		
		// "12\r\n" returns the two bytes "12" and moves position by 4.
		position += lineSize + 2;
		
		return bytes;
	}
	
	/** Reads characters (2 bytes each in Unicode-encoding) */
	public final char[] readChars()
	{
		char chars[];
		
		int charsSize = 0;
		
		// Text is UTF-16 with the low byte first, and lines end in the pairs CR,0 and LF,0.
		for(int i = position; i < length; i++) 
		{
			//End of line and beginning of next one
			if(data[i] == '\r' && data[i + 1] == 0) 
			{
				break;
			}
			else
			{
				charsSize++;
			}
		}
		
		// An odd trailing byte is dropped, so 5 bytes give 2 chars.
		chars = new char[charsSize >> 1];
	
		// Bytes 'A',0,'B',0,CR,0,LF,0 yield "AB" and move position by 8.
		for(int i = 0; i < (charsSize >> 1) << 1; i += 2) 
		{
			chars[i >> 1] = (char)((data[position + i] & 0xFF) + ((data[position + i + 1] & 0xFF) << 8));
		}
		
		//Character separation + end of the line
		position += charsSize + 4;
		
		return chars;
	}
}
