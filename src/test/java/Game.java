import static org.junit.Assert.assertTrue;

/**
 * Starts MainMidlet in MicroEmulator's headless device (in-memory record stores), waits for the
 * main menu, then holds the game thread (Renderer.paused) so a test runs the frames itself.
 */
final class Game {
    static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, FIRE = 16, SOFT_LEFT = 0x200000, SOFT_RIGHT = 0x400000;

    static void start() throws Exception {
        if (MainMidlet.m_app == null) {
            // The emulator starts once per JVM; later test classes reuse the running MIDlet.
            new Thread(() -> org.microemu.app.Headless.main(new String[] {
                    "--usesystemclassloader", "--resizableDevice", "240", "320", "MainMidlet" })).start();
        }
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.screenId != 0 || GameScreen.isTransitioning() || GameScreen.menuPages == null) {
            assertTrue("main menu not reached", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The pause and short sleep keep the game thread out of the frames a test runs.
        Renderer.paused = true;
        Thread.sleep(300);
        settle();
    }

    static void frame() {
        // A fixed 71 ms frame makes runs repeatable.
        Renderer.frameDelta = 71;
        GameScreen.handleStage();
        GameScreen.updateRace();
        GameScreen.updateScreen();
    }

    /** Runs frames until no fade or load is pending. */
    static void settle() {
        for (int i = 0; i < 200 && (GameScreen.isTransitioning() || GameScreen.nextStage != 0); i++)
            frame();
        frame();
    }

    /** One key press as keyPressed leaves it, then the screen it leads to. */
    static void press(int bits) {
        GameScreen.heldKeys = bits;
        frame();
        // Released after one frame, so the press is not seen as held.
        GameScreen.heldKeys = 0;
        settle();
    }

    /** Moves the cursor to item n of the page and presses FIRE. */
    static void choose(int n) {
        GameScreen.selectedIndex = n;
        press(FIRE);
    }
}
