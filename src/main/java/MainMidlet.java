/*
 * Starts the game once: the first startApp builds the GameScreen canvas, shows it and runs it on a
 * new Renderer.gameThread; later calls, pauseApp and destroyApp only set the Renderer flags the
 * loop reads.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet m_app;
    public static GameScreen m_canvas;

    protected void startApp() {
        if (m_app == null) {
            m_app = this;
            m_canvas = new GameScreen();
            Display.getDisplay( this ).setCurrent( m_canvas );
            Renderer.gameThread = new Thread( m_canvas );
            Renderer.gameThread.start();
        }
        Renderer.paused = false;
    }

    protected void pauseApp() {
        Renderer.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        Renderer.running = false;
    }
}
