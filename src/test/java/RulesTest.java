/*
 * JUnit tests that check sprite decoding, text layout, angle and track-distance wrapping, and key
 * and mode rules against hand-worked expected values. Game.start runs once before every test. The
 * tests share static state (Renderer.mData, GameScreen.heldKeys, GameData.stats,
 * RaceScene.segmentCount), so each test sets the values it depends on and clears some of them
 * afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /** A pack holding one 4x2 image entry: palette 0 magenta (transparent), 1 red, 2 green, 3 blue. */
    private static byte[] pack(int flags) {
        byte[] pixels = { 1, 2, 3, 0, 3, 3, 2, 1 };
        // The layout is a 2-byte entry index, four 2-byte header slots, four RGB palette triples
        // and then the pixels, so the pixels start at offset 22.
        byte[] data = new byte[2 + 8 + 12 + pixels.length];
        data[0] = 1; // entry 0 at word 1
        // Each value fills the first byte of its two-byte slot and leaves the second byte zero.
        int[] header = { 4, 2, 4, flags };
        for (int i = 0; i < 4; i++)
            data[2 + 2 * i] = (byte) header[i];
        byte[] palette = { (byte) 255, 0, (byte) 255, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255 };
        System.arraycopy(palette, 0, data, 10, 12);
        System.arraycopy(pixels, 0, data, 22, pixels.length);
        return data;
    }

    /**
     * getRGB with scan length equal to the width returns the pixels row by row, which is the order
     * the expected arrays use.
     */
    private static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    /**
     * T is magenta with zero alpha, the colour expected for palette index 0 when that index is
     * transparent.
     */
    private static final int R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, T = 0x00ff00ff;

    @Test
    public void packEntriesDecodeToTheRightPixelsWithTransposeFlipsAndSheets() {
        Renderer.mData = pack(0);
        Sprite plain = Sprite.load(0, 0);
        assertArrayEquals(new int[] { R, G, B, T, B, B, G, R }, pixels(plain.image));
        plain.dispose();

        // Row i of the result holds column i, taking the top pixel and then the bottom one. For
        // example, column 3 gives T then R.
        Sprite turned = Sprite.load(0, 90);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        assertArrayEquals(new int[] { R, B, G, B, B, G, T, R }, pixels(turned.image));
        turned.dispose();

        // Setting both bits turns the image half round, so the first row is the bottom row
        // reversed: B B G R becomes R G B B.
        Sprite flipped = Sprite.load(0, 8192 | 16384);
        assertArrayEquals(new int[] { R, G, B, B, T, B, G, R }, pixels(flipped.image));
        flipped.dispose();

        // Two frames across split the 4-wide image into 2-wide halves, and frame 1 is columns 2
        // and 3 of both rows.
        Sprite sheet = Sprite.load(0, 2, 1, 0);
        assertEquals(2, sheet.frameWidth(1));
        assertArrayEquals(new int[] { B, T, G, R }, pixels(sheet.frames[1]));
        sheet.dispose();

        Renderer.mData = pack(2);
        Sprite opaque = Sprite.load(0, 0);
        assertEquals("colour 0 is kept without transparency", 0xffff00ff, pixels(opaque.image)[3]);
        opaque.dispose();
        Renderer.mData = null;

        // All 64 sprites are held before any of them is disposed, so the last allocation must
        // still succeed and carry its one frame.
        Sprite[] held = new Sprite[64];
        for (int i = 0; i < held.length; i++)
            held[i] = Sprite.allocate(1);
        assertEquals("a full pool grows", 1, held[63].getFrameCount());
        for (Sprite sprite : held)
            sprite.dispose();
    }

    @Test
    public void textWrapsAtSpacesAndMeasuresByTheGlyphWidths() {
        TextFormatter font = new TextFormatter(new byte[] { 4, 6, 8 }, "ABC", 1);
        font.lineHeight = 10;
        font.setLayout(0, 0, 30, 0, 0);
        font.layoutText("ABC ABZ ABC", true);
        // Each line is 10 high, so three lines give a scrollMax of 30.
        assertEquals("each word on its own line", 30, font.scrollMax);
        // ABC is 18 wide, ABZ is 4+6+6=16, nine letters add a spacing of 1 each, and each space is
        // 6, giving 73.
        assertEquals("as drawn: 9 letters with their spacings, Z and each space the mean width 6",
                18 + 16 + 18 + 9 + 2 * 6, font.measureWidth());
        font.setLayout(0, 0, 60, 0, 0);
        font.layoutText("ABC ABZ ABC", true);
        // AB and ABC take 21+6+19=46, which fits in 60, but adding a space and ABC reaches 73.
        assertEquals("two words fit a line", 20, font.scrollMax);
        font.setLayout(0, 0, 28, 0, 0);
        font.layoutText("AB AB", true);
        assertEquals("the spacing after each letter counts: 5+7+6+5+7 is past 28", 20, font.scrollMax);
        font.setLayout(0, 0, 40, 0, 0);
        font.layoutText("cc cc", true);
        assertEquals("lower case is measured as the capitals drawn: 9+9+6+9+9", 20, font.scrollMax);

        TextFormatter strip = new TextFormatter(new byte[] { 4 }, "A", 0);
        Sprite sheet = Sprite.createBlank(4, 10);
        sheet.getGraphics().fillRect(0, 0, 4, 10); // a new Graphics draws in black
        strip.setSheet(sheet);
        strip.setLayout(0, 0, 10, 30, 0);
        strip.layoutText("AAAAAA", true);
        // A new mutable MIDP image starts white, so only pixels drawn from the black sheet count
        // as ink.
        Image page = Image.createImage(10, 30);
        strip.drawLayout(page.getGraphics(), 0);
        int inked = 0;
        for (int argb : pixels(page))
            inked += (argb & 0xffffff) == 0 ? 1 : 0;
        // Each A is 4 wide, so two fit in 10 but three need 12. The six letters therefore fill
        // three lines of two, and each letter inks 4x10 pixels.
        assertEquals("a word wider than the line goes on over three lines, no letter lost", 6 * 4 * 10, inked);
        sheet.dispose();
        assertEquals(6, font.getCharAdvance('B'));
        assertEquals("unknown letters take the mean width", 6, font.getCharAdvance('Z'));
    }

    @Test
    public void anglesAndTrackDistancesWrapRoundTheCircleAndTheLapLine() {
        // A full circle is 256 units, so the four axes fall at 0, 64, 128 and 192.
        assertEquals(0, GameScreen.angleOf(100, 0));
        assertEquals(64, GameScreen.angleOf(0, 100));
        assertEquals(128, GameScreen.angleOf(-100, 0));
        assertEquals(192, GameScreen.angleOf(0, -100));
        assertEquals(32, GameScreen.angleOf(100, 100), 1);
        // The result is the second angle minus the first, wrapped: 10-250=-240, and adding 256
        // gives 16.
        assertEquals(16, GameScreen.wrappedDelta(250, 10));
        assertEquals(-16, GameScreen.wrappedDelta(10, 250));

        RaceScene.segmentCount = 10;
        // Multiplication binds tighter than the shift, so a lap is 20000<<8 = 5120000.
        int lap = 10 * 2000 << 8;
        // 100000-5020000 is -4920000, and adding one lap gives +200000.
        assertEquals("forward over the lap line", 200000, RaceScene.signedTrackDistance(lap - 100000, 100000));
        assertEquals("back over the lap line", -200000, RaceScene.signedTrackDistance(100000, lap - 100000));
        assertEquals(-300000, RaceScene.signedTrackDistance(400000, 100000));
    }

    @Test
    public void keysGiveTheirBitsAndHeldItemsAskOnlyWhenTheirModeAllows() {
        GameScreen canvas = MainMidlet.m_canvas;
        assertEquals(0x200000, canvas.keyFlags(-6));
        assertEquals(0x400000, canvas.keyFlags(-7));
        assertEquals(0x4000, canvas.keyFlags('5') & 0x4000);
        assertEquals(0x100000, canvas.keyFlags('#'));
        GameScreen.heldKeys = 0;
        canvas.keyPressed(-6);
        canvas.keyPressed('3');
        canvas.keyReleased(-6);
        canvas.keyReleased('3');
        // Releasing the soft key leaves its bit set, while the digit's bit is gone.
        assertEquals("a soft key stays until it is used", 0x200000, GameScreen.heldKeys);
        GameScreen.heldKeys = 0;

        // Bit 2 is chosen over both bit 8 and the digit bit 0x2000.
        assertEquals("directions before digits", 2, GameScreen.pressedBit(0x2000 | 2 | 8));
        assertEquals(0x2000, GameScreen.pressedBit(0x2000 | 0x400000));
        assertEquals(0, GameScreen.pressedBit(0x100000));
        assertEquals("LEFT", GameScreen.keyName(1));
        assertEquals("9", GameScreen.keyName(0x40000));

        // The value in stats[9] decides which modes can be chosen: at 0 only mode 1 passes, at 4
        // mode 3 passes but mode 5 fails, and at 0x64 the reverse holds.
        GameData.stats[9] = 0;
        assertFalse(GameScreen.canSelectMode(3));
        assertTrue(GameScreen.canSelectMode(1));
        GameData.stats[9] = 4;
        assertTrue(GameScreen.canSelectMode(3));
        assertFalse(GameScreen.canSelectMode(5));
        GameData.stats[9] = 0x64;
        assertFalse(GameScreen.canSelectMode(3));
        assertTrue(GameScreen.canSelectMode(5));
    }
}
