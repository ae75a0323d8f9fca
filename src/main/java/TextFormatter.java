/*
 * Draws text with a bitmap font whose glyphs sit side by side in one sprite, using a per-character
 * advance and an x offset derived from the advances. drawString and drawText render one buffer at
 * once, handling anchors and '|' line breaks. The layout path wraps text into a box instead:
 * setLayout resets the box, layoutText and layoutAll append glyph indices and fill the line
 * tables, and drawLayout renders them clipped and scrolled.
 */
import javax.microedition.lcdui.Graphics;

public class TextFormatter
{
	private StringBuffer buffer = new StringBuffer(256);
	/**
	 * Shared by every instance and limited to 256 chars; drawText and layoutText fill it, and
	 * measureWidth reads what drawText last put there.
	 */
	private static char[] charBuffer = new char[256];
	private static int charCount;
	private int letterSpacing;
	private Sprite fontImage;
	private byte[] advances;
	private int[] offsets;
	public int lineHeight;
	public int spaceWidth;
	public String charset;
	public int boxX;
	public int boxY;
	public int scrollMax;
	private int boxWidth;
	private int boxHeight;
	private int align;
	private int lineCount;
	private int lineWidth;
	private int glyphCount;
	private byte[] glyphs;
	private short[] lineStarts;
	private short[] lineWidths;

	public String toString()
	{
		return this.buffer.toString();
	}

	public StringBuffer begin(String text)
	{
		this.buffer.setLength(0);
		this.buffer.append(text);
		return this.buffer;
	}

	public StringBuffer appendPadded(int value, int width)
	{
		// Counts digits up to five, then pads: value 7 with width 3 appends 007. Values of 10000
		// or more count as 5 digits, and negatives count as 1.
		int len = 1;
		if(value >= 10)
		{
			len = 2;
			if(value >= 100)
			{
				len = 3;
				if(value >= 1000)
				{
					len = 4;
					if(value >= 10000)
					{
						len = 5;
					}
				}
			}
		}
		for(int pad = width - len; pad-- > 0;)
		{
			this.buffer.append('0');
		}
		this.buffer.append(value);
		return this.buffer;
	}

	public StringBuffer append(String text)
	{
		this.buffer.append(text);
		return this.buffer;
	}

	public TextFormatter(byte[] advances, String chars, int xSpacing)
	{
		this.init(advances, chars, xSpacing);
	}

	public void setSheet(Sprite img)
	{
		this.fontImage = img;
		this.lineHeight = this.fontImage.getHeight();
	}

	public void init(byte[] advances, String chars, int xSpacing)
	{
		this.charset = chars;
		this.letterSpacing = xSpacing;
		this.advances = advances;
		this.offsets = new int[this.advances.length];
		int accum = 0;
		// offsets are running sums of advances, giving each glyph's x in the sheet: advances 3, 5,
		// 4 give offsets 0, 3, 8 and spaceWidth 12 / 3 = 4.
		for(int i = 0; i < this.advances.length; ++i)
		{
			this.offsets[i] = accum;
			accum += this.advances[i];
		}
		this.spaceWidth = accum / this.advances.length;
	}

	public int getCharAdvance(char ch)
	{
		int idx = this.charset.indexOf(ch);

		if(idx < 0)
		{
			return this.spaceWidth;
		}
		return this.advances[idx];
	}

	public int measureWidth()
	{
		int size = this.letterSpacing * charCount;
		for(int i = 0; i < charCount; ++i)
		{
			int idx = this.charset.indexOf(charBuffer[i]);
			// A space gets its letterSpacing subtracted back, so it adds just spaceWidth, as in
			// drawText; a char missing from the charset adds spaceWidth plus letterSpacing.
			size += charBuffer[i] == ' ' ? this.spaceWidth - this.letterSpacing : idx < 0 ? this.spaceWidth : this.advances[idx];
		}
		return size;
	}

	public void drawString(Graphics g, String str, int x, int y, int anchor)
	{
		begin(str);
		drawText(g, x, y, anchor);
	}

	public void drawText(Graphics g, int x, int y, int anchor)
	{
		// Saved before the anchor shift, so lines after a '|' restart at the given x rather than
		// the aligned one.
		int initX = x;
		charCount = this.buffer.length();
		this.buffer.getChars(0, charCount, charBuffer, 0);
		// The bits follow the Graphics anchor constants: RIGHT 8 and HCENTER 1 shift x by the
		// measured width, BOTTOM 32 and VCENTER 2 shift y by the line height, and without them the
		// point is the top-left.
		if((anchor & 0x8) != 0)
		{
			x -= measureWidth();
		}
		else if((anchor & 0x1) != 0)
		{
			x -= measureWidth() / 2;
		}
		if((anchor & 0x20) != 0)
		{
			y -= this.lineHeight;
		}
		else if((anchor & 0x2) != 0)
		{
			y -= this.lineHeight / 2;
		}
		for(int i = 0; i < charCount; ++i)
		{
			char t = charBuffer[i];
			if(t == 32)
			{
				x += this.spaceWidth;
			}
			else if(t == 124)
			{
				x = initX;
				y += this.lineHeight;
			}
			else
			{
				// A character missing from the charset draws nothing but still advances spaceWidth
				// plus letterSpacing.
				int idx = this.charset.indexOf(t);
				int w = idx < 0 ? this.spaceWidth : this.advances[idx];
				if(idx >= 0)
				{
					this.fontImage.drawClippedRegion(g, x, y, this.offsets[idx], 0, w,
                                                                 this.lineHeight);
				}
				x += w + this.letterSpacing;
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	public final void setLayout(int x, int y, int width, int height, int align)
	{
		this.boxX = x;
		this.boxY = y;
		this.boxWidth = width;
		this.boxHeight = height;
		this.lineCount = 0;
		this.lineWidth = 0;
		this.align = align;
		// The buffers are made once and reused by later layouts; lineStarts and lineWidths hold 64
		// entries, so at most 63 line breaks fit.
		if(this.glyphs == null)
		{
			this.glyphs = new byte[256];
			this.lineStarts = new short[64];
			this.lineWidths = new short[64];
		}
		this.glyphCount = 0;
		this.scrollMax = 0;
	}

	public final void layoutAll(String[] arr)
	{
		for(int index = 0; index < arr.length; ++index)
		{
			layoutText(arr[index], true);
		}
	}

	public final void layoutText(String str, boolean paragraphBreak)
	{
		charCount = str.length();
		str.getChars(0, charCount, charBuffer, 0);
		int lastSpace = -1;
		int breakGlyph = -1;
		int breakWidth = 0;
		int x = 0;
		// x is 0 here, so each call resets lineStarts[0].
		this.lineStarts[x] = 0;
		while(x < charCount)
		{
			char ch = charBuffer[x];
			int w;
			if(ch == ' ')
			{
				lastSpace = x;
				// Counts the space glyph about to be appended, so wrapping back here keeps the
				// space on the current line while the width stays the width before it.
				breakGlyph = this.glyphCount + 1;
				breakWidth = this.lineWidth;
				w = this.spaceWidth;
			}
			else
			{
				// The lookup uses upper case, so lower-case text draws with the capital glyphs.
				int idx = this.charset.indexOf(Character.toUpperCase(ch));
				w = idx < 0 ? this.spaceWidth : this.advances[idx] + this.letterSpacing;
			}
			if(this.lineWidth + w > this.boxWidth)
			{
				// A space that overflows is dropped and only breaks the line; a glyph wider than
				// the whole box, met at line width 0, is skipped.
				if(ch == ' ' || lastSpace < 0)
				{
					// a glyph with no space before it on the line is laid again on the next one
					if(ch != ' ' && this.lineWidth > 0)
					{
						--x;
					}
				}
				else
				{
					// wrap back to the last space on this line
					x = lastSpace;
					this.glyphCount = breakGlyph;
					this.lineWidth = breakWidth;
				}
				lastSpace = -1;
				breakLine();
			}
			else
			{
				this.lineWidth += w;
				appendChar(ch);
			}
			++x;
		}
		if(paragraphBreak)
		{
			breakLine();
		}
		// scrollMax is how far the text overruns the box: 10 lines of height 12 in a 100-pixel box
		// give 20, and text that fits gives 0.
		this.scrollMax = Math.max(0, this.lineCount * this.lineHeight -
                                          this.boxHeight);
	}

	private int lineX(int lineNum)
	{
		if(this.align == 0)
		{
			return this.boxX;
		}
		int w = this.lineWidths[lineNum];
		// Align 8 sets the line flush right and any other non-zero value centres it: boxX 10,
		// width 100 and a line of 60 give 50 or 30.
		return this.align == 8 ? this.boxX + this.boxWidth - w
                                       : this.boxX + (this.boxWidth - w >> 1);
	}

	private final void appendChar(char ch)
	{
		if(this.glyphCount >= this.glyphs.length)
		{
			byte[] bigger = new byte[this.glyphs.length + 256];
			System.arraycopy(this.glyphs, 0, bigger, 0, this.glyphCount);
			this.glyphs = bigger;
		}
		// 254 marks a line break, 255 a character missing from the charset
		int idx = ch == '|' ? 254 : this.charset.indexOf(Character.toUpperCase(ch));
		this.glyphs[this.glyphCount++] = (byte) (idx < 0 ? 255 : idx);
	}

	public final void breakLine()
	{
		appendChar('|');
		// Records the finished line's width and the glyph index where the next line starts; lineX
		// and drawLayout read these.
		this.lineWidths[this.lineCount] = (short) this.lineWidth;
		++this.lineCount;
		this.lineStarts[this.lineCount] = (short) this.glyphCount;
		this.lineWidth = 0;
	}

	public final void drawLayout(Graphics g, int scrollY)
	{
		int line = scrollY / this.lineHeight;
		int charIdx = this.lineStarts[line];
		int curY = this.boxY - scrollY % this.lineHeight;
		int endY = this.boxY + this.boxHeight;
		int curX = lineX(line);
		while(charIdx < this.glyphCount && curY < endY)
		{
			int ch = this.glyphs[charIdx] & 0xFF;
			if(ch < 254)
			{
				int w = this.advances[ch];
				// Each glyph is clipped to the box and then to its own cell, and the whole sheet
				// is drawn shifted left by that glyph's offset so only the glyph shows.
				g.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
				g.clipRect(curX, curY, w, this.lineHeight);
				g.drawImage(this.fontImage.image, curX - this.offsets[ch],
                                            curY, 20);
				curX += w + this.letterSpacing;
			}
			else if(ch == 255)
			{
				curX += this.spaceWidth;
			}
			else
			{
				curY += this.lineHeight;
				++line;
				curX = lineX(line);
			}
			++charIdx;
		}
		g.setClip(0, 0, 240, 320);
	}
}
