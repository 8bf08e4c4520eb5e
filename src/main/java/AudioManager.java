import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music and sound effects on MMAPI players; with sound off nothing plays. */
public class AudioManager {
    /**
     * Only false stops play: play returns before building a player, and stopAll stops what is
     * already playing.
     */
    public boolean soundOn = true;
    private String[] names;
    private Player[] players;
    /** -1 repeats forever, 0 plays once. */
    private int[] loops;
    private boolean[] playing;

    public void allocate(int n) {
        names = new String[n];
        players = new Player[n];
        loops = new int[n];
        playing = new boolean[n];
    }

    /** Takes resource name into the first free slot. */
    public void load(String name, int unused, int loopCount) {
        // Takes the first slot whose name is null, so a sound's index is the number of loads
        // before it.
        int i = 0;
        while (names[i] != null) i++;
        names[i] = name;
        loops[i] = loopCount;
    }

    /** Starts sound i from its beginning, on a new player: the platform may close a player once it stops. */
    public void play(int i) {
        if (!soundOn || names == null || names[i] == null) return;
        // A looping sound still on its old player is stopped before the slot gets a new one.
        stop(i);
        try {
            players[i] = Manager.createPlayer(getClass().getResourceAsStream(names[i]), "audio/x-wav");
            players[i].realize();
            if (loops[i] != 0) players[i].setLoopCount(loops[i]);
            players[i].start();
            // Only a looping sound counts as playing, so isPlaying reports the music and never a
            // one-shot effect.
            playing[i] = loops[i] != 0;
        } catch (Exception e) {
            // no audio device: the sound stays silent
            players[i] = null;
        }
    }

    /** Whether looping sound i (the music) is on. */
    public boolean isPlaying(int i) {
        return playing != null && playing[i];
    }

    public void stopAll() {
        if (names == null) return;
        for (int i = 0; i < names.length; i++) stop(i);
    }

    /** Stops the looping sound i; the platform closes a player once it stops, and one that plays once is left to end. */
    private void stop(int i) {
        // Cleared first, so a sound whose player failed to start also reads as stopped.
        playing[i] = false;
        if (players[i] == null || loops[i] == 0) return;
        try {
            players[i].stop();
        } catch (Exception e) {
            // already stopped
        }
        // Dropping the player lets the next play build a fresh one.
        players[i] = null;
    }
}
