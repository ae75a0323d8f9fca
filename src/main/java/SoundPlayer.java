import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music through MMAPI: sound n is the resource /music{n}.wav.
 */
public class SoundPlayer implements PlayerListener {
    private static final SoundPlayer listener = new SoundPlayer();
    private static int soundCount;
    private static int volume;
    private static boolean soundOn;
    private static volatile boolean playing;
    private static Player player;

    /**
     * The game has count sounds, played at level 0..5 (5 is full volume where the player has a
     * volume control).
     */
    public static void setMode(int count, int level) {
        soundCount = count;
        // MMAPI levels run 0..100, so level 5 is 100.
        volume = level * 20;
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stop();
        }
    }

    /**
     * A missing or unplayable sound leaves the game silent; nothing is thrown.
     */
    public static void play(int index, boolean loop) {
        // The old player always goes first, so at most one exists.
        stop();
        if (!soundOn || index >= soundCount) {
            return;
        }
        try {
            player = Manager.createPlayer( SoundPlayer.class.getResourceAsStream( "/music" + index + ".wav" ), "audio/x-wav" );
            player.addPlayerListener( listener );
            // MMAPI controls are only available once the player is realized.
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl( "VolumeControl" );
            if (control != null) {
                control.setLevel( volume );
            }
            if (loop) {
                // -1 loops until stopped.
                player.setLoopCount( -1 );
            }
            player.start();
            playing = true;
        } catch (Exception e) {
            player = null;
        }
    }

    public static boolean isPlaying() {
        return playing;
    }

    /**
     * The player's MMAPI state, 0 (CLOSED) when there is none.
     */
    public static int state() {
        return player == null ? 0 : player.getState();
    }

    public static void stop() {
        // Cleared first, so isPlaying is false even if close throws.
        playing = false;
        if (player == null) {
            return;
        }
        try {
            // close() stops a started player; a stop() first lets the host close it twice at once
            player.close();
        } catch (Exception ignored) {
        }
        player = null;
    }

    public void playerUpdate(Player source, String event, Object data) {
        // Events from a replaced player are ignored; any other event, such as end of media or an
        // error, ends playing. It may arrive on another thread, hence volatile.
        if (source == player && !PlayerListener.STARTED.equals( event ) && !PlayerListener.VOLUME_CHANGED.equals( event )) {
            playing = false;
        }
    }
}
