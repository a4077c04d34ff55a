/*
 * Parses a packed little-endian sprite and font resource into parallel arrays of glyph sizes,
 * 4-byte frame entries, 5-byte animation records and palette-indexed pixel streams, then draws
 * glyphs, frames and text through MIDP Graphics. load fills the arrays that the drawing and layout
 * methods read. Glyphs come either from Images prebuilt by buildImageCache or from decodePixels on
 * each draw. Text maps each character through the static charIndex table to a frame of sequence 0,
 * whose entry names the glyph and its offsets. The static fields rangeStart, rangeEnd,
 * forcedColor, textWidth and textHeight carry state between drawLayout, drawLines, drawLine and
 * measureText, and are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFont
{
 
	// size of the line table built by layoutText
	private static final int MAX_L = 60;
	// maps the local flip bits to Sprite transform values
	static final int[] TRANSFORMS = { 0, 2, 1, 3, 5, 7, 4, 6 };
	/**
	 * Destination of transformPixels in drawGlyph; a flipped uncached glyph's w*h must fit in
	 * these 10240 ints.
	 */
	public static int[] pixelBuffer = new int[40*256];

	/**
	 * Outputs of measureText, which drawLine reads right after to align text.
	 */
	static int textWidth, textHeight;
	/**
	 * Maps a character's low byte, 33 to 255, to a frame index in sequence 0.
	 */
	static byte[] charIndex;
	static boolean colorCodesEnabled = true;
	/**
	 * -1 means none; otherwise drawLine switches to this palette for the whole line.
	 */
	static int forcedColor = -1;

	/**
	 * Extra pixels between text rows, added to glyph 0's height.
	 */
	private int spacing = 2;

	int glyphCount;
	/**
	 * Read as unsigned bytes. Glyph 0's height is the text line height.
	 */
	byte[] glyphWidth, glyphHeight;
	/**
	 * animData holds 4-byte records, filled only when flag bit 0x8000 is set; frameCount is the
	 * number of frameInfo entries per sequence.
	 */
	byte[] animData, frameCount;
	/**
	 * Running sum of the extra-byte counts of earlier sequences, filled only under flag 0x8000.
	 */
	byte[] glyphPixelOffset;
	/**
	 * Index of each sequence's first 4-byte entry in frameInfo.
	 */
	short[] frameStart;
	/**
	 * extraData and extraFlags hold 4 bytes per sequence; frameInfo entries are target, x offset,
	 * y offset, flag byte; sequenceLengths holds each animation's record count.
	 */
	byte[] extraData, extraFlags, frameInfo, sequenceLengths;
	/**
	 * Index of each animation's first 5-byte record in frameRecords.
	 */
	short[] sequenceStart;	
	/**
	 * 5-byte records: target sequence, duration, x offset, y offset, flip bits in the low nibble.
	 */
	byte[] frameRecords;

	// palette data
	int flags;
	/**
	 * ARGB colours per palette.
	 */
	int[][] palettes;
	int paletteCount,paletteSize;
	/**
	 * Palette read by decodePixels and by cache lookups in drawGlyph; buildImageCache and drawLine
	 * switch it temporarily and restore it.
	 */
	private int currentPalette = 0;
	/**
	 * Set when any palette entry is not fully opaque; passed to Game.drawPixels for unflipped
	 * uncached glyphs.
	 */
	boolean hasTransparency = false;
	short compressionType;
	/**
	 * Used only by format 0x64F0; derived from paletteSize in load.
	 */
	int 	indexMask,  indexShift;
	byte[] pixelData;

	/**
	 * Start of each glyph's stream in pixelData, read back as unsigned 16-bit, so the streams
	 * together must stay under 65536 bytes.
	 */
	short[] pixelOffsets;
	/**
	 * Indexed [palette][glyph]; null entries make drawGlyph decode instead.
	 */
	Image[][] imageCache;

	/**
	 * A half-open character range [rangeStart, rangeEnd) for measureText and drawLine; -1 means
	 * the whole string.
	 */
	static int rangeStart = -1, rangeEnd = -1;

	/**
	 * Output of decodePixels, overwritten by the next decode, so callers use it before decoding
	 * again.
	 */
	static int[] rowBuffer=new int[4096];




	/**
	 * Reads the sections in a fixed order: flags, glyph sizes, frame entries, optional animData,
	 * sequences, animation records, animation sequences, then palettes and pixels. Any exception
	 * ends parsing silently and leaves the fields filled so far.
	 */
	final void load( byte[] data, int offset )
	{		
		try
		{
			System.gc() ;
			int extraBytes = 0;
			// two header bytes, skipped
			offset++;
			offset++;
				
			// Flag bit 0x8000 adds animData and per-sequence extra counts, 0x2000 adds extraFlags,
			// and 0x01000000 adds palettes and pixel data.
			flags = ((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8) |
						 ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 24);	

			// Each glyph takes two bytes, width then height.
			if( (glyphCount = ((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8)) > 0 )
			{
				glyphWidth = new byte[glyphCount];
				glyphHeight = new byte[glyphCount];

				for( int j = 0; j < glyphCount; j++ )
				{
					glyphWidth[j] = data[offset++];
					glyphHeight[j] = data[offset++];
				}
			}

			int count;
			if( (count = ((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8)) > 0 )
			{
				frameInfo = new byte[count << 2];
				System.arraycopy( data, offset, frameInfo, 0, frameInfo.length );
				offset += frameInfo.length;
			}


			if( (flags & 0x8000) != 0 )
			{
				// Each record is copied as 4 bytes, in order.
				short dataLength = (short) (((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8));
				animData = new byte[dataLength << 2];

				for( int j = 0; j < dataLength; ++j )
				{
					animData[(j << 2) + 0] = data[offset++];
					animData[(j << 2) + 1] = data[offset++];

					animData[(j << 2) + 2] = data[offset++];
					animData[(j << 2) + 3] = data[offset++];
				}
			}


			// Each sequence is a frame count, a skipped byte and a 16-bit start, plus an
			// extra-byte count under flag 0x8000.
			if( (count = ((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8)) > 0 )
			{
				this.frameCount = new byte[count];
				frameStart = new short[count];
				glyphPixelOffset = new byte[count];
				byte extraBytesBefore = 0;

				for( int j = 0; j < count; j++ )
				{
					this.frameCount[j] = data[offset++];

					offset++;	// unused byte
					frameStart[j] = (short) (((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8));

					if((flags & 0x8000)!= 0)
					{
						// The offset stores the sum before adding this sequence's count: counts 3
						// and 5 give offsets 0 and 3.
						glyphPixelOffset[j] = extraBytesBefore;
						extraBytes = data[offset++] & 0xFF;
						extraBytesBefore += extraBytes;
	
					}
				}

				int surfaceCount = count << 2;
				extraData = new byte[surfaceCount];

				for( int j = 0; j < surfaceCount; ++j )
					extraData[j] = data[offset++];

				if((flags & 0x2000) != 0)
				{
					extraFlags = new byte[surfaceCount];

					for( int j = 0; j < surfaceCount; ++j )
						extraFlags[j] = data[offset++];
				}
			}


			if( (count = ((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8)) > 0 )
			{
				frameRecords = new byte[count * 5];

				System.arraycopy( data, offset, frameRecords, 0, frameRecords.length );
				offset += frameRecords.length;
			}
			
			if( (count = (((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8) ) ) > 0 )
			{
				sequenceLengths = new byte[count];
				sequenceStart = new short[count];
				
				for( int j = 0; j < count; ++j )
				{
					sequenceLengths[j] = data[offset++];     // frame count
					offset++;							  // reserved
					sequenceStart[j] = (short) (((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8));    // frame start
				}
			}

			// Without glyphs, palettes and pixels are not read.
			if( glyphCount <= 0 )
			{
				System.gc() ;
				return;
			}	

			if((flags & 0x01000000) != 0 )
			{
				final short paletteType = (short) (((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8));
				paletteCount = data[offset++] & 0xFF;
				paletteSize = data[offset++] & 0xFF;
				if( paletteSize == 0 )
					paletteSize = 256;

                // Always 32 slots. Slots from paletteCount up stay null, and decodePixels returns
                // null for them.
                palettes = new int[32][];
				for( int p = 0; p < paletteCount; ++p )
				{
					palettes[p] = new int[paletteSize];
					// 8888
					if( paletteType == (short) 0x8888 )
					{
						int color ;
						for( int i = 0; i < paletteSize; i++ )
						{						
							// Four bytes, little-endian, stored as ARGB as read.
							color = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 24);
							if(( color&0xff000000)!=0xff000000 )
								hasTransparency=true;
							palettes[p][i]=color;
						}
					}
					// 4444
					else if( paletteType == 0x4444 )
					{
						int color;
						for( int i = 0; i < paletteSize; i++ )
						{
							color = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);

							if(((0xf000 & color))!= 0xf000)
								hasTransparency=true;
						
							// Each 4-bit channel is repeated into 8 bits, so 0xF80C becomes
							// 0xFF8800CC.
							color = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf ;
							palettes[p][i]=color;
						}	
					}
					// 565, magenta is transparent
					else if( paletteType == 0x6505 )
					{
						for( int i = 0; i < paletteSize; i++ )
						{
							int color = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
							// -16777216 is 0xFF000000, full alpha.
							int a = -16777216;						
							if( color == 0xF81F )
							{
								hasTransparency=true;
								a = 0;
							}
							// Channels are shifted to the top of each byte without filling the low
							// bits, so 0xFFFF gives red 0xF8, green 0xFC, blue 0xF8.
							color=a|((color & 0xF800) << 8| (color & 0x07E0) << 5| (color & 0x001F) << 3);						
							palettes[p][i]=color;						
						}
						
					}
				}

				compressionType = (short) (((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8));

				// The mask covers enough bits to index every colour: paletteSize 16 gives tmp 15,
				// four shifts, indexMask 15 and indexShift 4; paletteSize 5 gives mask 7 and shift
				// 3.
				if( compressionType == 0x64F0 )
				{
					int tmp = paletteSize - 1;
					indexMask = 1;
					indexShift = 0;

					while( tmp != 0 )
					{
						tmp >>= 1;
						indexMask <<= 1;
						indexShift++;
					}

					indexMask--;
				}

				if( glyphCount <= 0 )
				{
					System.gc() ;
					return;
				}

				pixelOffsets = new short[glyphCount];
				int pixelStream = 0;

				// offsets of each glyph's data within pixelData
				for( int j = 0, tot = 0, pos = offset; j < glyphCount; j++ )
				{
					tot = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);	// low byte
					pixelOffsets[j] = (short) pixelStream;
					pos += tot;
					pixelStream += tot;
				}

				// copy each glyph's data
				pixelData = new byte[pixelStream];
				for( int j = 0, tot = 0; j < glyphCount; j++ )
				{
					tot = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);	// low byte
					System.arraycopy( data, offset, pixelData, pixelOffsets[j] & 0xFFFF, tot );						
					offset += tot;
				}				
			}
	
			System.gc() ;			
		} catch( Exception ignored ) { }
	}
	/**
	 * Builds Images for glyphs first..last under palette paletteIdx, where last -1 means up to the
	 * final glyph. A sourcePalette of 0 or more copies that palette's Image references instead, so
	 * that row must already be built. The cache row count is fixed at paletteCount by the first
	 * call.
	 */
	final void buildImageCache( final int paletteIdx, int first, int last, final int sourcePalette )
	{
		if( glyphCount == 0 )
			return;

		if( last == -1 )
			last = glyphCount - 1;

		if(imageCache == null)
			imageCache = new Image[paletteCount][];

		if( (flags & 0x01000000) != 0 )
		{
			if(imageCache[paletteIdx] == null)
				imageCache[paletteIdx]=new Image[glyphCount];	

			if( sourcePalette >= 0 )
			{
				for( int i = first; i <= last; i++ )
					imageCache[paletteIdx][i] = imageCache[sourcePalette][i];
			}
			else
			{
				// decodePixels reads currentPalette, so it is pointed at the target palette for
				// the loop and restored after.
				int savedPalette = currentPalette;
				currentPalette = paletteIdx;
				for( int i = first; i <= last; i++ )
				{
					int w = glyphWidth[i] & 0xff;
					int h = glyphHeight[i] & 0xff ;

					if( w > 0 && h > 0 )
					{
						int[] pixels = decodePixels( i, 0 );

						//only request alpha processing when a pixel is actually not opaque
						if( pixels != null )
						{
							boolean hasAlpha = false ;
							int size = w*h ;
							// Stops at the first non-opaque pixel; false lets createRGBImage treat
							// every pixel as opaque.
							for( int j = 0 ; j  < size ; j++ )
							{
								int alpha = pixels[j] & 0xff000000 ;
								if( alpha != 0xff000000 )
								{
									hasAlpha=true ;
									break ;
								}
							}

							imageCache[paletteIdx][i] = Image.createRGBImage( pixels, w, h, hasAlpha);							
						}
					}
				}

				currentPalette = savedPalette;
			}
		}

	}



	/**
	 * Afterwards decodePixels returns null, so drawGlyph draws only glyphs already in imageCache.
	 */
	final void releaseData()
	{
		pixelData = null;
		pixelOffsets = null;
		palettes = null;
	}

	final int getFrameDuration( int sequenceNum, int frameNum )
	{
		// Byte 1 of the 5-byte record for frame frameNum of the animation.
		return frameRecords[((sequenceStart[sequenceNum] + frameNum) * 5) + 1] & 0xFF;
	}

	final int getSequenceLength( int sequenceNum )
	{
		return sequenceLengths[sequenceNum] & 0xFF;
	}

	final int getFrameCount( int sequence )
	{
		return frameCount[sequence]& 0xFF;	
	}

	/**
	 * Draws one animation frame: the record's target sequence at its x and y offsets. The offsets
	 * are added under a horizontal (bit 1) or vertical (bit 2) flip and subtracted otherwise, then
	 * taken from x and y. The record's flip nibble is XORed with the caller's flags, so a flipped
	 * record inside a flipped call draws unflipped.
	 */
	final void drawSequenceFrame(Graphics gl, int sequence, int frame, int x, int y, int flags, int offsetX, int offsetY)
	{
		int index = (sequenceStart[sequence] + frame) * 5;
		int target = frameRecords[index] & 0xff ;
		if( (flags & 1) != 0 )
			offsetX += frameRecords[index + 2];
		else
			offsetX -= frameRecords[index + 2];

		if( (flags & 2) != 0)
			offsetY += frameRecords[index + 3];
		else
			offsetY -= frameRecords[index + 3];

		x-=offsetX;
		y-=offsetY;
		drawSequence(gl, target, x, y, flags ^ (frameRecords[index + 4] & 0xF), offsetX,offsetY);
	}
	
	final void drawSequence( Graphics gl, int sequence, int x, int y, int flags, int offsetX, int offsetY)
	{
		// Every entry of the sequence is drawn at the same anchor; each entry carries its own
		// offset.
		for( int i = 0, max = frameCount[sequence] & 0xFF; i < max; ++i )
			drawFrame(gl, sequence, i, x, y, flags, offsetX, offsetY);		
	}
	
	/**
	 * Entry flag 0x10 marks the target as a nested sequence, drawn recursively at the plain
	 * offset. Otherwise the target is a glyph. A flipped glyph is mirrored about the anchor using
	 * its size: x 100, offset 5, width 10 gives edges 105..115 unflipped and 85..95 flipped.
	 */
	final void drawFrame(Graphics gl, int sequence, int frame, int x, int y, int flags, int offsetX, int offsetY)
	{
		int entry = (frameStart[sequence] + frame) << 2;
		int entryFlags = frameInfo[entry + 3] & 0xff ;
		int target = frameInfo[entry] & 0xff ;	
  	
    	int x2,y2;
		if(( entryFlags & 0x10) != 0)
		{
			if( (flags & 1) != 0 )
				x2 = x - frameInfo[entry + 1];
			else
				x2 = x + frameInfo[entry + 1];

			if( (flags & 2) != 0)
				y2 = y - frameInfo[entry + 2];
			else
				y2 = y + frameInfo[entry + 2];
		}
		else
		{
			if( (flags & 1) != 0 )
				x2 = x - (frameInfo[entry + 1] + (glyphWidth[target] & 0xff));
			else
				x2 = x + frameInfo[entry + 1];

			if( (flags & 2) != 0)
				y2 = y - (frameInfo[entry + 2] + (glyphHeight[target] & 0xff));
			else
				y2 = y + frameInfo[entry + 2];
		}
		if( (entryFlags & 0x10) != 0 )
			drawSequence( gl, target, x2, y2, flags ^ ( entryFlags & 0xF), offsetX, offsetY);
		else
			drawGlyph( gl, target, x2, y2, flags ^ ( entryFlags & 0xF));
	}

	final void drawGlyph( Graphics gl, int glyph, int x, int y, int flags )
	{		
		int w = glyphWidth[glyph] & 0xff ;
		int h = glyphHeight[glyph] & 0xff ;		
		
		if(w<=0 || h<=0)
			return;

		// Glyphs wholly outside the clip rectangle are skipped before any decoding.
		int clipX = gl.getClipX();
		int clipY = gl.getClipY();
		int clipWidth = gl.getClipWidth();
		int clipHeight = gl.getClipHeight();

		//check if the image is in the clip rect
		if ( x + w < clipX
			|| y + h < clipY
			|| x >= clipX + clipWidth
			|| y >= clipY + clipHeight )
			return ;

		Image buf = null;

		if( (this.flags & 0x01000000) == 0 )
			return ;		

		// A cached Image is drawn with the Sprite transform. Otherwise pixels are decoded, and
		// flipped ones are copied through pixelBuffer with alpha processing always on.
		if( imageCache != null && imageCache[currentPalette] != null )
			buf=imageCache[currentPalette][glyph];

		if( buf==null )
		{
			int[] pixels = decodePixels( glyph, flags ) ;
			if ( pixels == null )
				return ;
			if ( flags != 0 )
			{
			    transformPixels( pixels, pixelBuffer, w, h, flags );
				Game.drawPixels( gl, pixelBuffer, 0, w, x, y, w, h, true );
			}

			else
			{
				Game.drawPixels( gl, pixels, 0, w, x, y, w, h, hasTransparency );
			}
			return ;
		}
		gl.drawRegion(buf, 0, 0, w, h, TRANSFORMS[flags & 7], x, y, 0) ;
	}

	/**
	 * Expands a glyph's stream into rowBuffer row by row, width values per row, using the current
	 * palette. It returns null when data was released or the palette slot is empty. The buffer
	 * itself is returned, so its contents last until the next call.
	 */
	final int[] decodePixels(int glyph, int flags)
	{
		if (pixelData == null || pixelOffsets == null)
			return null;
		int width = glyphWidth[glyph] & 0xff ;
		int height = glyphHeight[glyph] & 0xff ;
		byte[] stream = pixelData ;
		int readPos = pixelOffsets[glyph] & 0xffff ;
		int writePos = 0;
		int index = 0;
		int pixelCount = width*height ;
		int[] image = rowBuffer ;
		int[] palette = null;
		if((palette=palettes[currentPalette])==null)
		{
			return null;
		}
		// Each byte holds the palette index in its low indexShift bits and extra repeats in the
		// high bits. With shift 4, byte 0x32 writes colour 2 four times.
		if(compressionType == 0x64F0)
		{
			// low bits hold the palette index, high bits the extra repeat count
			while(writePos < pixelCount)
			{
				index = stream[readPos++] & 0xff;
				int color = palette[(index & indexMask)];
				int repeats = index >> indexShift;
				while (repeats-- >= 0) image[writePos++] = color;
			}
		}
		else if(compressionType == 0x27F1)
		{
			while(writePos < pixelCount)
			{
				index = stream[readPos++] & 0xFF;
				if((index)>127)
				{
					int color = palette[stream[readPos++]& 0xFF];
					index-=128;
					while (index-- > 0) image[writePos++] = color;
				}
				else
				{
					image[writePos++] = palette[index];
				}
			}
		}
		else if(compressionType == 0x56F2)
		{
			while(writePos < pixelCount)
			{
				index = stream[readPos++] & 0xFF;
				if((index)>127)
				{
					index-=128;
					while (index-- > 0) image[writePos++] = palette[stream[readPos++]& 0xFF];
				}
				else
				{
					int color = palette[stream[readPos++]& 0xFF];
					while (index-- > 0) image[writePos++] = color;
				}
			}
		}		
		else if(compressionType == 0x1600)
		{
			// Packed formats write whole bytes, so up to 7 slots past width*height in rowBuffer
			// may be written.
			while(writePos < pixelCount)
			{
				index = stream[readPos] & 0xFF;
				image[writePos++] = palette[index>>4 & 0xF];
				image[writePos++] = palette[index & 0xF];
				readPos++;
			}
		}
		else if(compressionType==0x0400)
		{
			while(writePos < pixelCount)
			{
				index = stream[readPos] & 0xFF;
				image[writePos++] = palette[index>>6 & 0x3];
				image[writePos++] = palette[index>>4 & 0x3];
				image[writePos++] = palette[index>>2 & 0x3];
				image[writePos++] = palette[index & 0x3];
				readPos++;
			}
		}
		else if(compressionType == 0x0200)
		{
			while(writePos < pixelCount)
			{
				index = stream[readPos] & 0xFF;
				image[writePos++] = palette[index>>7 & 0x1];
				image[writePos++] = palette[index>>6 & 0x1];
				image[writePos++] = palette[index>>5 & 0x1];
				image[writePos++] = palette[index>>4 & 0x1];
				image[writePos++] = palette[index>>3 & 0x1];
				image[writePos++] = palette[index>>2 & 0x1];
				image[writePos++] = palette[index>>1 & 0x1];
				image[writePos++] = palette[index & 0x1];
				readPos++;
			}
		}
		else if(compressionType==0x5602)
		{
			while(writePos < pixelCount)
			{
				index = stream[readPos++] & 0xFF;
				image[writePos++] = palette[index];
			}
		}
		return image;		
	}

	/**
	 * Only the low three flag bits count, and case 0 leaves outPixels unwritten. The input and
	 * output must be different arrays, because rows are read after output writes begin.
	 */
	static final void transformPixels(int[] inPixels, int[] outPixels, int width, int height, int flags)
	{
		int i = 0;
		int transform = flags & 0x07;
		switch( transform )
		{
			case 0:
				return;
			case 1://horizontal mirror
				// Each row is copied reversed, so [a,b,c] becomes [c,b,a].
				for( int y = 0; y < height; y++ )
				{
					int j = (y + 1) * width;
					for( int x = 0; x < width; x++ )
						outPixels[i++] = inPixels[--j];
				}
				break;
			case 2://vertical flip
				for( int v = 0; v < height; v++ )
				{
					System.arraycopy( inPixels, ( height- v - 1) * width, outPixels, i, width );
					i+=width;
				}
				break;
			case 3://rotate 180
				// Reading rows from last to first, each backwards, reverses the whole buffer.
				for( int u = height ; u > 0 ; u-- )
				{
					int j = u * width;
					for( int x = 0; x < width; x++ )
						outPixels[i++] = inPixels[--j];
				}
				break;
		}
	}	

	final int getSpacing()
	{
		return spacing;
	}

	final void setSpacing(int spacing)
	{
		this.spacing = spacing;
	}
	
	final void resetSpacing()
	{
		// Half of glyph 0's height, so 13 gives 6.
		spacing = (glyphHeight[0] & 0xff) >> 1;
	}	
	
	/**
	 * Greedy word wrap. rc[0] is the line count, then each line has a pair: end index with colour
	 * in bits 12 and up, then pixel width. A space advances by glyph 0's width plus frameInfo[1].
	 * A character advances by its glyph width minus its entry's x offset plus frameInfo[1].
	 */
	final short[] layoutText(String str, int width)
	{
        short[] rc = new short[MAX_L] ;
		int i = str.length();
		short lineWidth = 0;
		short len = 1; // slot 0 holds the line count
		char color = 0, lastColor = 0;
		short lastSpace = 0;
		int trySplit = 0, s = 0, f ;
		// width of the characters since the last space
		short spaceTotal = 0;

		for(int z = 0; z < str.length(); ++z)
		{
			s = str.charAt(z) & 0xFF;
		}

		for (int j = 0; j < i ; j++)
		{
			f = str.charAt(j) & 0xFF;

			// underscore is drawn with the glyph mapped at 0xA9
			if( f == '_' )
				f = 0xA9;

			if ( f == ' ' )
			{
				lineWidth += (glyphWidth[0] & 0xFF) + frameInfo[1];
				lastSpace = (short) j;
				spaceTotal = 0;
				lastColor = color;
				trySplit = 1;
				// When a space itself overflows, the spaces before it are taken back out of the
				// width. lastSpace moves past the run, and the loop resumes at the next non-space.
				if (lineWidth > width)
				{
					int j2 = lastSpace;

					trySplit = 0;
					while (j2 >= 0)
					{
						if (str.charAt(j2) == ' ')
						{
							--j2;
							lineWidth -= (glyphWidth[0] & 0xFF) + frameInfo[1];
						}
						else break;
					}
					while (lastSpace < i)
					{
						if (str.charAt(lastSpace) == ' ')
							++lastSpace;
						else break;
					}

					j = --lastSpace;

					rc[len++] = (short)(lastSpace + 1 | color << 12);
					rc[len++] = lineWidth;
					lineWidth = 0;
				}

				continue;
			}

			// newline
			if (f == 10)
			{
				// A newline ends the line at its own index with no colour bits and resets the
				// colour.
				rc[len++] = (short)j;
				rc[len++] = lineWidth;
				lineWidth = 0;
				spaceTotal = 0;
				color = 0;
				trySplit = 0;
				continue;
			}
			
			// Code 1 stores the next character as the colour, code 2 uses the next character as
			// the frame index, and other control characters add no width.
			if(f<32)
			{
				// set the current color
				if(f==1)
				{
					j++;
					color = str.charAt(j);
					continue;
				}

				// next char is a raw glyph index
				if(f==2)
				{
					j++;
					f = str.charAt(j);
				}
				else
					continue;
			}
			else
				f=charIndex[f]&0xff;

			// Frame indices past sequence 0's frames, or whose glyph is past glyphCount, fall back
			// to frame 0.
			if(f>=getFrameCount(0))
				f=0;
			int glyph = frameInfo[f<<2]&0xff;
			if(glyph>=glyphCount)
			{
				glyph=f=0;
			}
			int advance = (glyphWidth[glyph] & 0xff) - frameInfo[(f << 2) + 1] + frameInfo[1];

			spaceTotal+=advance;
			lineWidth += advance;
			// Breaks only when a space came since the last break. Width 40 with 10-pixel letters
			// and 6-pixel spaces: "aa b" reaches 36 and the next b reaches 46. The trailing space
			// is removed (40) and the word (20) too, so the line ends at index 3 with width 20,
			// and j returns to the space.
			if (lineWidth > width && trySplit != 0)
			{
				trySplit = 0;
				int j2 = lastSpace;

				while (j2 >= 0)
				{
					if (str.charAt(j2) == ' ')
					{
						--j2;
						lineWidth -= (glyphWidth[0] & 0xFF) + frameInfo[1];
					}
					else
						break;
				}
				rc[len++] = (short)(lastSpace + 1 | lastColor << 12);
				rc[len++] = (short)(lineWidth - spaceTotal);
				lineWidth = 0;
				j = lastSpace;
			}
		}

		// The last line ends at the string length with the colour then in effect.
		if (lineWidth != 0)
		{
			rc[len++]=(short) (str.length() | color << 12);
			rc[len++]= lineWidth;
		}
		// len is 1 plus two per line, so halving gives the line count.
		int lineCount = len / 2;
		rc[0]=(short)lineCount;
		return rc;		
	}
	
	final void drawLayout(Graphics gl, String str, short[] layout, int x, int y, int startline, int total_lines, int flags)
	{
		int i = layout[0];
        // Rows are glyph 0's height plus 2 plus spacing apart.
        int heightinc = (glyphHeight[0] & 0xff)+2;

		if ( total_lines == -1 )
			total_lines = i+1 ;

		heightinc = heightinc + getSpacing();
		
		// BOTTOM raises the block by all rows but one, and VCENTER by half of that.
		if( ( flags & Graphics.BOTTOM ) == Graphics.BOTTOM)
		{
			y -= heightinc * ( i-1 )  ;
		}
		else if ( ( flags & Graphics.VCENTER ) == Graphics.VCENTER )
	    {
	        y -= heightinc * ( i-1 ) >> 1 ;
	    }
		

		int count = 0 ;
		for (int z = startline ; z < i && (count <= (total_lines-1) ); z++ , count++ )
		{
			// Line z runs from the previous entry's end to its own; layout[(z+1)*2] is its width.
			rangeStart = z > 0 ? layout[(z-1)*2+1] & 0xfff : 0 ;
			rangeEnd = layout[z*2+1] & 0xfff ;
			// A line ending at a newline leaves the next range starting on it, so it is skipped.
			if(rangeStart<str.length()&&str.charAt(rangeStart)=='\n')
				rangeStart++;
		
			// Rows use count, not z, so the first drawn line sits at y even when startline is
			// above 0.
			int tmpx = x, tmpy = y + count * ( heightinc  );
			if ( ( flags & ( Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM ) ) != 0 )
			{
				if ( ( flags & Graphics.RIGHT ) == Graphics.RIGHT )
				{
					tmpx -= layout[(z+1)*2] ;
				}
				else if ( ( flags & Graphics.HCENTER ) == Graphics.HCENTER )
				{
			        tmpx -= layout[(z+1)*2] >> 1 ;
				}

				if ( ( flags & Graphics.BOTTOM ) == Graphics.BOTTOM)
				{
			        tmpy -= glyphHeight[0] & 0xff ;
       			}
				else if ( ( flags & Graphics.VCENTER ) == Graphics.VCENTER)
				{
			        tmpy -= (glyphHeight[0] & 0xff) >> 1;

                }
			}
		//save palette state in case new color is introduced
	        int lastpalette = currentPalette;
			// The colour recorded with the previous line's end is forced for this line. It is
			// cleared after the draw so later drawLine calls are unaffected.
			if(colorCodesEnabled && z>0 && (layout[(z-1)*2+1]>>12)!=0)
			{
				forcedColor = layout[(z-1)*2+1]>>12;
			}
			// Passing flags 0 makes drawLine skip measureText; alignment here uses the layout's
			// own widths.
			drawLine(gl, str, tmpx, tmpy, 0);
			forcedColor = -1;
	        currentPalette = lastpalette;
		}	
		
		rangeStart = -1;
		rangeEnd = -1;
	}
	
	/**
	 * Measures the string, or the static range when set. Width is the widest line, and height is
	 * glyph 0's height plus spacing plus that height per newline. One trailing frameInfo[1] is
	 * removed: advances 8 and 9 with tracking 1 give 16.
	 */
	final void measureText( String str )
	{
		textWidth = 0;
        textHeight = glyphHeight[0] & 0xFF ;
		int xpos = 0, index;
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : str.length();
		for (int i = start; i < end; i++)
		{
			int ch = str.charAt(i) & 0xFF;
			// underscore is drawn with the glyph mapped at 0xA9
			if ( ch == '_' )
				ch = 0xA9;

			if ( ch > ' ' )
			{
				index = charIndex[ch] & 0xFF;
			}
			else
			{
				if ( ch == ' ' )
				{
					xpos += (glyphWidth[0] & 0xFF) + frameInfo[1] ;
					continue;
				}
				if ( ch == '\n' )
				{
		            if ( xpos > textWidth )
						textWidth = xpos ;
					xpos = 0 ;
					textHeight += getSpacing() + 
						(glyphHeight[0] & 0xFF);
					continue ;
				}
				// Code 1 skips its colour character; code 2 takes the next character as the frame
				// index.
				switch ( ch )
				{
					case 1:
						i++;
						continue;
					case 2:
						i++;
						index = str.charAt(i);
						break;
					default:
						continue;
				}
			}

			int glyph = frameInfo[index << 2] & 0xFF;
			xpos += (glyphWidth[glyph] & 0xFF) - frameInfo[(index<<2)+1] + frameInfo[1];
		}
	   
	    if ( xpos > textWidth )
			textWidth = xpos ;

		if(textWidth>0)
			textWidth -= frameInfo[1];
	}
	
	final void drawLine( Graphics gl, String text, int x, int y, int flags )
	{		
        // Subtracting frame 0's y offset cancels the one drawFrame adds, so characters with frame
        // 0's offset sit at y.
        int ypos = y - frameInfo[2];
		int index, xpos;

		if ( ( flags & ( Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM ) ) != 0 )
		{
			measureText(text);
			
			if ( ( flags & Graphics.RIGHT ) == Graphics.RIGHT )
			{
				x -= textWidth ;
			}
			else
			if ( ( flags & Graphics.HCENTER ) == Graphics.HCENTER )
			{
				x -= (textWidth >> 1) ;
			}
		    
			if ( ( flags & Graphics.BOTTOM ) == Graphics.BOTTOM)
			{
				ypos -= textHeight;
			}
			else if ( ( flags & Graphics.VCENTER ) == Graphics.VCENTER)
			{
				ypos -= textHeight >> 1 ;
			}
		}
		xpos = x;
        // Saved before forcedColor applies, so a code-1 space restores the palette from before
        // this line.
        int lastpalette = currentPalette;
        if(forcedColor!=-1)
       	    currentPalette=forcedColor;		
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : text.length();
		for ( int i = start; i < end; i++)
		{
			int ch = text.charAt( i ) & 0xFF;

			// underscore is drawn with the glyph mapped at 0xA9
			if ( ch == '_' )
				ch = 0xA9;
			if ( ch > ' ' )
			{
				try
				{
					// A failed charIndex lookup draws frame 0.
					index = charIndex[ch] & 0xFF;
				}
				catch(Exception e)
				{
					index=0;
				}
			}
			else
			{
				if ( ch == ' ' )
				{
					xpos += (glyphWidth[0] & 0xFF) + frameInfo[1] ;
					continue;
				}
				if ( ch == '\n' )
				{
					xpos = x;
					ypos += getSpacing() + 
						(glyphHeight[0] & 0xFF);
					continue;
				}
				switch ( ch )
				{
					case 1:
						// palette change, a space restores the previous palette
						i++;
						if(colorCodesEnabled)
						{
							if(text.charAt(i)<paletteCount)
								currentPalette=text.charAt(i);
							if(text.charAt(i)==' ')
								currentPalette=lastpalette;
						}
						continue;
					case 2:
						i++;
						index=text.charAt(i);
						break;
					default:
						continue;
				}
			}

			int glyph = frameInfo[index<<2]&0xff;
			// Each character is frame index of sequence 0, drawn unflipped.
			drawFrame(gl, 0, index, xpos, ypos, 0, 0, 0);
			xpos += (glyphWidth[glyph] & 0xFF) - frameInfo[(index<<2)+1] + frameInfo[1];
		}
			currentPalette=lastpalette;
    }

	
	/**
	 * Stores pos-1, then each delimiter index in [pos, maxLen), then maxLen, and returns the
	 * segment count. "ab\ncd" from 0 to 5 gives [-1, 2, 5] and 2; segment k spans buffer[k]+1 to
	 * buffer[k+1]. buffer needs the count plus one entries.
	 */
	static final int splitIndices( String input, int pos, int maxLen, char delim, int[] buffer )
	{
        int ret = 0;
        buffer[ret] = pos - 1;
        
        for (int i = pos; i < maxLen; ++i )
        {
            // find the delimiter
            if ( input.charAt( i ) == delim)
            {
                buffer[++ret] = i;
            }
        }
        
        buffer[++ret] = maxLen;
        return ret;
    }
	
	final void drawString( Graphics gl, String text, int x, int y, int flags )
	{
		drawLines( gl, text, x, y, flags, 0, text.length() );

    }
	
    final void drawLines( Graphics gl, String text, int xpos, int ypos, int flags, int count, int last )
    {
		// Room for 99 segments.
		int[] buf = new int[100] ;

    	// count is reused: it enters as the start index and leaves as the number of lines.
    	count = SpriteFont.splitIndices( text, count, last, '\n', buf) ;

        // add spacing between lines
         int heightinc = ( getSpacing() + 
                                   ( glyphHeight[0] & 0xFF ) );

		if( ( flags & Graphics.BOTTOM ) == Graphics.BOTTOM)
		{
			ypos -= heightinc * ( count-1 )  ;
		}
		else if ( ( flags & Graphics.VCENTER ) == Graphics.VCENTER )
	    {
	        ypos -= heightinc * ( count-1 ) >> 1 ;
	    }

        for ( int i = 0; i < count; ++i )
        {
			rangeStart = buf[i]+1 ;
			rangeEnd = buf[i+1] ;

            // drawLine gets the flags, so each line is measured over its own range and aligned on
            // its own.
            drawLine( gl, text, xpos, ypos + i * ( heightinc  ), flags );
        }
		// Reset so later calls without a range use the whole string.
		rangeStart = -1 ;
		rangeEnd = -1 ;
    }
 
	final void setPalette( int p )
	{
		// Values at or above paletteCount are ignored.
		if(p<paletteCount)
			currentPalette = p;
	}
}
