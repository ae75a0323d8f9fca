/*
 * Keeps a growable pool of Sprite objects, each holding one image or an array of frames, built
 * from the Renderer resource stream or from image files. Each slot is tagged with the current
 * stamp when handed out, so trimPool can free everything loaded above a given level. Decoding
 * reads a header, then a palette (the image's own or a shared bank set by beginFrames), then pixel
 * rows, applies optional flips and makes an Image through Renderer. Between beginProgress and
 * endProgress, each loaded image or cell advances a counter and repaints the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	private static int bankPalette = -1;
	public Image image;
	public Image[] frames;
	/**
	 * Copied from currentStamp when obtainSlot hands the slot out; trimPool compares it against a
	 * level.
	 */
	private int stamp;
	/**
	 * Slots with this false may be reused by obtainSlot; isEmpty reports the inverse.
	 */
	private boolean inUse;
	public static boolean recording = false;
	public static boolean progressPending = false;
	private static int progressTotal;
	private static int progressCount;
	private static int currentStamp = 0;
	/**
	 * Null until the first allocation; getMemoryUsage reads it without a null check, so it needs
	 * at least one allocation first.
	 */
	private static Sprite[] pool;

	public final int frameWidth(int i)
	{
		return this.frames[i].getWidth();
	}

	public final int frameHeight(int i)
	{
		return this.frames[i].getHeight();
	}

	public final int getWidth()
	{
		return this.image.getWidth();
	}

	public final int getHeight()
	{
		return this.image.getHeight();
	}

	public int getFrameCount()
	{
		return this.frames.length;
	}

	/**
	 * Counts 3 bytes per pixel over the main image and every non-null frame: a 10 by 10 image with
	 * two 8 by 8 frames gives (100 + 64 + 64) * 3 = 684.
	 */
	public final int getMemoryEstimate()
	{
		int bytes = 0;
		if(this.image != null)
		{
			bytes = this.image.getWidth() * this.image.getHeight();
		}
		if(this.frames != null)
		{
			for(int i = 0; i < this.frames.length; ++i)
			{
				Image frame = this.frames[i];
				if(frame != null)
				{
					bytes += frame.getWidth() * frame.getHeight();
				}
			}
		}
		return bytes * 3;
	}

	public final boolean isEmpty()
	{
		return !this.inUse;
	}

	/**
	 * Clears each frame entry before dropping the array, so any other holder of the same array
	 * also loses the images.
	 */
	public final void dispose()
	{
		this.inUse = false;
		this.image = null;
		if(this.frames == null)
		{
			return;
		}
		int i = 0;
		while(i < this.frames.length)
		{
			this.frames[i] = null;
			i++;
		}
		this.frames = null;
	}

	private Sprite()
	{
	}

	public Graphics getGraphics()
	{
		return image.getGraphics();
	}

	public final void draw(Graphics g, int x, int y)
	{
		// Anchor 20 is TOP | LEFT in Graphics, so x and y give the image's top-left corner.
		g.drawImage(image, x, y, 20);
	}

	public final void drawFrame(Graphics g, int frameNum, int x, int y)
	{
		g.drawImage(frames[frameNum], x, y, 20);
	}

	public final void draw(Graphics g)
	{
		// Centres on 120,160, the middle of the 240 by 320 area used throughout.
		drawCenteredAt(g, 120, 160);
	}

	public final void drawCenteredAt(Graphics g, int x, int y)
	{
		g.drawImage(image, x - (image.getWidth() >> 1),
                        y - (image.getHeight() >> 1), 20);
	}

	public final void drawCenteredFrame(Graphics g, int frameNum, int x, int y)
	{
		Image frame = frames[frameNum];
		g.drawImage(frame, x - (frame.getWidth() >> 1), y -
                        (frame.getHeight() >> 1), 20);
	}

	/**
	 * Anchors the frame by its bottom centre: x is shifted by half the width and y is the bottom
	 * edge.
	 */
	public final void drawFrameAt(Graphics g, int frameNum, int x,
                                                  int y)
	{
		Image frame = frames[frameNum];
		g.drawImage(frame, x - (frame.getWidth() >> 1), y -
                        frame.getHeight(), 20);
	}

	/**
	 * The clip is set to the destination rectangle, and the whole image is shifted so srcX,srcY
	 * lands on destX,destY. Afterwards the clip is reset to the full 240 by 320 area, not to
	 * whatever clip the caller had.
	 */
	public final void drawClippedRegion(Graphics g, int destX, int destY,
                                            int srcX, int srcY, int width,
                                            int height)
	{
		g.setClip(destX, destY, width, height);
		g.drawImage(image, destX - srcX, destY - srcY, 20);
		g.setClip(0, 0, 240, 320);
	}

	public final void drawCell(Graphics g, int index, int cols, int rows,
                                      int destX, int destY)
	{
		// Cells are numbered row by row: with 4 cols, index 6 is column 2 of row 1, so srcX =
		// 2*cellW and srcY = cellH.
		int cellW = image.getWidth() / cols;
		int cellH = image.getHeight() / rows;
		int srcX = index % cols * cellW;
		int srcY = index / cols * cellH;
		// clipRect only narrows the current clip, so the cell stays inside any clip the caller
		// set, and that clip is put back afterwards.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(destX, destY, cellW, cellH);
		g.drawRegion(image, srcX, srcY, cellW, cellH, 0, destX, destY, 20);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * bankPalette holds the stream position of the selected bank; 0 or less, as after endFrames, means
	 * each image uses its own palette.
	 */
	public static final void beginFrames(int idx)
	{
		// Must run before the frames that share the bank are decoded, and endFrames afterwards
		// returns to per-image palettes.
		Renderer.seekToEntry(idx);
		bankPalette = Renderer.mPos;
	}

	public static final void endFrames()
	{
		bankPalette = -1;
	}

	public static final Sprite allocate(int count)
	{
		// Every entry of the frames array starts null; setFrame and setSheetFrames fill it by
		// index.
		Sprite sprite = obtainSlot();
		sprite.frames = new Image[count];
		return sprite;
	}

	public static final Sprite createFromStream()
	{
		Sprite sprite = obtainSlot();
		// Takes whatever image Renderer is currently building, then counts one progress tick.
		sprite.image = Renderer.toImage();
		tickProgress();
		return sprite;
	}

	public static final Sprite createBlank(int w, int h)
	{
		Sprite sprite = obtainSlot();
		sprite.image = Image.createImage(w, h);
		tickProgress();
		return sprite;
	}

	public static final Sprite load(String name)
	{
		Sprite sprite = obtainSlot();
		try
		{
			sprite.image = Image.createImage(name);
		}
		catch(Exception e)
		{
			// A failed load frees the slot again and returns null, without counting a progress
			// tick.
			sprite.dispose();
			return null;
		}
		tickProgress();
		return sprite;
	}

	public static final Sprite load(int idx, int cols, int rows,
                                               int transform)
	{
		Renderer.seekToEntry(idx);
		return loadSheet(cols, rows, transform);
	}

	public static final Sprite load(int idx, int transform)
	{
		Sprite sprite = obtainSlot();
		Renderer.seekToEntry(idx);
		// The image can be null when decodeImage turns the entry down.
		sprite.image = decodeImage(transform);
		return sprite;
	}

	private static final Sprite loadSheet(int cols, int rows, int transform)
	{
		Sprite sprite = obtainSlot();
		sprite.frames = new Image[cols * rows];
		decodeSheetInto(sprite, 0, cols, rows, transform);
		return sprite;
	}

	public static final void setFrame(Sprite sprite, int frameIdx, int entry,
                                          int transform)
	{
		Renderer.seekToEntry(entry);
		// frameIdx must lie inside the frames array made by allocate or loadSheet.
		sprite.frames[frameIdx] = decodeImage(transform);
	}

	public static final void setSheetFrames(Sprite sprite, int startIdx,
                                                int entry, int cols, int rows,
                                                int transform)
	{
		Renderer.seekToEntry(entry);
		decodeSheetInto(sprite, startIdx, cols, rows, transform);
	}

	private static final void decodeSheetInto(Sprite sprite, int startIdx,
                                                  int cols, int rows,
                                                  int transform)
	{
		// The header is four unsigned 16-bit values: width, height, colour count and flags.
		int sheetW = Renderer.readUnsignedShort();
		int sheetH = Renderer.readUnsignedShort();
		int numColors = Renderer.readUnsignedShort();
		int flags = Renderer.readUnsignedShort();
		// With flag bit 0 set, nothing past the header is read and the target frames stay null.
		boolean skip = (flags & 1) == 1;
		if(skip)
		{
			return;
		}
		// When flag bit 1 is clear, the image is built with transparency.
		boolean transparent = (flags & 2) == 0;
		int cellW = sheetW / cols;
		int cellH = sheetH / rows;
		Renderer.startImage(cellW, cellH, numColors, transparent);
		// After beginFrames the palette comes from the bank position, and the sheet's own
		// numColors*3 palette bytes are skipped.
		if(bankPalette > 0)
		{
			Renderer.setPalette(Renderer.mData, bankPalette);
			Renderer.skipBytes(numColors * 3);
		}
		else
		{
			Renderer.writePalette();
		}
		int pixelOff = 0;
		byte[] pixels;
		// With the resource in memory, pixels are read in place at mPos; otherwise the whole
		// sheet is copied into a temporary buffer.
		if(Renderer.mData != null)
		{
			pixels = Renderer.mData;
			pixelOff = Renderer.mPos;
		}
		else
		{
			pixels = new byte[sheetW * sheetH];
			Renderer.readFully(pixels);
		}
		int frameIdx = startIdx;
		for(int r = 0; r < rows; ++r)
		{
			for(int c = 0; c < cols; ++c)
			{
				int y = 0;
				// src is the cell's top-left pixel: with sheetW 64 and 16 by 16 cells, row 1,
				// column 2 starts at 1*16*64 + 2*16 = 1056; each following line is one sheet width
				// further.
				int src = pixelOff + r * cellH * sheetW + c * cellW;
				for(int rowCtr = cellH; rowCtr-- > 0;
                                    src += sheetW, ++y)
				{
					Renderer.setRow(pixels, src, y);
				}
				// Bit 8192 flips each cell horizontally and bit 16384 flips it vertically, once
				// all its rows are set.
				if((transform & 8192) != 0)
				{
					Renderer.flipRowsHorizontally();
				}
				if((transform & 16384) != 0)
				{
					Renderer.flipRowsVertically();
				}
				sprite.frames[frameIdx] = Renderer.toImage();
				tickProgress();
				++frameIdx;
			}
		}
		if(pixels != Renderer.mData)
		{
			pixels = null;
			System.gc();
		}
	}

	private static final Image decodeImage(int transform)
	{
		int w = Renderer.readUnsignedShort();
		int h = Renderer.readUnsignedShort();
		int numColors = Renderer.readUnsignedShort();
		int flags = Renderer.readUnsignedShort();
		// With flag bit 0 set, the pixels come as one block whose length is the next int and the
		// image is returned at once, with no transform and no progress tick. Any non-zero
		// transform makes such an entry return null instead.
		boolean readyIdat = (flags & 1) == 1;
		if(readyIdat && transform != 0)
		{
			return null;
		}
		boolean transparent = (flags & 2) == 0;
		Renderer.startImage(w, h, numColors, transparent);
		if(bankPalette > 0)
		{
			Renderer.setPalette(Renderer.mData, bankPalette);
			Renderer.skipBytes(numColors * 3);
		}
		else
		{
			Renderer.writePalette();
		}
		if(readyIdat)
		{
			Renderer.loadImageData(Renderer.readInt());
			return Renderer.toImage();
		}
		else
		{
			for(int y = 0; y < h; ++y)
			{
				Renderer.loadRow(y);
			}
		}
		// Transposes only when the low nine bits of transform equal 90; this happens before either
		// flip.
		if((transform & 511) == 90)
		{
			Renderer.transpose();
		}
		if((transform & 8192) != 0)
		{
			Renderer.flipRowsHorizontally();
		}
		if((transform & 16384) != 0)
		{
			Renderer.flipRowsVertically();
		}
		tickProgress();
		return Renderer.toImage();
	}

	public static final void beginProgress(int total)
	{
		// Resets the counter so getProgressPercent starts at 0; total must be non-zero for that
		// division.
		recording = true;
		progressTotal = total;
		progressCount = 0;
		progressPending = false;
	}

	public static final void endProgress()
	{
		recording = false;
		progressPending = false;
		// Leaves the count at the total, so the percentage reads 100 afterwards.
		progressCount = progressTotal;
	}

	public static final void tickProgress()
	{
		if(!recording)
		{
			return;
		}
		// The count is clamped so extra ticks never pass the total. Each tick also updates and
		// repaints the screen and flushes the canvas, so loading shows progress between images.
		progressCount = Math.min(progressTotal, progressCount + 1);
		GameScreen.updateRace();
		GameScreen.updateScreen();
		MainMidlet.m_canvas.flushGraphics();
	}

	public static final int getProgressPercent()
	{
		// Integer percentage: 3 of 12 gives 25.
		return progressCount * 100 / progressTotal;
	}

	public static final void setStamp(int i)
	{
		currentStamp = i;
	}

	public static final void clearStamp()
	{
		currentStamp = 0;
	}

	public static final int getMemoryUsage()
	{
		int total = 0;
		int i = 0;
		while(i < pool.length)
		{
			total += pool[i].getMemoryEstimate();
			i++;
		}
		return total;
	}

	/**
	 * Frees every in-use sprite whose stamp is above level: after setStamp(2) for a level's
	 * assets, trimPool(1) releases them and keeps stamps 0 and 1. A garbage collection and
	 * releaseCaches follow.
	 */
	public static final void trimPool(int level)
	{
		if(pool == null)
		{
			return;
		}
		for(int i = 0; i < pool.length; i++)
		{
			if(pool[i].inUse && pool[i].stamp > level)
			{
				pool[i].dispose();
			}
		}
		System.gc();
		GameScreen.releaseCaches();
	}

	/**
	 * All 64 slots are built on the first call, which hands out slot 0. When every slot is in use
	 * the pool grows by 64 slots.
	 */
	private static final Sprite obtainSlot()
	{
		int i;
		if(pool == null)
		{
			pool = new Sprite[64];
			i = 0;
			while(i < pool.length)
			{
				pool[i] = new Sprite();
				i++;
			}
			pool[0].stamp = currentStamp;
			pool[0].inUse = true;
			return pool[0];
		}
		if(getMemoryUsage() >= 1048576)
		{
		}
		// Reuses the first free slot, clearing its old image and frames and tagging it with the
		// current stamp.
		for(i = 0; i < pool.length; i++)
		{
			Sprite s = pool[i];
			if(!s.inUse)
			{
				s.image = null;
				s.frames = null;
				s.stamp = currentStamp;
				s.inUse = true;
				return s;
			}
		}
		// With no free slot the pool grows by 64, and the retry returns the first new slot, at the
		// old length.
		Sprite[] bigger = new Sprite[pool.length + 64];
		System.arraycopy(pool, 0, bigger, 0, pool.length);
		for(i = pool.length; i < bigger.length; i++)
		{
			bigger[i] = new Sprite();
		}
		pool = bigger;
		return obtainSlot();
	}
}
