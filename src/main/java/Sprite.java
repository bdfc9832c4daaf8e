import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public short[] partIndices;
	public short[] partCounts;
	public byte[] pointData;
	public short[] animFrameCounts;
	public short[] frameOffsets;
	public byte[] frameData;
	public byte[] frameBounds;
	public byte[] partData;
	
	public Image image;
	public Image flippedImage;
	
	public static int[] scratchIndices = new int[3072];
	
	public int[][] remaps;
	/** The number of remap frames that this sprite contains. */
	public int remapCount;
	/**
	 * The active remap frame that the sprite should use when drawing.
	 */
	public int activeRemap;
	
	public static int textWidth;
	public static int textHeight;
	
	public int lineSpacing=0; 
	public static int textStart = -1;
	public static int textEnd = -1;
	
	public Sprite()
	{
	}
	

	/**
	 * Errors are recorded in Log and printed, not rethrown. Fields read before the error stay set.
	 */
	public final void load(InputStream is, int startoffset)
	{

		try
		{
			System.gc();
			// Reads each table in full, even from a stream that gives a few bytes at a time.
			DataInputStream dataStream = new DataInputStream(is);
			short version;
			int flags;

			// BSprite header
			version = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));
			// A mismatch is only reported and loading continues.
			if(version != 991)
			{
				System.out.println("ERROR: Invalid BSprite version !");
			}

			flags = (is.read() & 0xFF)
				+ ((is.read() & 0xFF) << 8)
				+ ((is.read() & 0xFF) << 16)
				+ ((is.read() & 0xFF) << 24);
			if(flags != 0x00010103)
			{
				System.out.println("ERROR: Invalid BSprite flags !");
			}

			// BSprite frame bounds
			short nCnt;
			nCnt = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));

			if(nCnt > 0)
			{
				frameBounds = new byte[(nCnt << 2)];
				dataStream.readFully(frameBounds);
			}

			// BSprite part data
			nCnt = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));

			if(nCnt > 0)
			{
				// Each part takes 4 bytes: index low byte, signed x, signed y, and a flags byte.
				// In that byte, 0x10 marks a nested frame, the low four bits are transform flags
				// and the top two bits extend the index.
				partData = new byte[(nCnt << 2)];
				dataStream.readFully(partData);
			}

			// BSprite Sprite_Frame data
			nCnt = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));

			if(nCnt > 0)
			{
				partCounts = new short[nCnt];
				partIndices = new short[nCnt];

				for(int i = 0; i < nCnt; ++i)
				{
					partCounts[i] = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));
					partIndices[i] = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));
				}

				// Each frame also owns 4 point bytes read by getPointRect: signed x and y, then
				// unsigned width and height.
				int pointCount = nCnt << 2;

				pointData = new byte[pointCount];
				int i;

				for(i = 0; i < pointCount; ++i)
				{
					pointData[i] = (byte)is.read();
				}

			}

			// Read Sprite_Action data


			nCnt = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));

			if(nCnt > 0)
			{
				// each Sprite_Action is 5 bytes wide
				frameData = new byte[nCnt * 5];
				dataStream.readFully(frameData);
			}

			// Read Sprite_Anim data

			nCnt = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));

			if(nCnt > 0)
			{
				animFrameCounts = new short[nCnt];
				frameOffsets = new short[nCnt];

				for(int i = 0; i < nCnt; ++i)
				{
					animFrameCounts[i] = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));
					frameOffsets[i] = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));
				}
			}

			System.gc();
			// loading image data
			int dataLength = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
			byte[] data = new byte[dataLength];
			dataStream.readFully(data);
			image = Image.createImage(data, 0, dataLength);

			// Flipped
			short flipOffset = (short)((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));
			int height;
			if(flipOffset != 0)
			{

				height = image.getHeight();
				int width = image.getWidth();
				// image flip
				byte[] line = new byte[width];
				int x, y;

				for(y = 0; y < height; ++y)
				{
					for(x = 0; x < width; ++x)
					{
						// Rows are width + 1 bytes apart, and pixels start one byte after each row
						// start, so that leading byte stays put. With offset 100 and width 4, row
						// 1 pixels are bytes 106 to 109, reversed in place.
						line[width - x - 1] = data[flipOffset + (width + 1) * y + 1 + x];
					}
					System.arraycopy(line, 0, data, flipOffset + (width + 1) * y + 1, width);
				}

				byte[] bytes = new byte[8];

				dataStream.readFully(bytes);
				// Eight bytes from the stream overwrite the data just past the last row, then the
				// changed buffer is decoded as the mirrored image.
				System.arraycopy(bytes, 0, data, flipOffset + (width + 1) * height, 8);

				flippedImage = Image.createImage(data, 0, dataLength);
			}
		}



		catch(Exception ex)
		{
			Log.recordError(ex, "cSprite.Load()");
			ex.printStackTrace();
		}



	}
	
	/**
	 * Builds a remap for the give remap frame index.
	 * 
	 * @param indx
	 *            The remap frame index to build.
	 * @param paletteIndx
	 *            unused
	 * @param colourIndx
	 *            unused
	 * @param srcIndx
	 *            The remap to copy from, or -1 for the identity remap.
	 */
	public final void buildRemap(int indx, int paletteIndx, int colourIndx, int srcIndx)
	{
		// If there are no remaps then allocate them.
		if(null == remaps)
		{
			// Allocate a block for the entire remap table
			if(0 == remapCount)
			{
				remapCount = 1;
			}
			// The first call builds the table with entry 0 as identity. A remapCount of 0 is
			// raised to 1.
			remaps = new int[remapCount][];
			// Identity maps the table
			remaps[0] = new int[frameBounds.length >> 2];
			for(int i = 0; i < remaps[0].length; ++i)
			{
				remaps[0][i] = i;
			}
		}
		if(null == remaps[indx])
		{
			// Allocate a block for the remap
			remaps[indx] = new int[frameBounds.length >> 2];
		}
		for(int i = 0; i < remaps[indx].length; ++i)
		{
			if(srcIndx == -1)
			{
				remaps[indx][i] = i; // prepare array to set new colors
			}
			else
			{
				// srcIndx must name a remap that is already built.
				remaps[indx][i] = remaps[srcIndx][i]; // copy the entries of the given remap.
			}
		}
		System.gc();
	}
	
	public final void applyRemapData(int indx, int fIndx, byte[] rdata)
	{
		// set colors in remap array (with data from the given source remap)
		for(int i = 0; i < rdata.length;)
		{
			// rdata holds pairs of little-endian 16-bit words: the target entry, then the source
			// entry in remap fIndx.
			int offs = ((rdata[i ++] & 0xFF) + ((rdata[i ++] & 0xFF) << 8));
			int src = ((rdata[i ++] & 0xFF) + ((rdata[i ++] & 0xFF) << 8));
			remaps[indx][offs] = remaps[fIndx][src];
		}
		System.gc();
	}
	
	/**
	 * Gets the frame attribute.
	 */
	public final int getFrameAttribute(int anim, int frame)
	{
		return (frameData[((frameOffsets[anim] + frame) * 5) + 1] & 0xFF);
	}
	
	/** Returns the frame count of the given anim. */
	public final int getFrameCount(int anim) {
		return animFrameCounts[anim];
	}
	
	/**
	 * Returns an anchor rect for the given anim-frame.
	 */
	public final void getAnchoredRect(int[] rect, int anim, int frame, int x, int y, int trans, int corrx, int corry)
	{
		int indx = (frameOffsets[anim] + frame) * 5;
		// The index is 10 bits: the low byte, plus the top two bits of byte 4 as bits 8 and 9.
		// Byte 0 = 0x05 and byte 4 = 0x40 give 0x105 = 261.
		int frameIndx = (frameData[indx] & 0xFF) | ((frameData[indx + 4] & 0xC0) << 2);
		
		// Apply the fixing offset
		if((trans & 0x20) != 0)
		{
			if((trans & 1) != 0)
			{
				corrx += frameData[indx + 2];
			}
			else
			{
				corrx -= frameData[indx + 2];
			}
			if((trans & 2) != 0)
			{
				corry += frameData[indx + 3];
			}
			else
			{
				corry -= frameData[indx + 3];
			}
		}
		
		// Get the frame's rect with respect to the offset
		getPointRect(rect, frameIndx, x, y, trans ^ (frameData[indx + 4] & 0x0F), corrx, corry);
	}
	
	/** Returns the rect of the given frame. */
	public final void getPointRect(int[] rect, int frameIndx, int cx, int cy, int trans, int ox, int oy)
	{
		int indx = frameIndx << 2;
		byte x = pointData[indx + 0];
		byte y = pointData[indx + 1];
		int w = ((pointData[indx + 2]) & 0xFF);
		int h = ((pointData[indx + 3]) & 0xFF);
		int px, py;
		
		if((trans & 1) != 0)
		{
			// Determine the x position
			px = ox + (x + w);
		}
		else
		{
			// Determine the x position
			px = ox - x;
		}
		if((trans & 2) != 0)
		{
			// Determine the y position
			py = oy + (y + h);
		}
		else
		{
			// Determine the y position
			py = oy - y;
		}
		// Results are in 1/256 units. With cx = 0 and px = 3, rect[0] = -768.
		rect[0] = cx - ((px) << 8);
		rect[1] = cy - ((py) << 8);
		rect[2] = rect[0] + (w << 8);
		rect[3] = rect[1] + (h << 8);
	}
	
	/**
	 * Returns the framebounds for the given part.
	 */
	public final void getFrameBounds(int[] rect, int indx, int offx, int offy, int trans)
	{
		indx <<= 2;
		
		rect[0] = offx;
		rect[1] = offy;
		rect[2] = offx + ((frameBounds[indx + 2] & 0xFF) << 8);
		rect[3] = offy + ((frameBounds[indx + 3] & 0xFF) << 8);
	}
	
	/** Draws the given anim-frame. */
	public final void drawFrame(Graphics g, int anim, int frame, int offx, int offy, int trans, int corrx, int corry)
	{
		int indx = (frameOffsets[anim] + frame) * 5;
		int frameIndx = (frameData[indx] & 0xFF) | ((frameData[indx + 4] & 0xC0) << 2);
		
		// Apply the fixing offset
		if((trans & 0x20) != 0)
		{
			if((trans & 1) != 0)
			{
				corrx += frameData[indx + 2];
			}
			else
			{
				corrx -= frameData[indx + 2];
			}
			if((trans & 2) != 0)
			{
				corry += frameData[indx + 3];
			}
			else
			{
				corry -= frameData[indx + 3];
			}
		}
		
		// Draw the frame with respect to the offset
		drawFrameParts(g, frameIndx, offx - corrx, offy - corry, trans ^ (frameData[indx + 4] & 0x0F), corrx, corry);
	}
	
	/**
	 * Draws the given frame parts.
	 * 
	 * @param g
	 *            The graphics object to draw with.
	 * @param indx
	 *            The index of the frame to draw.
	 * @param offx
	 *            The x offset.
	 * @param offy
	 *            The y offset.
	 * @param trans
	 *            The flags if to apply apropriate mirroring and rotation on
	 *            the drawing itself.
	 */
	public final void drawFrameParts(Graphics g, int indx, int offx, int offy, int trans, int corrx, int corry)
	{
		int partCnt = partCounts[indx];
		
		for(int i = 0; i < partCnt; ++i)
		{
			drawPart(g, indx, i, offx, offy, trans, corrx, corry);
		}
	}
	
	/**
	 * Draws the given part.
	 * 
	 * @param g
	 *            The graphics object to draw with.
	 * @param frameIndx
	 *            The index of the frame to draw.
	 * @param partIndx
	 *            The index of the part in the frame to draw.
	 * @param offx
	 *            The x offset.
	 * @param offy
	 *            The y offset.
	 * @param trans
	 *            The flags if to apply apropriate mirroring and rotation on
	 *            the drawing itself.
	 */
	public final void drawPart(Graphics g, int frameIndx, int partIndx, int offx, int offy, int trans, int corrx, int corry)
	{
		int indx = (partIndices[frameIndx] + partIndx) << 2;
		int mods = (partData[indx + 3] & 0xFF);
		int part = (partData[indx] & 0xFF) | ((mods & 0xC0) << 2);
		int px, py;
		
		if((trans & 1) != 0)
		{
			px = offx - partData[indx + 1];
		}
		else
		{
			px = offx + partData[indx + 1];
		}
		if((trans & 2) != 0)
		{
			py = offy - partData[indx + 2];
		}
		else
		{
			py = offy + partData[indx + 2];
		}
		
		if((mods & 0x10) != 0)
		{
			// Draw a sub-frame
			drawFrameParts(g, part, px, py, trans ^ (mods & 0x0F), corrx, corry);
		}
		else
		{
			if((trans & 1) != 0)
			{
				// A mirrored part is also shifted back by its own width, so its far edge lands
				// where the near edge would be unmirrored.
				px -= (frameBounds[(part << 2) + 2] & 0xFF);
			}
			if((trans & 2) != 0)
			{
				py -= (frameBounds[(part << 2) + 3] & 0xFF);
			}
			// Draw the part
			drawClipped(g, part, px, py, trans ^ (mods & 0x0F));
		}
	}
	
	/** Draws the given sprite part. */
	public final void drawClipped(Graphics g, int part, int x, int y, int trans)
	{
		// Get the frame bounds for the part
		int indx = part << 2;
		// Keeps a remap number set by a text tag within the table.
		if(activeRemap>=remapCount){
			activeRemap = remapCount-1;			
		}
		if(null != remaps) {
			// The remap chooses which frameBounds entry is drawn for this part.
			indx = remaps[activeRemap][part] << 2;
		}
		
		int boundsX = (frameBounds[indx + 0] & 0xFF);
		int boundsY = (frameBounds[indx + 1] & 0xFF);
		int boundsW = (frameBounds[indx + 2] & 0xFF);
		int boundsH = (frameBounds[indx + 3] & 0xFF);
		// Check the width/height
		if(boundsW <= 0 || boundsH <= 0)
		{
			return;
		}
		// The caller's clip is saved because it is narrowed to the part and restored after
		// drawing.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		// Clip the drawing to the screen
		if(x + boundsW < clipX || y + boundsH < clipY || x >= clipX + clipW || y >= clipY + clipH)
		{
			return;
		}
		int deltaX = 0;
		int deltaY = 0;
		
		// Adjust the clipping to the region
		if(y < clipY)
		{
			// Trimming the top or left edge moves the bounds origin by the same amount, so each
			// image pixel stays under the same screen pixel.
			deltaY = clipY - y;
			boundsH -= deltaY;
			y = clipY;
			boundsY += deltaY;
		}
		if(y + boundsH > clipY + clipH)
		{
			boundsH = (clipY + clipH) - y;
		}
		if(x < clipX)
		{
			deltaX = clipX - x;
			boundsW -= deltaX;
			x = clipX;
			boundsX += deltaX;
		}
		if(x + boundsW > clipX + clipW)
		{
			boundsW = (clipX + clipW) - x;
		}
		// Set the clipping to the visible region
		g.setClip(x, y, boundsW, boundsH);
		
		// Translate to correct the offset within the sprite
		if((trans & 1) == 0)
		{
			g.drawImage(image, x - boundsX, y - boundsY, 0);
		}
		else
		{
			// In the mirrored image a region at boundsX with width boundsW sits at imageWidth -
			// boundsX - boundsW. For example, width 64, x 10 and w 8 give 46.
			g.drawImage(flippedImage, x - (flippedImage.getWidth() - boundsX - boundsW), y - boundsY, 0);
		}
		
		// Restore the clipping
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/** Measures the given text. */
	public final void measureText(String text)
	{
		Sprite.textWidth = 0;
		// Results go to the shared statics textWidth and textHeight. Height starts at one line.
		Sprite.textHeight = (frameBounds[3] & 0xFF);
		int offx = 0;
		
		int start = (Sprite.textStart >= 0 ? Sprite.textStart : 0);
		int end = (Sprite.textEnd >= 0 ? Sprite.textEnd : text.length());
		for(int i = start; i < end; ++i)
		{
			char c = text.charAt(i);
			
			if(c == ' ')
			{
				// A space advances by the width of bound 0 plus the signed spacing in partData[1].
				offx += (frameBounds[2] & 0xFF) + partData[1];
			}
			else if(c == 0x0A)
			{
				// New line
				if(offx > Sprite.textWidth)
				{
					Sprite.textWidth = offx;
				}
				offx = 0;
				Sprite.textHeight += (lineSpacing+(frameBounds[3] & 0xFF));
			}
			else if(c < ' ')
			{
				switch(c)
				{
					
					case 2:
					{
						// Linked sprite
						c = text.charAt(++i);
						int fontIndx = c >> 5;
						int partIndx = c & 0x1F;
						// Code 2 is followed by a char: bits 5 and up choose a ui sprite and the
						// low five bits choose a part. 0x45 gives sprite 2, part 5.
						offx += (GameCanvas.uiSprites[fontIndx].frameBounds[(partIndx << 2) + 2] & 0xFF) - GameCanvas.uiSprites[fontIndx].partData[(partIndx << 2) + 1] + partData[1];
					}
					break;
					
					case 1:
					{
						// Remap tag
						c = text.charAt(++i);
					}
					break;
				}
			}
			else
			{
				// Glyphs are split the same way. 'A' (65) maps to 33, which is sprite 1, part 1.
				// The advance is glyph width minus its x offset plus spacing.
				c = (char)mapChar(c);
				int fontIndx = c >> 5;
				int partIndx = c & 0x1F;
				offx += (GameCanvas.uiSprites[fontIndx].frameBounds[(partIndx << 2) + 2] & 0xFF) - GameCanvas.uiSprites[fontIndx].partData[(partIndx << 2) + 1] + partData[1];
			}
		}
		// Add the final width (if any)
		if(offx > Sprite.textWidth)
		{
			Sprite.textWidth = offx;
		}
		// Take off the last bearing term
		if(Sprite.textWidth > 0)
		{
			// Every glyph added trailing spacing, so the last one is removed.
			Sprite.textWidth -= partData[1];
		}
	}
	
	/**
	 * Draws the given text.
	 */
	public final void drawText(Graphics g, String text, int offx, int offy, int ax_anchor)
	{
		offy -= partData[2];
		if((ax_anchor & (Graphics.RIGHT | Graphics.BOTTOM | Graphics.HCENTER | Graphics.VCENTER)) != 0)
		{
			// Measuring is only needed when right, bottom or centre anchoring uses the size.
			measureText(text);
			if((ax_anchor & Graphics.RIGHT) != 0)
			{
				offx -= Sprite.textWidth;
			}
			else if((ax_anchor & Graphics.HCENTER) != 0)
			{
				offx -= Sprite.textWidth >> 1;
			}
			if((ax_anchor & Graphics.BOTTOM) != 0)
			{
				offy -= Sprite.textHeight;
			}
			else if((ax_anchor & Graphics.VCENTER) != 0)
			{
				offy -= Sprite.textHeight >> 1;
			}
		}
		int xpos = offx;
		int ypos = offy;
		// Remap tags affect only this call; the value is restored at the end.
		int oldRemap = activeRemap;
		int start = (Sprite.textStart >= 0 ? Sprite.textStart : 0);
		int end = (Sprite.textEnd >= 0 ? Sprite.textEnd : text.length());
		for(int i = start; i < end; ++i)
		{
			char c = text.charAt(i);
			
			if(c == ' ')
			{
				xpos += (frameBounds[2] & 0xFF) + partData[1];
			}
			else if(c == 0x0A)
			{
				// New line
				xpos = offx;
				ypos += (lineSpacing+(frameBounds[3] & 0xFF));
			}
			else if(c < ' ')
			{
				switch(c)
				{
					case 2:
					{
						// Linked sprite
						c = text.charAt(++i);
						int fontIndx = c >> 5;
						int partIndx = c & 0x1F;
						// Frame 0 is passed, so the part index counts from frame 0's parts.
						GameCanvas.uiSprites[fontIndx].drawPart(g, 0, partIndx, xpos, ypos, 0, 0, 0);
						xpos += (GameCanvas.uiSprites[fontIndx].frameBounds[(partIndx << 2) + 2] & 0xFF) - GameCanvas.uiSprites[fontIndx].partData[(partIndx << 2) + 1] + partData[1];
					}
					break;
					
					case 1:
					{
						// Remap tag
						c = text.charAt(++i);
						// The char value becomes the remap number, clamped later in drawClipped.
						activeRemap = c;
					}
					break;
				}
			}
			else
			{
				c = (char)mapChar(c);
				int fontIndx = c >> 5;
				int partIndx = c & 0x1F;
				GameCanvas.uiSprites[fontIndx].drawPart(g, 0, partIndx, xpos, ypos, 0, 0, 0);
				
				xpos += (GameCanvas.uiSprites[fontIndx].frameBounds[(partIndx << 2) + 2] & 0xFF) - GameCanvas.uiSprites[fontIndx].partData[(partIndx << 2) + 1] + partData[1];
			}
		}
		activeRemap = oldRemap;
	}
	
	private final int mapChar(int c) {
		// Map extended characters to the font's glyph order
		if(c <= 127) {
			// Printable ASCII maps to glyph 0 for space upward. Higher codes are first moved to
			// glyph slots and then shifted the same way.
			return c - ' ';
		}
		switch(c)
		{
			case 196:
				c = 128;
			break;
			case 220:
				c = 150;
			break;
			case 214:
				c = 143;
			break;
			
			case 228:
				c = 160;
			break;
			case 252:
				c = 182;
			break;
			case 246:
				c = 175;
			break;
			case 223:
				c = 134;
			break;
			
			case 201:
				c = 136;
			break;
			case 200:
				c = 137;
			break;
			case 202:
				c = 138;
			break;
			case 234:
				c = 170;
			break;
			case 232:
				c = 169;
			break;
			case 233:
				c = 168;
			break;
			case 205:
				c = 139;
			break;
			case 237:
				c = 171;
			break;
			case 210:
				c = 145;
			break;
			case 211:
				c = 144;
			break;
			case 212:
				c = 147;
			break;
			case 242:
				c = 177;
			break;
			case 243:
				c = 176;
			break;
			case 244:
				c = 179;
			break;
			
			case 209:
				c = 142;
			break;
			case 241:
				c = 174;
			break;
			case 199:
				c = 135;
			break;
			case 231:
				c = 167;
			break;
			case 218:
				c = 151;
			break;
			case 250:
				c = 183;
			break;
			case 225:
				c = 161;
			break;
			case 224:
				c = 162;
			break;
			case 226:
				c = 163;
			break;
			case 227:
				c = 164;
			break;
			
			case 192:
				c = 130;
			break;
			case 193:
				c = 129;
			break;
			case 194:
				c = 131;
			break;
			case 195:
				c = 132;
			break;
			
			case 206:
				c = 141;
			break;
			case 238:
				c = 173;
			break;
			
			case 204:
				c = 140;
			break;
			case 236:
				c = 172;
			break;
			
			case 249:
				c = 184;
			break;
			case 213:
				c = 146;
			break;
			case 245:
				c = 178;
			break;
			case 217:
				c = 152;
			break;
			case 251:
				c = 186;
			break;
			case 247:
				c = 158;
			break;
			case 169:
				c = 159;
			break;
			case 161:
				c = 156;
			break;
			case 191:
				c = 157;
			break;
			case 158:
				c = 158;
			break;
			case 156:
				c = 185;
			break;
			case 189:
				c = 148;
			break;
			case 190:
				c = 149;
			break;
			case 188:
				c = 133;
			break;
			default:
				System.out.println("Unknown character: " + c);
				// Unknown characters become 63, '?' in ASCII.
				c = 63;
				break;
			}
	    return c - ' ';
	}
	
	/**
	 * Draws multiple lines of text.
	 */
	public final void drawMultilineText(Graphics g, String text, int offx, int offy, int ax_anchor)
	{
		int lineCount = 0;
		int len = text.length();
		// Holds at most 99 newlines plus one slot for the end.
		int[] lines = new int[100];
		
		// Break up the string into multiple lines
		for(int i = 0; i < len; ++i)
		{
			if(text.charAt(i) == 0x0A)
			{
				// New line
				lines[lineCount++] = i;
			}
		}
		lines[lineCount++] = len;
		
		// Get the height of a line
		int lineHeight = lineSpacing + (frameBounds[3] & 0xFF);
		
		if((ax_anchor & Graphics.BOTTOM) != 0)
		{
			// Only lines above the last are offset here, because drawText anchors each line
			// itself.
			offy -= lineHeight * (lineCount - 1);
		}
		else if((ax_anchor & Graphics.VCENTER) != 0)
		{
			offy -= (lineHeight * (lineCount - 1)) >> 1;
		}
		
		for(int i = 0; i < lineCount; ++i) {
			// Get the text start and end
			textStart = i > 0 ? lines[i - 1] + 1 : 0;
			textEnd = lines[i];
			
			// Draw the line
			drawText(g, text, offx, offy + (i * lineHeight), ax_anchor);
		}
		
		// Reset the text start/end
		textStart = -1;
		textEnd = -1;
	}
}
