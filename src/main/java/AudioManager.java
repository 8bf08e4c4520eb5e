import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music and sound effects on MMAPI players; with sound off nothing plays. */
public class AudioManager {
    public boolean soundOn = true;
    private Player[] players;

    public void allocate(int n) {
        players = new Player[n];
    }

    /** Loads resource name into the first free slot; loops -1 repeats forever, 0 plays once. */
    public void load(String name, int unused, int loopCount) {
        int i = 0;
        while (players[i] != null) i++;
        try {
            InputStream in = getClass().getResourceAsStream(name);
            players[i] = Manager.createPlayer(in, "audio/x-wav");
            players[i].realize();
            players[i].setLoopCount(loopCount == 0 ? 1 : loopCount);
        } catch (Exception e) {
            players[i] = null;
        }
    }

    /** Restarts sound i from its beginning. */
    public void play(int i) {
        if (!soundOn || players == null || players[i] == null) return;
        try {
            players[i].stop();
            players[i].setMediaTime(0L);
            players[i].start();
        } catch (Exception e) {
            // a sound that cannot play is skipped
        }
    }

    public void stopAll() {
        if (players == null) return;
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) continue;
            try {
                players[i].stop();
            } catch (Exception e) {
                // already stopped
            }
        }
    }
}
