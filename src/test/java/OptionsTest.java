/*
 * Checks the options page: a row that steps, wraps and is saved by BACK, record stores that keep
 * the low 24 bits of each value, key redefinition as read by buildInputFlags, and sound that
 * starts and stops each time it is switched.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    private static void openOptions() {
        GameScreen.enterScreen(0);
        Game.choose(2);
        assertEquals(3, GameScreen.screenId);
    }

    @Test
    public void optionRowsStepAndAreSavedAndLoadedAgain() {
        openOptions();
        assertEquals("three laps by default", 1, GameData.stats[4]);
        // Four DOWN presses reach the laps row; its values 0..3 wrap, and value 3 means seven
        // laps.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals("seven laps", 3, GameData.stats[4]);
        Game.press(Game.RIGHT);
        assertEquals("wraps round to two", 0, GameData.stats[4]);
        Game.press(Game.LEFT);
        assertEquals(3, GameData.stats[4]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("BACK returns to the main menu", 0, GameScreen.screenId);

        // Changing the value in memory shows that loadSettings brings back the 3 that BACK saved.
        GameData.stats[4] = 2;
        GameScreen.loadSettings();
        assertEquals("BACK saved the setting", 3, GameData.stats[4]);
        assertEquals(7, GameScreen.lapCounts[GameData.stats[4]]);
    }

    @Test
    public void savedValuesKeepTheirLow24Bits() {
        int[] saved = new int[90];
        saved[0] = 1;
        saved[14] = 262144;
        // 0x1234567 needs 25 bits, so only 0x234567 comes back.
        saved[55] = 0x1234567;
        GameScreen.saveScores("test", saved);
        int[] loaded = new int[90];
        assertTrue(GameScreen.loadScores("test", loaded));
        assertEquals(1, loaded[0]);
        assertEquals(262144, loaded[14]);
        assertEquals(0x234567, loaded[55]);
        assertFalse("a store never saved", GameScreen.loadScores("none", loaded));
    }

    @Test
    public void redefiningStoresFiveDifferentKeysThatTheRaceThenReads() {
        openOptions();
        Game.choose(6);
        assertEquals(52, GameScreen.screenId);
        // Six presses set five keys: the repeated 0x800 is not taken, as the stored keys show.
        int[] keys = { 0x400, 0x800, Game.FIRE, 0x800, 0x1000, 0x2000 };
        for (int i = 0; i < keys.length; i++)
            Game.press(keys[i]);
        assertEquals("back on the options page", 3, GameScreen.screenId);
        assertArrayEquals(new int[] { 0x400, 0x800, Game.FIRE, 0x1000, 0x2000 },
                java.util.Arrays.copyOfRange(GameData.stats, 11, 16));
        // With stats[1] at 1, acceleration needs its key; at 0 the race asks for throttle with no
        // key held.
        GameData.stats[1] = 1;
        assertEquals("1 accelerates, 2 steers left, FIRE right, 4 pits, 5 brakes", 4 | 1 | 2 | 16 | 8,
                GameScreen.buildInputFlags(0x400 | 0x800 | Game.FIRE | 0x1000 | 0x2000));
        assertEquals("the old keys do nothing", 0, GameScreen.buildInputFlags(Game.UP | Game.LEFT | Game.DOWN));
        GameData.stats[1] = 0;
        assertEquals("automatic acceleration", 4, GameScreen.buildInputFlags(0));

        // Item 7 is RESET CONTROLS; two FIRE presses restore UP | FIRE and LEFT as the first two
        // keys.
        GameScreen.selectedIndex = 7;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("RESET CONTROLS restores the keys", Game.UP | Game.FIRE, GameData.stats[11]);
        assertEquals(Game.LEFT, GameData.stats[12]);
    }

    @Test
    public void soundOnStartsTheLoopingMusicAfterAnyOffAndOnAndOffStopsIt() {
        openOptions();
        GameData.stats[0] = 0;
        Game.frame();
        assertFalse(SoundPlayer.isPlaying());
        // Two hundred OFF and ON rounds check that the music starts every time and that OFF leaves
        // no player, state 0.
        for (int i = 0; i < 200; i++) {
            Game.press(Game.RIGHT);
            assertEquals(1, GameData.stats[0]);
            assertTrue("the player started after " + i + " OFF and ON", SoundPlayer.isPlaying());
            Game.press(Game.LEFT);
            assertFalse(SoundPlayer.isPlaying());
            assertEquals(0, SoundPlayer.state());
        }
    }
}
