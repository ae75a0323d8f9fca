/*
 * Choosing item 4 on the main menu leads to screen 51, ends the game thread within five seconds
 * and saves the settings to the "fastest1_120" store, where stats[7] is read back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesTheSettingsAndEndsTheGameLoop() throws Exception {
        Game.start();
        assertTrue(Renderer.gameThread.isAlive());
        GameData.stats[7] = 1;
        Game.choose(4);
        assertEquals(51, GameScreen.screenId);
        Renderer.gameThread.join(5000);
        assertFalse("the loop ended", Renderer.gameThread.isAlive());
        assertFalse(Renderer.running);
        int[] saved = new int[90];
        assertTrue(GameScreen.loadScores("fastest1_120", saved));
        assertEquals(1, saved[7]);
    }
}
