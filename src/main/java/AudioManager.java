import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music and sound effects on MMAPI players; with sound off nothing plays. */
public class AudioManager {
    public boolean soundOn = true;
    private Player[] players;
    /** -1 repeats forever, 0 plays once. */
    private int[] loops;
    private boolean[] playing;

    public void allocate(int n) {
        players = new Player[n];
        loops = new int[n];
        playing = new boolean[n];
    }

    /** Loads resource name into the first free slot. */
    public void load(String name, int unused, int loopCount) {
        int i = 0;
        while (players[i] != null) i++;
        loops[i] = loopCount;
        try {
            InputStream in = getClass().getResourceAsStream(name);
            players[i] = Manager.createPlayer(in, "audio/x-wav");
            players[i].realize();
        } catch (Exception e) {
            // no audio device: the sound stays silent
            players[i] = null;
        }
    }

    /** Starts sound i from its beginning. */
    public void play(int i) {
        if (!soundOn || players == null || players[i] == null) return;
        try {
            players[i].stop();
            players[i].setMediaTime(0L);
            if (loops[i] != 0) players[i].setLoopCount(loops[i]);
            players[i].start();
            playing[i] = loops[i] != 0;
        } catch (Exception e) {
            // a sound that cannot play is skipped
        }
    }

    /** Whether looping sound i (the music) is on. */
    public boolean isPlaying(int i) {
        return playing != null && playing[i];
    }

    public void stopAll() {
        if (players == null) return;
        for (int i = 0; i < players.length; i++) {
            playing[i] = false;
            if (players[i] == null) continue;
            try {
                players[i].stop();
            } catch (Exception e) {
                // already stopped
            }
        }
    }
}
