/*
 * Wraps one MIDP media player read from a classpath resource. load creates the Player from the
 * resource stream and MIME type and registers this object as its listener. play and pause start
 * and stop it and keep the public playing flag in step, and release stops and closes it, then
 * drops it. If load fails, thePlayer stays null, so play, pause and release then do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class AudioPlayer implements PlayerListener {

    private Player thePlayer;
    private String filename;
    private String type;
    private boolean autoLoop;
    public boolean playing;

    public AudioPlayer(String filename, String type,
            boolean loadInitially, boolean looping) {
        this.type = type;
        this.filename = filename;
        this.autoLoop = looping;
        if (loadInitially) {
            load();
        }
    }

    public void load() {
        try {
            // getResourceAsStream resolves filename against this class, so paths such as
            // /rollBGM.mid with a leading slash are read from the jar root.
            thePlayer = Manager.createPlayer(
                    this.getClass().getResourceAsStream(filename), type);
            thePlayer.addPlayerListener(this);
        } catch (java.io.IOException ioe) {
            System.out.println(filename + " load error");
        } catch (javax.microedition.media.MediaException me) {
            System.out.println("can't create Audio");
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // Only END_OF_MEDIA events are acted on, and only when looping was asked for in the
        // constructor; stop followed by start plays the clip again.
        if ((autoLoop && event == PlayerListener.END_OF_MEDIA)) {
            try {
                player.stop();
                player.start();
            } catch (Exception e) {
                System.out.println("Music Update error");
            }
        }
    }

    public void pause() {
        if (thePlayer != null) {
            try {
                thePlayer.stop();
                playing = false;
            } catch (javax.microedition.media.MediaException me) {
                System.out.println("can't stop Audio");
            }
        }
    }

    public void play() {
        if (thePlayer != null) {
            try {
                thePlayer.realize();
                thePlayer.prefetch();
                thePlayer.stop();
                thePlayer.start();
                playing = true;
            } catch (javax.microedition.media.MediaException me) {
                System.out.println("Can't play Audio");
            }
        }
    }

    public void release() {
        if (thePlayer != null) {
            // pause runs first, so the player is stopped before close and playing ends up false.
            pause();
            thePlayer.close();
            thePlayer = null;
            playing = false;
        }
    }
}
