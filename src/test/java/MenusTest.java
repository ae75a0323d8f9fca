/*
 * Checks the menus from the main menu: the loaded resources, moving between pages with FIRE and
 * the right soft key, the championship question, and the scrolling help page with its cheat key.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void logoTitleAndLoadingEndOnTheMainMenuFromTheMenusResource() {
        // Start-up leaves 18 menu pages, loading at 100%, and the logo and title images released.
        assertEquals(18, GameScreen.menuPages.length);
        assertEquals(100, Sprite.getProgressPercent());
        assertNull("the logo is dropped", GameScreen.logoImage);
        assertNull("the title is dropped", GameScreen.titleImage);
        assertEquals(20, GameData.headers.length);
    }

    @Test
    public void fireGoesToTheItemsScreenAndTheRightSoftKeyToTheLastItem() {
        // Item 0 leads to page 1 and again to screen 15, where DOWN moves the cursor.
        GameScreen.enterScreen(0);
        Game.choose(0);
        assertEquals(1, GameScreen.screenId);
        Game.choose(0);
        assertEquals(15, GameScreen.screenId);
        Game.press(Game.DOWN);
        assertEquals(1, GameScreen.selectedIndex);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("BACK leads to the single race page", 1, GameScreen.screenId);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, GameScreen.screenId);
    }

    @Test
    public void theChampionshipItemAsksOnlyWhileAChampionshipRuns() {
        GameScreen.enterScreen(0);
        // stats[9] is the championship race number; 0 means none is running.
        GameData.stats[9] = 0;
        Game.choose(1);
        assertEquals("no championship: straight to a new one", 4, GameScreen.screenId);

        GameScreen.enterScreen(0);
        GameData.stats[9] = 3;
        Game.choose(1);
        assertEquals(0, GameScreen.screenId);
        // While a championship runs, the menu stays and holds the question in draggedItem; NO
        // resets stats[9] to 1.
        assertNotNull("the question is held", GameScreen.draggedItem);
        Game.press(Game.SOFT_RIGHT);
        assertNull(GameScreen.draggedItem);
        assertEquals("NO starts a new championship", 4, GameScreen.screenId);
        assertEquals(1, GameData.stats[9]);

        GameScreen.enterScreen(0);
        GameData.stats[9] = 3;
        Game.choose(1);
        Game.press(Game.FIRE);
        assertEquals("YES continues it", 6, GameScreen.screenId);
        assertEquals(3, GameData.stats[9]);
    }

    @Test
    public void helpLaysOutItsLinesScrollsAndTurnsCheatsOn() {
        GameScreen.enterScreen(0);
        Game.choose(3);
        assertEquals(64, GameScreen.screenId);
        assertTrue("the help is taller than its box", GameScreen.headingFont.scrollMax > 0);
        for (int i = 0; i < 200; i++)
            Game.press(Game.DOWN);
        assertEquals(GameScreen.headingFont.scrollMax, GameScreen.menuScroll);
        // Each UP moves back half a line from the bottom limit.
        Game.press(Game.UP);
        assertEquals(GameScreen.headingFont.scrollMax - GameScreen.headingFont.lineHeight / 2, GameScreen.menuScroll);
        // Five presses of key 0x100000 on the help page turn cheats on; the extra frame runs
        // before the check.
        for (int i = 0; i < 5; i++)
            Game.press(0x100000);
        Game.frame();
        assertTrue(RaceScene.cheatsEnabled);
        Game.press(Game.FIRE);
        assertEquals(0, GameScreen.screenId);
    }
}
