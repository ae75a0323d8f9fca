/*
 * Runs the game loop, turns key events into a bit mask, reads game resources, and builds indexed
 * PNG images in memory. The loop calls GameScreen for each frame and pads each frame to 71 ms. The
 * reader shares static state: when mData is set, every read comes from that array at mPos;
 * otherwise reads come from mStream, so openStream or openResource picks the source before any
 * read. The image builder fills pngBuffer in a set order: startImage writes the headers, then the
 * palette and the pixel rows or ready IDAT data follow, and toImage finishes the checksums and
 * decodes the bytes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Renderer extends GameCanvas implements Runnable {

    public static int framecount;

    public static Thread gameThread;

    /**
     * While true the loop only yields, so no stage handling, input or drawing runs until it is
     * cleared.
     */
    public static volatile boolean paused;
    /**
     * Setting it false ends the loop at its next check, after which run destroys the app.
     */
    public static volatile boolean running;

    public static long frameStartTime;
    /**
     * After each paced frame this is 71, whatever the measured time was.
     */
    public static int frameDelta;
    public static int elapsed;
    /**
     * Flips once per paced frame, so it alternates about every 71 ms or longer.
     */
    public static boolean blinkOn;
    public static int frameNum;

    public static Runtime runtime = Runtime.getRuntime();


    public Renderer() {
        // Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased.
        super( false );
        setFullScreenMode( true );
    }

    public void run() {
        checkpoint();

        running = true;
        GameScreen.initGame();
        checkpoint();

        // The canvas Graphics is shared through GameScreen.screen, and the first frame starts from
        // a 240x320 black fill.
        GameScreen.screen = getGraphics();
        GameScreen.screen.setColor( 0x000000 );
        GameScreen.screen.fillRect( 0, 0, 240, 320 );

        while (running) {
            if (paused) {
                Thread.yield();
                continue;
            }
            GameScreen.handleStage();
            // A skipped frame does no input, drawing or pacing, and goes straight on to the next
            // handleStage.
            if (Sprite.progressPending) {
                continue;
            }
            // Timing starts after handleStage, so only the race update, drawing and flush count
            // toward the frame budget.
            frameStartTime = System.currentTimeMillis();

            GameScreen.updateRace();
            GameScreen.updateScreen();

            MainMidlet.m_canvas.flushGraphics();

            elapsed = (int) (System.currentTimeMillis() - frameStartTime);
            // Work under 71 ms is padded with sleep, so 30 ms of work sleeps 41 ms. Slower frames
            // only yield, so the game slows down rather than skipping updates.
            if (elapsed < 71) {
                frameDelta = elapsed;
                try {
                    Thread.sleep( 71 - frameDelta );
                } catch (Exception ignored) {
                }
                frameDelta = 71;
            } else {
                frameDelta = 71;
                Thread.yield();
            }

            blinkOn = !blinkOn;
            frameNum++;
        }

        try {
            // notifyDestroyed is called before destroyApp, and an exception from either is
            // ignored.
            MainMidlet.m_app.notifyDestroyed();
            MainMidlet.m_app.destroyApp( true );
        } catch (Exception ignored) {
        }
    }


    /**
     * Builds the held-key mask for one key code: 1, 2, 4, 8 and 16 for left, right, up, down and
     * fire; 0x200 shifted left by n for digit n, so '5' gives 0x4000; 0x80000 for '*' and 0x100000
     * for '#'. A digit that the device also maps to a game action yields both bits, such as 4 |
     * 0x800 if '2' means UP.
     */
    public int keyFlags(int lcduiKey) {
        int mask = 0;

        switch (lcduiKey) {
            // Soft keys map to fixed bits without consulting game actions; key code 0, which has
            // none, yields no bits.
            case 0:
                return 0;
            case -7:
                return 0x400000;

            case -6:
                return 0x200000;
        }
        // Game actions are defined by the device, so which keys set the direction bits depends on
        // the handset.
        int gameAction = getGameAction( lcduiKey );
        switch (gameAction) {
            case UP:
                mask = 4;
                break;

            case LEFT:
                mask = 1;
                break;

            case RIGHT:
                mask = 2;
                break;

            case DOWN:
                mask = 8;
                break;

            case FIRE:
                mask = 16;
                break;
        }

        switch (lcduiKey) {
            case '#':
                mask |= 0x100000;
                break;
            case '*':
                mask |= 0x80000;
                break;
            case '0':
                mask |= 0x200;
                break;
            case '1':
                mask |= 0x400;
                break;
            case '2':
                mask |= 0x800;
                break;
            case '3':
                mask |= 0x1000;
                break;
            case '4':
                mask |= 0x2000;
                break;
            case '5':
                mask |= 0x4000;
                break;
            case '6':
                mask |= 0x8000;
                break;
            case '7':
                mask |= 0x10000;
                break;
            case '8':
                mask |= 0x20000;
                break;
            case '9':
                mask |= 0x40000;
                break;
        }
        return mask;
    }

    public void keyPressed(int i) {
        // Bits accumulate across presses, so several held keys combine in GameScreen.heldKeys.
        GameScreen.heldKeys |= keyFlags( i );
    }

    public void keyReleased(int i) {
        // soft keys are not cleared on release
        int mask = keyFlags( i ) & 0xFF9FFFFF;
        // The mask 0xFF9FFFFF has only bits 0x200000 and 0x400000 clear, which are exactly the two
        // soft-key bits.
        GameScreen.heldKeys &= ~mask;
    }

    public static InputStream mStream;
    /**
     * When non-null, this array takes precedence over mStream in every read method.
     */
    public static byte[] mData;

    /**
     * Read position into mData; stream reads neither use nor move it.
     */
    public static int mPos;
    public static int mSavedPos;


    /**
     * Holds the whole PNG being built, so the headers, palette, optional tRNS, pixel rows and
     * trailer must all fit in its 16384 bytes.
     */
    private static byte[] pngBuffer = new byte[16384];
    private static int writePos;
    /**
     * Offset of the first row's filter byte: 73 plus paletteBytes with the tRNS chunk, or 60 plus
     * paletteBytes without it.
     */
    private static int pixelDataOffset;
    private static int paletteBytes;
    private static int imgWidth;
    private static int imgHeight;
    private static int pngDataLen;
    private static int rawDataLen;
    /**
     * Set when palette bytes change, so toImage recomputes the PLTE CRC.
     */
    private static boolean dirty;
    /**
     * Set by loadImageData, whose data already carries its CRC and is followed by IEND, so toImage
     * leaves the trailer alone.
     */
    private static boolean cached;
    private static boolean hasAlphaChunk = true;


    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };

    /**
     * IHDR bytes after width and height: bit depth 8, color type 3 (indexed palette), then default
     * compression, default filter and no interlace.
     */
    private static final byte[] IHDR_FIELDS = {
            8,
            3,
            0,
            0,
            0
    };

    /**
     * IDAT tag, a zlib header, and a deflate byte that starts the final stored (uncompressed)
     * block; the block's 16-bit length and its complement follow.
     */
    private static final byte[] IDAT_PREFIX = {
            0x49, 0x44, 0x41, 0x54,
            0x78, (byte) 0xDA,
            0x01
    };

    /**
     * A complete 13-byte tRNS chunk, with one data byte and its CRC already in place, copied as
     * is.
     */
    private static final byte[] TRNS_CHUNK = {
            0, 0, 0, 1,
            't', 'R', 'N', 'S',
            0,
            (byte) 0x40,
            (byte) 0xE6, (byte) 0xD8, 0x66
    };

    /**
     * The empty IEND chunk with its fixed CRC.
     */
    private static final byte[] IEND_CHUNK = {
            0, 0, 0, 0,
            'I', 'E', 'N', 'D',
            (byte) 0xAE, 0x42, (byte) 0x60, (byte) 0x82
    };

    /**
     * Built lazily on the first crc32 call.
     */
    public static int[] crcTable;


    public static void checkpoint() {
    }

    /**
     * Works on an array loaded by openResource and reads entry resNo from bytes 2*resNo and
     * 2*resNo+1. For example, bytes 0x10 0x00 for entry 3 give 16 words, so mPos becomes 32.
     */
    public static void seekToEntry(int resNo) {
        // the entry table holds little-endian offsets counted in 16-bit words
        mPos = ((mData[2 * resNo] & 0xFF) | ((mData[2 * resNo + 1] & 0xFF) << 8)) * 2;
    }

    /**
     * Switches reads to the stream by dropping mData. When the resource is not found it returns
     * false and leaves mData as it was.
     */
    public static boolean openStream(String name) {
        mStream = MainMidlet.m_app.getClass().getResourceAsStream( name );
        if (mStream == null) {
            return false;
        }

        mData = null;
        System.gc();
        return true;
    }

    public static void closeStream() {
        // Close errors are ignored; if close throws, mStream and mData keep their values.
        try {
            mStream.close();
            mStream = null;
            mData = null;
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the whole resource into memory and reads it from position 0. loadBytes clears mData
     * while it works, so its result must be assigned after it returns.
     */
    public static void openResource(String name) {
        System.gc();
        mPos = 0;

        mData = loadBytes( name );
    }

    public static void closeResource() {
        mData = null;
        System.gc();
    }

    public static void skipBytes(int nbytes) {
        // In array mode the position moves without reading anything.
        if (mData != null) {
            mPos += nbytes;
            return;
        }

        try {
            // A stream may skip fewer bytes than asked, so it skips until done or at its end.
            long remaining = nbytes;
            while (remaining > 0) {
                long skipped = mStream.skip( remaining );
                if (skipped <= 0) {
                    break;
                }
                remaining -= skipped;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the array position is saved and moved, so in stream mode it does not change what is
     * read.
     */
    public static void jumpTo(int targetPos) {
        // Only one position is saved, so a second call before restorePosition loses the first.
        mSavedPos = mPos;
        mPos = targetPos;
    }

    /**
     * The saved slot is reset to 0, so a second restore goes back to position 0.
     */
    public static void restorePosition() {
        mPos = mSavedPos;
        mSavedPos = 0;
    }

    public static int readUnsignedByte() {
        if (mData != null) {
            return mData[mPos++] & 0xFF;
        }

        try {
            return mStream.read() & 0xFF;
        } catch (Exception ignored) {
        }

        return -1;
    }

    public static short readShort() {
        // Sign-extends the 16-bit value, so bytes 0xFF 0xFF give -1.
        int u16 = readUnsignedShort();
        return (short) u16;
    }

    /**
     * Little-endian, so bytes 0x34 0x12 give 0x1234.
     */
    public static int readUnsignedShort() {
        if (mData != null) {
            int lo = mData[mPos] & 0xFF;
            int hi = mData[mPos + 1] & 0xFF;
            int val = lo | (hi << 8);
            mPos += 2;
            return val;
        }

        try {
            int lo = mStream.read() & 0xFF;
            int hi = mStream.read() & 0xFF;
            return lo + (hi << 8);
        } catch (Exception ignored) {
        }

        return -1;
    }

    /**
     * Little-endian 32-bit, so bytes 01 02 00 00 give 513.
     */
    public static int readInt() {
        if (mData != null) {
            int b0 = mData[mPos + 0] & 0xFF;
            int b1 = mData[mPos + 1] & 0xFF;
            int b2 = mData[mPos + 2] & 0xFF;
            int b3 = mData[mPos + 3] & 0xFF;
            mPos += 4;
            return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
        }

        try {
            return (mStream.read() & 0xFF)
                    | ((mStream.read() & 0xFF) << 8)
                    | ((mStream.read() & 0xFF) << 16)
                    | ((mStream.read() & 0xFF) << 24);
        } catch (Exception ignored) {
        }

        return -1;
    }

    /**
     * Reads a length byte and then that many single-byte characters; a length of 0 returns an
     * empty string without further reads.
     */
    public static String readString() {
        int len = readUnsignedByte();
        if (len == 0) {
            return "";
        }

        char[] buf = new char[len];

        for (int i = 0; i < len; i++) {
            int raw = readUnsignedByte();
            // The cast through byte sign-extends, so any raw value of 0x80 or more becomes a char
            // above 'a' and is resolved by the switch on raw. For example, 0xC7 becomes 0xFFC7,
            // passes the test and maps to 'Ç'.
            char ch = (char) (byte) raw;

            // lower case is shown as upper case, a few Turkish letters are mapped
            if (ch < ' ' || ch >= 'a') {
                if (ch >= 'a' && ch <= 'z') {
                    ch = (char) (ch - 32);
                } else {
                    // Codes 0x7B to 0x7F other than '|', control codes below space, and unlisted
                    // high bytes all become a space.
                    switch (raw) {
                        case '|':
                            ch = '|';
                            break;
                        case 0xC7:
                            ch = 'Ç';
                            break;
                        case 0xD0:
                            ch = 'G';
                            break;
                        case 0xD6:
                            ch = 'Ö';
                            break;
                        case 0xDC:
                            ch = 'Ü';
                            break;
                        case 0xDD:
                            ch = 'İ';
                            break;
                        case 0xDE:
                            ch = 'Ş';
                            break;
                        default:
                            ch = ' ';
                            break;
                    }
                }
            }
            buf[i] = ch;
        }

        return new String( buf );
    }

    public static void readFully(byte[] buf) {
        readFully( buf, 0, buf.length );
    }

    public static void readFully(byte[] buf, int off, int len) {
        if (mData != null) {
            System.arraycopy( mData, mPos, buf, off, len );
            mPos += len;
            return;
        }

        // Stream reads may return fewer bytes than asked, so it loops until len bytes arrive or
        // the stream ends. An early end leaves the rest of buf unchanged.
        try {
            int remaining = len;
            while (remaining > 0) {
                int got = mStream.read( buf, off, remaining );
                if (got <= 0) {
                    break;
                }
                off += got;
                remaining -= got;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Expects a resource laid out as a little-endian 32-bit length followed by that many bytes,
     * and returns just those bytes.
     */
    public static byte[] loadBytes(String filename) {
        openStream( filename );

        int len = readInt();

        byte[] buf = new byte[len];
        readFully( buf, 0, len );

        closeStream();
        return buf;
    }

    /**
     * Adler-32 as used in the zlib trailer: a starts at 1 and sums the bytes, b sums the running
     * a, both mod 65521, and b goes in the high 16 bits. One byte 0x01 gives a=2 and b=2, so
     * 0x00020002.
     */
    public static final int adler32(byte[] data, int off, int len) {
        int a = 1;
        int b = 0;
        int end = len + off;
        for (int p = off; p < end; p++) {
            a = (a + (data[p] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        return b << 16 | a;
    }

    private static void writeBytes(byte[] data) {
        int i = 0;
        while (i < data.length) {
            pngBuffer[writePos] = data[i];
            i++;
            writePos++;
        }
    }

    /**
     * PNG lengths, sizes and CRCs are big-endian.
     */
    private static void writeIntBE(int value) {
        pngBuffer[writePos + 3] = (byte) (value >>> 0);
        pngBuffer[writePos + 2] = (byte) (value >>> 8);
        pngBuffer[writePos + 1] = (byte) (value >>> 16);
        pngBuffer[writePos + 0] = (byte) (value >>> 24);
        writePos += 4;
    }

    /**
     * Deflate requires the stored-block length fields to be little-endian. Only the low 16 bits
     * are written, so passing ~len stores its complement.
     */
    private static void writeShortLE(int value) {
        pngBuffer[writePos + 0] = (byte) (value >>> 0);
        pngBuffer[writePos + 1] = (byte) (value >>> 8);
        writePos += 2;
    }

    /**
     * Each char is cut to one byte; it is called only with ASCII chunk tags.
     */
    private static void writeAscii(String s) {
        int i = 0;
        int length = s.length();
        while (i < length) {
            pngBuffer[writePos++] = (byte) s.charAt( i++ );
        }
    }

    /**
     * Builds the header of an indexed 8-bit PNG with uncompressed (stored) pixel data.
     * The palette data starts at offset 41, its chunk tag at offset 37.
     */
    public static final void startImage(int width, int height, int colorCount, boolean useAlpha) {
        // Must be called first, because it resets writePos and fixes pixelDataOffset, which every
        // row and pixel method relies on.
        imgWidth = width;
        imgHeight = height;
        paletteBytes = colorCount * 3;
        // Each row is one filter byte (0, no filter) plus width palette indexes, so a 16x8 image
        // needs 136 bytes.
        rawDataLen = (width + 1) * height;
        dirty = true;
        cached = false;
        hasAlphaChunk = useAlpha;
        // The fixed overhead of 93 bytes is the signature 8, IHDR 25, PLTE 12 without its data,
        // tRNS 13, IDAT header 15, Adler and CRC 8, and IEND 12. For 16x8 with 16 colors this
        // gives 93+48+136 = 277, or 264 without tRNS.
        pngDataLen = 93 + paletteBytes + rawDataLen - (hasAlphaChunk ? 0 : TRNS_CHUNK.length);
        writePos = 0;
        writeBytes( PNG_SIGNATURE );
        writeIntBE( 13 );
        writeAscii( "IHDR" );
        writeIntBE( width );
        writeIntBE( height );
        writeBytes( IHDR_FIELDS );
        // The CRC covers offsets 12 to 28: the IHDR tag and its 13 data bytes.
        writeIntBE( crc32( pngBuffer, 12, 17 ) );
        writeIntBE( paletteBytes );
        writeAscii( "PLTE" );
        // Skips the palette and its CRC; writePalette or toImage fills both in.
        writePos += paletteBytes + 4;
        if (hasAlphaChunk) {
            writeBytes( TRNS_CHUNK );
        }
        // The IDAT length counts 2 zlib header bytes, 1 block byte, 4 length bytes, the rows, and
        // the 4-byte Adler-32.
        writeIntBE( rawDataLen + 11 );
        writeBytes( IDAT_PREFIX );
        writeShortLE( rawDataLen );
        writeShortLE( ~rawDataLen );
        pixelDataOffset = writePos;
    }

    /**
     * Reads paletteBytes from the current resource into the PLTE data and writes its CRC over the
     * tag and data. This leaves writePos just past that CRC, not at the pixel data.
     */
    public static final void writePalette() {
        readFully( pngBuffer, 41, paletteBytes );
        writePos = 41 + paletteBytes;
        writeIntBE( crc32( pngBuffer, 37, paletteBytes + 4 ) );
    }

    public static final void setPalette(byte[] src, int off) {
        // Copies at most paletteBytes, or fewer when src ends first, so a short source leaves the
        // remaining entries as they were.
        int count = Math.min( paletteBytes, src.length - off );
        System.arraycopy( src, off, pngBuffer, 41, count );
        dirty = true;
    }

    /**
     * The low byte of rgb becomes the first (red) byte of the entry, so 0x0000FF sets pure red and
     * 0xFF0000 sets pure blue.
     */
    public static final void setPaletteEntry(int index, int rgb) {
        int pos = index * 3 + 41;
        pngBuffer[pos + 0] = (byte) (rgb >> 0 & 0xFF);
        pngBuffer[pos + 1] = (byte) (rgb >> 8 & 0xFF);
        pngBuffer[pos + 2] = (byte) (rgb >> 16 & 0xFF);
        dirty = true;
    }

    public static final void setRow(byte[] src, int off, int row) {
        // Rows are width+1 bytes apart, so row 2 of a 16-wide image starts 34 bytes after
        // pixelDataOffset. The filter byte is set to 0 before the width indexes are copied.
        int pos = pixelDataOffset + row * imgWidth + row;
        pngBuffer[pos] = 0;
        System.arraycopy( src, off, pngBuffer, pos + 1, imgWidth );
    }

    public static final void loadRow(int row) {
        // Same layout as setRow, with the indexes read from the current resource.
        int pos = pixelDataOffset + row * imgWidth + row;
        pngBuffer[pos] = 0;
        readFully( pngBuffer, pos + 1, imgWidth );
    }

    /** Reads a ready IDAT chunk body plus its CRC from the resource and closes the file with IEND. */
    public static final void loadImageData(int len) {
        cached = true;
        // Starts where startImage put the IDAT length, overwriting that header and any rows. The
        // resource must supply len bytes of chunk data followed by its 4-byte CRC.
        writePos = 41 + paletteBytes + 4 + (hasAlphaChunk ? TRNS_CHUNK.length : 0);
        writeIntBE( len );
        writeAscii( "IDAT" );
        readFully( pngBuffer, writePos, len + 4 );
        writePos += len + 4;
        writeBytes( IEND_CHUNK );
        // The PNG now ends right after IEND, so its length is simply writePos.
        pngDataLen = writePos;
    }

    /**
     * Mirrors each row left to right, running over indexes 1 to width because index 0 is the
     * filter byte. For width 4 it swaps position 1 with 4 and 2 with 3.
     */
    public static final void flipRowsHorizontally() {
        int rowPos = pixelDataOffset;
        int row = 0;
        while (row < imgHeight) {
            int right = imgWidth;
            for (int left = 1; left < right; left++, right--) {
                byte tmp = pngBuffer[rowPos + left];
                pngBuffer[rowPos + left] = pngBuffer[rowPos + right];
                pngBuffer[rowPos + right] = tmp;
            }
            row++;
            rowPos += imgWidth + 1;
        }
    }

    /**
     * Swaps whole rows from the outside in, skipping each filter byte; with an odd height the
     * middle row stays in place.
     */
    public static final void flipRowsVertically() {
        int stride = imgWidth + 1;
        int top = pixelDataOffset;
        int bottom = pixelDataOffset + stride * imgHeight - stride;
        for (; top < bottom; top += stride, bottom -= stride) {
            for (int x = 1; x < stride; x++) {
                byte tmp = pngBuffer[top + x];
                pngBuffer[top + x] = pngBuffer[bottom + x];
                pngBuffer[bottom + x] = tmp;
            }
        }
    }

    /** Swaps rows and columns of the pixel data and rewrites the affected headers. */
    public static final void transpose() {
        int height = imgHeight;
        int width = imgWidth;
        // Each new row is an old column: height indexes plus a filter byte, giving
        // (height+1)*width bytes.
        rawDataLen = height * width + width;
        byte[] rotated = new byte[rawDataLen];
        int src = pixelDataOffset;
        int rowsLeft = imgHeight;
        while (rowsLeft-- > 0) {
            src++;
            // Old row r (rowsLeft is now height-1-r) starts at dst r+1, and each old column lands
            // one new row of height+1 bytes further on. For a 3x2 image, pixel (2,1) lands at
            // 2+2*3 = 8, which is new row 2, column 1. Filter bytes at multiples of height+1 stay
            // 0 from the new array.
            int dst = height - rowsLeft;
            int colsLeft = width;
            while (colsLeft-- > 0) {
                rotated[dst] = pngBuffer[src];
                src++;
                dst += height + 1;
            }
        }
        System.arraycopy( rotated, 0, pngBuffer, pixelDataOffset, rawDataLen );
        // Steps back over the 4 stored-length bytes, the 7-byte prefix and the 4-byte chunk length
        // so the IDAT header can be rewritten for the new size.
        writePos = pixelDataOffset - 4 - IDAT_PREFIX.length - 4;
        writeIntBE( rawDataLen + 11 );
        writeBytes( IDAT_PREFIX );
        writeShortLE( rawDataLen );
        writeShortLE( ~rawDataLen );
        // Offset 16 is the IHDR width field; width and height are written swapped and the IHDR CRC
        // is redone.
        writePos = 16;
        writeIntBE( height );
        writeIntBE( width );
        writeBytes( IHDR_FIELDS );
        writeIntBE( crc32( pngBuffer, 12, 17 ) );
        imgWidth = height;
        imgHeight = width;
        // Recomputed the same way as in startImage, since the palette and tRNS stay where they
        // were.
        pngDataLen = 93 + paletteBytes + rawDataLen - (hasAlphaChunk ? 0 : TRNS_CHUNK.length);
        rotated = null;
        System.gc();
    }

    public static void setPixel(int x, int y, byte color) {
        // Coordinates outside the image are ignored, and the +1 skips the row's filter byte.
        if (x >= 0 && x < imgWidth && y >= 0 && y < imgHeight) {
            pngBuffer[pixelDataOffset + imgWidth * y + y + x + 1] = color;
        }
    }

    public static void fill(int color) {
        // Covers every row, setting its filter byte to 0 and all its pixels to the color index.
        fillRect( 0, 0, imgWidth, imgHeight, color );
    }

    public static void fillRect(int x, int y, int w, int h, int color) {
        // Row y starts at pixelDataOffset + y*(width+1). Unlike setPixel, nothing is clipped, so
        // the rectangle must lie inside the image.
        int rowsLeft = h;
        byte c = (byte) color;
        while (rowsLeft-- > 0) {
            int pos = pixelDataOffset + y * imgWidth + y + x;
            y++;
            pngBuffer[pos++] = 0;
            int colsLeft = w;
            while (colsLeft-- > 0) {
                pngBuffer[pos++] = c;
            }
        }
    }

    /**
     * The vertical and horizontal cases stop before the end point, while sloped lines include both
     * ends. Sloped lines step one pixel along the longer axis and add a fixed-point step on the
     * other, swapping the ends first so the loop always counts upward.
     */
    public static void drawEdge(int x1, int y1, int x2, int y2, int color) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        byte c = (byte) color;
        if (dx == 0) {
            if (dy == 0) {
                setPixel( x1, y1, c );
                return;
            }
            if (y1 > y2) {
                int tmp = y1;
                y1 = y2;
                y2 = tmp;
            }
            for (; y1 < y2; y1++) {
                setPixel( x1, y1, c );
            }
        } else if (dy == 0) {
            if (x1 > x2) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
            }
            for (; x1 < x2; x1++) {
                setPixel( x1, y1, c );
            }
        } else if (Math.abs( dx ) > Math.abs( dy )) {
            if (dx < 0) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
                int tmpY = y1;
                y1 = y2;
                y2 = tmpY;
                dx = -dx;
            }
            // 8.8 fixed-point step
            int step = (y2 - y1 << 8) / dx;
            // From (0,0) to (4,2) the step is 128, giving y values 0, 0, 1, 1, 2 for x 0 to 4,
            // because the shift floors each fraction.
            int yFixed = y1 << 8;
            while (x1 <= x2) {
                setPixel( x1, yFixed >> 8, c );
                x1++;
                yFixed += step;
            }
        } else {
            if (dy < 0) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
                int tmpY = y1;
                y1 = y2;
                y2 = tmpY;
                dy = -dy;
            }
            int step = (x2 - x1 << 8) / dy;
            int xFixed = x1 << 8;
            while (y1 <= y2) {
                setPixel( xFixed >> 8, y1, c );
                y1++;
                xFixed += step;
            }
        }
    }

    public static final Image toImage() {
        // The PLTE CRC is redone whenever palette bytes may have changed.
        if (dirty) {
            writePos = 41 + paletteBytes;
            writeIntBE( crc32( pngBuffer, 37, paletteBytes + 4 ) );
        }
        if (!cached) {
            // The Adler-32 of the rows follows them. The IDAT CRC then starts at the tag
            // (pixelDataOffset-11) and covers 15+rawDataLen bytes: the tag, the zlib and block
            // headers, the rows and the Adler.
            writePos = pixelDataOffset + rawDataLen;
            writeIntBE( adler32( pngBuffer, pixelDataOffset, rawDataLen ) );
            writeIntBE( crc32( pngBuffer, pixelDataOffset - 11, 15 + rawDataLen ) );
            writeBytes( IEND_CHUNK );
        }
        Image image;
        try {
            // If the platform rejects the bytes, a blank mutable image of the same size is
            // returned instead.
            image = Image.createImage( pngBuffer, 0, pngDataLen );
        } catch (IllegalArgumentException e) {
            image = Image.createImage( imgWidth, imgHeight );
        }
        return image;
    }

    /**
     * One entry of the reflected CRC-32 table with polynomial 0xEDB88320, as PNG uses.
     */
    private static final int crcEntry(int n) {
        int bits = 8;
        int c = n & 0xFF;
        while (bits-- > 0) {
            if ((c & 1) != 0) {
                c = c >>> 1 ^ 0xEDB88320;
                continue;
            }
            c >>>= 1;
        }
        return c;
    }

    /**
     * Standard PNG CRC-32: it starts from all ones, processes each byte low bit first through the
     * table, and complements the result at the end.
     */
    public static final int crc32(byte[] data, int off, int len) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            int n = 256;
            while (n-- > 0) {
                crcTable[n] = crcEntry( n );
            }
        }
        int end = len + off;
        for (int p = off; p < end; p++) {
            int value = data[p] & 0xFF;
            crc = crc >>> 8 ^ crcTable[value ^ crc & 0xFF];
        }
        return ~crc;
    }
}
