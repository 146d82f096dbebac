import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite-based animation read from a binary .ani resource: sprite sheets, source rectangles,
 * frames built from parts, and sequences of frame indices.
 */
public final class Animation 
{
	private Image[] images = null;
	private int imageCount = 1;
	public String[] imagePaths = null;
	
	/**
	 * Each row is {x, y, width, height, image index} into a sprite sheet; the image index is
	 * stored last but read first.
	 */
	private short[][] spriteRects = null;
	/**
	 * Each row holds the body box corners {x1, y1, x2, y2} as bytes and the hit box corners {x1,
	 * y1, x2, y2} as shorts.
	 */
	private short[][] frameBounds = null;
	/**
	 * Per frame, a list of parts {sprite rect index, x offset, y offset, transform code 0..7}.
	 */
	private short[][][] frameParts = null;	
	public short[][] sequences = null;
 	/**
 	 * Per frame, {width, height} of the frame's bounding box, filled by computeSizes after
 	 * loading.
 	 */
 	private int[][] frameSizes = null;
	
	/**
	 * The second argument only selects the constructor that builds white silhouette images; its
	 * value is ignored.
	 */
	public Animation(String fileName, int noUsed)
	{
		loadAniPreloaded(this, fileName);
	}

	public Animation(String fileName)
	{
		loadAni(this, fileName);
	}

	static void clear(Animation a) 
	{
		if (a == null) return;
		a.images = null;
		a.imagePaths = null;
		a.spriteRects = null;
		a.frameBounds = null;
		a.frameParts = null;
		a.sequences = null;

		// Frees the dropped arrays now rather than waiting, which matters on small heaps.
		System.gc();
	}

	static int getSequenceCount(Animation a) 
	{
		if (a == null) return 0;
		// Throws if the animation failed to load, because sequences then stays null.
		return a.sequences.length;
	}

	static int getFrameCount(Animation a, int seq)
	{
		if (a == null) return 0;
		return a.sequences[seq].length;
	}
	
	public static void paint(Animation a, Graphics g, int x, int y, int seq, int frame, boolean horizontalFlip)
	{
		if (a == null) return;
		
		// check parameters
		if (seq >= a.sequences.length) seq = 0;
		// Out-of-range sequence or frame falls back to 0 instead of throwing; negative values are
		// not caught.
		if (frame > a.sequences[seq].length - 1) frame = 0;
		
		// get the base frame
		short baseFrame = a.sequences[seq][frame];
		
		int adjX = 0, adjY = 0;
		
		// paint the sprites
		for (int i = 0; i < a.frameParts[baseFrame].length; ++i) 
		{
			// Reset for every part, since only some transform cases set each adjustment.
			adjX = 0; adjY = 0;
			
			// get the current part
			short[] currPart = a.frameParts[baseFrame][i];
			
			// get the sprite part
			short[] currSprite = a.spriteRects[currPart[0]];

			// initialize the transformation
			int transform = Sprite.TRANS_NONE;
				
			// check the mirroring and translate it
			switch (currPart[3]) 
			{
				case 0: transform = Sprite.TRANS_NONE; break;
				// The rotated image is anchored at its top-left, so the part is shifted back by
				// the swapped width or height to keep it in the spot the editor placed it; for
				// example ROT180 on a 16x8 rect shifts by (-16, -8).
				case 1: transform = Sprite.TRANS_ROT90; adjX = -currSprite[3]; break;
				case 2: transform = Sprite.TRANS_ROT180; adjX = -currSprite[2]; adjY = -currSprite[3]; break;
				case 3: transform = Sprite.TRANS_ROT270; adjY = -currSprite[2]; break;
				case 4: transform = Sprite.TRANS_MIRROR; adjX = -currSprite[2]; break;
				case 5: transform = Sprite.TRANS_MIRROR_ROT90; adjX = -currSprite[3]; adjY = -currSprite[2]; break;
				case 6: transform = Sprite.TRANS_MIRROR_ROT180; adjY = -currSprite[3]; break;
				case 7: transform = Sprite.TRANS_MIRROR_ROT270; break;
			}
			
			// lazy load the image if needed
			Image currImage = a.images[currSprite[4]];

			// Images start null and are loaded from imagePaths on first use, so only sheets that
			// get drawn take memory.
			if (currImage == null) 
			{
				a.images[currSprite[4]] = GfxUtil.loadImage(a.images[currSprite[4]], a.imagePaths[currSprite[4]]);
				currImage = a.images[currSprite[4]];
			}

			// draw the part
			if (horizontalFlip) 
			{
				// translate the transformation
				switch (transform)
				{
					// Mirrors each transform horizontally so the whole frame can be flipped around
					// x.
					case Sprite.TRANS_NONE: transform = Sprite.TRANS_MIRROR; break;
					case Sprite.TRANS_ROT90: transform = Sprite.TRANS_MIRROR_ROT270; break;
					case Sprite.TRANS_ROT180: transform = Sprite.TRANS_MIRROR_ROT180; break;
					case Sprite.TRANS_ROT270: transform = Sprite.TRANS_MIRROR_ROT90; break;
					case Sprite.TRANS_MIRROR: transform = Sprite.TRANS_NONE; break;
					case Sprite.TRANS_MIRROR_ROT90: transform = Sprite.TRANS_ROT270; break;
					case Sprite.TRANS_MIRROR_ROT180: transform = Sprite.TRANS_ROT180; break;
					case Sprite.TRANS_MIRROR_ROT270: transform = Sprite.TRANS_ROT90; break;
				}
				
				// With the flip the part offset is subtracted from x and the part is anchored at
				// its right edge, so it lands mirrored across x.
				GfxUtil.drawRegionClipped(g, currImage, currSprite[0], currSprite[1], currSprite[2], currSprite[3], 
						transform,	x - currPart[1] - adjX, y + currPart[2] + adjY, Graphics.TOP | Graphics.RIGHT);
			
			} 
			else 
			{
				GfxUtil.drawRegionClipped(g, currImage, currSprite[0], currSprite[1], currSprite[2], currSprite[3], transform,
						x + currPart[1] + adjX, y + currPart[2] + adjY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// if debug on
		if (NXWrap.showHitBoxes) 
		{
			// get the hit box
			Rect bodyBox = getBodyBox(a, seq, frame);
			
			// paint the boxes
			g.setColor(0x00ff00);
			// Debug view: body box in green, hit box in red, both relative to the draw position.
			if (bodyBox != null) g.drawRect(x + bodyBox.x, y + bodyBox.y, bodyBox.width, bodyBox.height);
			
			Rect hitBox = getHitBox(a, seq, frame);
			
			// paint the boxes
			g.setColor(0xff0000);
			if (hitBox != null) g.drawRect(x + hitBox.x, y + hitBox.y, hitBox.width, hitBox.height);
		}
	}	

	/**
	 * Returns false on a bad header or any read error; the caller cannot see it because the
	 * constructor drops the result, leaving fields null.
	 */
	private static boolean loadAni(Animation a, String fileName)
	{
		InputStream i = null;
		try 
		{
			// read the .ani type
			i = "a".getClass().getResourceAsStream(fileName);
			
			DataInputStream d = new DataInputStream(i);

			// get the folder containing this file 
			String folderName = GfxUtil.parentDir(fileName);
			
			boolean passedFileHeader = true;
			// The file must start with these 7 bytes or nothing else is read.
			byte[] correctHeader = {0x4a, 0x41, 0x43, 0x4b, 0x30, 0x31, 0x30};
			byte[] readFileHeader = new byte[7];
			
			d.read(readFileHeader);
			
			// check the sequence beginning
			for (int c = 0; c < correctHeader.length; ++c) 
			{
				if (correctHeader[c] != readFileHeader[c]) 
				{
					passedFileHeader = false;
				}
			}
			
			// if this is not a compatible .ani file
			if (!passedFileHeader) 
			{
				System.out.println("not this ani type");
				return false;
			}

			// load the sprite sheets
			a.imageCount = d.readByte();
			a.images = new Image[a.imageCount];
			a.imagePaths = new String[a.imageCount];

			for (int k = 0; k < a.imageCount; ++k) 
			{
				// read in the filename, reload it when needed
				String currImageName = d.readUTF();
				a.imagePaths[k] = folderName + currImageName;
			}		
			
			// read in the spriterects
			a.spriteRects = new short[d.read()][5];
			
			for (int j = 0; j < a.spriteRects.length; ++j) {
				// The image index is read before the rectangle, matching the file layout.
				a.spriteRects[j][4] = d.readByte();
				a.spriteRects[j][0] = d.readShort();
				a.spriteRects[j][1] = d.readShort();
				a.spriteRects[j][2] = d.readShort();
				a.spriteRects[j][3] = d.readShort();
			}
			
			// receive the number of different hit boxes
			a.frameBounds = new short[d.readShort()][8];
			a.frameParts = new short[a.frameBounds.length][][];
			
			// read out the hit boxes and the hit parts
			for (int m = 0; m < a.frameBounds.length; ++m) 
			{
				a.frameBounds[m][0] = d.readByte();
				a.frameBounds[m][1] = d.readByte();
				a.frameBounds[m][2] = d.readByte();
				a.frameBounds[m][3] = d.readByte();
				a.frameBounds[m][4] = d.readShort();
				a.frameBounds[m][5] = d.readShort();
				a.frameBounds[m][6] = d.readShort();
				a.frameBounds[m][7] = d.readShort();
				
				// read the parts
				a.frameParts[m] = new short[d.read()][4];
				
				for (int a1 = 0; a1 < a.frameParts[m].length; ++a1) 
				{
					a.frameParts[m][a1][0] = d.readShort();
					a.frameParts[m][a1][1] = d.readShort();
					a.frameParts[m][a1][2] = d.readShort();
					a.frameParts[m][a1][3] = d.readByte();
				}
			}
			
			// read out the sequences
			a.sequences = new short[d.read()][];
			
			for (int n = 0; n < a.sequences.length; ++n) 
			{
				a.sequences[n] = new short[d.read()];
				
				for (int a2 = 0; a2 < a.sequences[n].length; ++a2) 
				{
					a.sequences[n][a2] = d.readShort();
				}
			}		
			
			// compute the sizes of all the linked sequences
			computeSizes(a);
			
			d.close();
			i.close();
		
			System.gc();
		} 
		catch (Exception ex) 
		{
			System.out.println("ani load error " + fileName);
			return false;
		}
		finally
		{
			// Also closes the stream after a bad header or a read error.
			try
			{
				if (i != null) i.close();
			}
			catch (Exception ex) 
			{
			}
		}
		
		return true;
		
	}

	/**
	 * Same format as loadAni, but loads every sheet at once and turns it into a silhouette.
	 */
	private static boolean loadAniPreloaded(Animation a, String fileName)
	{
		InputStream i = null;
		try 
		{
			// read the .ani type
			i = "a".getClass().getResourceAsStream(fileName);
			
			DataInputStream d = new DataInputStream(i);

			// get the folder containing this file 
			String folderName = GfxUtil.parentDir(fileName);
			
			boolean passedFileHeader = true;
			byte[] correctHeader = {0x4a, 0x41, 0x43, 0x4b, 0x30, 0x31, 0x30};
			byte[] readFileHeader = new byte[7];
			
			d.read(readFileHeader);
			
			// check the sequence beginning
			for (int c = 0; c < correctHeader.length; ++c) 
			{
				if (correctHeader[c] != readFileHeader[c]) 
				{
					passedFileHeader = false;
				}
			}
			
			// if this is not a compatible .ani file
			if (!passedFileHeader) 
			{
				System.out.println("not this ani type");
				return false;
			}

			// load the sprite sheets
			a.imageCount = d.readByte();
			a.images = new Image[a.imageCount];
			a.imagePaths = new String[a.imageCount];

			for (int k = 0; k < a.imageCount; ++k) 
			{
				// read in the filename, reload it when needed
				String currImageName = d.readUTF();
				a.imagePaths[k] = folderName + currImageName;
			}		
			
			// read in the spriterects
			a.spriteRects = new short[d.read()][5];
			
			for (int j = 0; j < a.spriteRects.length; ++j) {
				a.spriteRects[j][4] = d.readByte();
				a.spriteRects[j][0] = d.readShort();
				a.spriteRects[j][1] = d.readShort();
				a.spriteRects[j][2] = d.readShort();
				a.spriteRects[j][3] = d.readShort();
			}
			
			// receive the number of different hit boxes
			a.frameBounds = new short[d.readShort()][8];
			a.frameParts = new short[a.frameBounds.length][][];
			
			// read out the hit boxes and the hit parts
			for (int m = 0; m < a.frameBounds.length; ++m) 
			{
				a.frameBounds[m][0] = d.readByte();
				a.frameBounds[m][1] = d.readByte();
				a.frameBounds[m][2] = d.readByte();
				a.frameBounds[m][3] = d.readByte();
				a.frameBounds[m][4] = d.readShort();
				a.frameBounds[m][5] = d.readShort();
				a.frameBounds[m][6] = d.readShort();
				a.frameBounds[m][7] = d.readShort();
				
				// read the parts
				a.frameParts[m] = new short[d.read()][4];
				
				for (int a1 = 0; a1 < a.frameParts[m].length; ++a1) 
				{
					a.frameParts[m][a1][0] = d.readShort();
					a.frameParts[m][a1][1] = d.readShort();
					a.frameParts[m][a1][2] = d.readShort();
					a.frameParts[m][a1][3] = d.readByte();
				}
			}
			
			// read out the sequences
			a.sequences = new short[d.read()][];
			
			for (int n = 0; n < a.sequences.length; ++n) 
			{
				a.sequences[n] = new short[d.read()];
				
				for (int a2 = 0; a2 < a.sequences[n].length; ++a2) 
				{
					a.sequences[n][a2] = d.readShort();
				}
			}		
			
			// compute the sizes of all the linked sequences
			computeSizes(a);
			
			// close 
			d.close();
			i.close();
			
			// cleanup
			System.gc();
			
			// load all images as white silhouettes, white pixels become transparent
			for (byte r = 0; r < a.images.length; ++r) 
			{
				if (a.images[r] == null) 
				{
					a.images[r] = GfxUtil.loadImage(a.images[r], a.imagePaths[r]);
					
					int w = a.images[r].getWidth();
					int h = a.images[r].getHeight();
					int[] pix = new int[w * h];
					a.images[r].getRGB(pix, 0, w, 0, 0, w, h);

					for (int k = 0; k < pix.length; ++k)
					{
						// Every non-white pixel becomes white with its alpha kept, and pure white
						// becomes fully transparent black; 0xFF123456 becomes 0xFFFFFFFF,
						// 0xFFFFFFFF becomes 0x00000000.
						if ((pix[k] & 0x00ffffff) != 0xffffff) pix[k] = pix[k] | 0x00ffffff;
						else if ((pix[k] & 0x00ffffff) == 0xffffff) pix[k] = pix[k] & 0x00ffffff;
					}

					// The true argument makes createRGBImage keep the alpha just computed.
					a.images[r] = Image.createRGBImage(pix, w, h, true);
				}
			}			
		} 
		catch (Exception ex) 
		{
			System.out.println("ani load error " + fileName);
			return false;
		}
		finally
		{
			// Also closes the stream after a bad header or a read error.
			try
			{
				if (i != null) i.close();
			}
			catch (Exception ex) 
			{
			}
		}
		
		return true;
	}
	
	/**
	 * Stores per frame the width and height of the box covering all its parts; a frame with no
	 * parts gets -1998 for both.
	 */
	private static void computeSizes(Animation a) 
	{
		// compute the sizes of all the linked sequences
		a.frameSizes = new int[a.frameParts.length][2];
		
		// retrieve the sizes of the current sequence frames
		for (int k = 0; k < a.frameSizes.length; ++k) 
		{
			// reset the initial frame rectangle
			int left = 999, top = 999, right = -999, bottom = -999;
			int adjX, adjY;						

			// check all parts
			for (int j = 0; j < a.frameParts[k].length; ++j) 
			{
				// reset the adjustments
				adjX = 0; adjY = 0;
				
				// do the adjustment for compensation of the mirroring
				short[] part = a.frameParts[k][j];
				short[] sprite = a.spriteRects[part[0]];
				
				switch (part[3]) 
				{
					case 1: adjX = -sprite[3]; break;
					// No break here, so case 2 also takes the case 6 y adjustment.
					case 2: adjX = -sprite[2];
					case 6: adjY = -sprite[3]; break;
					case 3: adjY = -sprite[2]; break;
					case 4: adjX = -sprite[2]; break;
					case 5: adjX = -sprite[3]; adjY = -sprite[2]; break;
				}

				// check the key values				
				// Where paint draws the part: moved by the adjustment, with width and height swapped
				// by the quarter turns (the odd transform codes).
				int w = part[3] % 2 == 0 ? sprite[2] : sprite[3], h = part[3] % 2 == 0 ? sprite[3] : sprite[2];
				if (part[1] + adjX < left) left = part[1] + adjX;
				if (part[2] + adjY < top) top = part[2] + adjY;
				if (part[1] + adjX + w > right) right = part[1] + adjX + w;
				if (part[2] + adjY + h > bottom) bottom = part[2] + adjY + h;				
			}
			
			// set the size
			a.frameSizes[k][0] = right - left;
			a.frameSizes[k][1] = bottom - top;
		}
	}
	
	static int[] getSize(Animation a, int seq, int frame) 
	{
		if (a == null) return null;
		// check parameters
		if (seq >= a.sequences.length) seq = 0;
		if (frame >= a.sequences[seq].length) frame = 0;
		
		int[] size = null;
		
		try {
			// A bad frame index in sequences makes this return null instead of throwing.
			size = a.frameSizes[a.sequences[seq][frame]];
		} catch (Exception ex) {
		}
		
		return size;
	}
	
	static Rect getHitBox(Animation a, int seq, int frame) 
	{
		if (a == null) return null;
		// check parameters
		if (seq >= a.sequences.length) seq = 0;
		if (frame >= a.sequences[seq].length) frame = 0;
		
		// get the base frame
		short baseFrame = a.sequences[seq][frame];
		// The hit box is stored as two corners; width and height are their difference.
		Rect h = new Rect(a.frameBounds[baseFrame][4], a.frameBounds[baseFrame][5],
				a.frameBounds[baseFrame][6] - a.frameBounds[baseFrame][4],
				a.frameBounds[baseFrame][7] - a.frameBounds[baseFrame][5]);

		// decompose the hit box
		h.x = a.frameBounds[baseFrame][4];
		h.y = a.frameBounds[baseFrame][5];
		h.width = a.frameBounds[baseFrame][6] - a.frameBounds[baseFrame][4];
		h.height = a.frameBounds[baseFrame][7] - a.frameBounds[baseFrame][5];
		
		return h;
	}
	
	/**
	 * Unlike getHitBox, this has no null check, so a null animation throws.
	 */
	public static Rect getBodyBox(Animation a, int seq, int frame) 
	{
		// check parameters
		if (seq >= a.sequences.length) seq = 0;
		if (frame >= a.sequences[seq].length) frame = 0;
		
		// get the base frame
		short baseFrame = a.sequences[seq][frame];
		Rect h = new Rect(a.frameBounds[baseFrame][0], a.frameBounds[baseFrame][1],
				a.frameBounds[baseFrame][2] - a.frameBounds[baseFrame][0],
				a.frameBounds[baseFrame][3] - a.frameBounds[baseFrame][1]);

		// decompose the hit box
		h.x = a.frameBounds[baseFrame][0];
		h.y = a.frameBounds[baseFrame][1];
		h.width = a.frameBounds[baseFrame][2] - a.frameBounds[baseFrame][0];
		h.height = a.frameBounds[baseFrame][3] - a.frameBounds[baseFrame][1];
		
		return h;
	}	
}
