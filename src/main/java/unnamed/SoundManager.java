/*
 * Plays music and sound effects through MMAPI players kept in five slots: slot 0 holds the MIDI
 * track, and slots 1 to 4 hold WAV effects reused in least-recently-used order. initialize builds
 * the single instance and must run first, and destroy releases every player. loadBgm and playSe
 * only create players and mark them as requested. updateAll then calls update on the music player
 * and on the newest effect player. The static changed flag is raised by initialize and setVolume
 * and lowered by updateAll.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {

    private static SoundManager instance;
    private final String[] bgmNames = {
        "normal", "start", "win", "lost", "theme",
        "boss", "get_image", "word0", "word1", "word2", "word3", "word4"
    };
    private final String[] seNames = {
        "bomb", "hit_pad", "drop", "get_cloth", "get_item",
        "laser", "menu_elect", "menu_motion", "unbreak",
        "block_clear", "shield_clear"
    };
    private String basePath = "/au/";
    private String bgPrefix = "bg_";
    private String midExt = ".mid";
    private String sePrefix = "se_";
    private String wavExt = ".wav";
    private String midiType = "audio/midi";
    private String wavType = "audio/x-wav";
    /**
     * Index 0 is the music slot and indexes 1 to 4 are effect slots; playerIds holds the id loaded
     * in each slot, or -1 for none.
     */
    private AudioPlayer[] players;
    private int[] playerIds;
    /**
     * Effect slot indexes ordered from least to most recently used, so lruOrder[0] is the next
     * slot to be evicted.
     */
    private int[] lruOrder;
    public static int volume = 100;
    private boolean bgmEnabled;
    private boolean seEnabled;
    public static boolean changed;
    /**
     * The looping track that resumeBgm restarts, or -1 after a one-shot track; stopBgm leaves it
     * set.
     */
    private int currentBgm;

    public static void initialize() {
        SoundManager mgr = instance = new SoundManager();
        mgr.currentBgm = -1;
        mgr.players = new AudioPlayer[5];
        mgr.playerIds = new int[5];
        mgr.lruOrder = new int[4];
        for (int i = 0; i < mgr.playerIds.length; i++) {
            mgr.playerIds[i] = -1;
        }
        for (int i = 0; i < mgr.lruOrder.length; i++) {
            mgr.lruOrder[i] = i + 1;
        }
        changed = true;
    }

    public static SoundManager getInstance() {
        return instance;
    }

    /**
     * The last lruOrder entry is the most recently used effect slot, so only that effect is served
     * along with the music.
     */
    public final void updateAll() {
        if (seEnabled && players[lruOrder[lruOrder.length - 1]] != null) {
            players[lruOrder[lruOrder.length - 1]].update();
        }
        if (bgmEnabled && players[0] != null) {
            players[0].update();
        }
        changed = false;
    }

    /**
     * Must follow initialize; afterwards getInstance returns null and the static wrappers do
     * nothing until initialize runs again.
     */
    public static void destroy() {
        SoundManager mgr = instance;
        for (int i = 0; i < mgr.players.length; i++) {
            if (mgr.players[i] != null) {
                mgr.players[i].release();
                mgr.players[i] = null;
            }
        }
        mgr.playerIds = null;
        mgr.lruOrder = null;
        instance = null;
    }

    public static void playBgm(boolean stop, int bgmId) {
        if (instance != null) {
            instance.loadBgm(bgmId, true);
        }
    }

    /**
     * The track id is recorded even while music is disabled, so a later resumeBgm can load it; for
     * example bgmId 2 loads /au/bg_win.mid into slot 0 after the old player is released.
     */
    public final void loadBgm(int bgmId, boolean loop) {
        if (loop) currentBgm = bgmId;
        else currentBgm = -1;

        if (bgmEnabled) {
            releasePlayer(0);
            createPlayer(
                    Runtime.getRuntime().getClass()
                            .getResourceAsStream(
                                    basePath.concat(bgPrefix)
                                            .concat(bgmNames[bgmId])
                                            .concat(midExt)),
                    midiType, 0);
            playerIds[0] = bgmId;
            startPlayer(0, loop);
        }
    }

    public final void stopBgm() {
        if (players[0] != null) {
            playerIds[0] = -1;
            players[0].release();
            players[0] = null;
        }
    }

    public final void resumeBgm() {
        if (currentBgm != -1) loadBgm(currentBgm, true);
    }

    public static void playMenuSe(boolean unused, int seId) {
        if (instance != null) {
            instance.playSe(7, false);
        }
    }

    /**
     * Reuses the slot already holding seId; otherwise it evicts the oldest slot, lruOrder[0], and
     * loads the effect there. Either way the chosen slot then moves to the end of lruOrder.
     * Example: from order {1,2,3,4} a new effect loads into slot 1 and the order becomes
     * {2,3,4,1}. Replaying the effect in slot 3, at position 1, then gives {2,4,1,3}.
     */
    public final void playSe(int seId, boolean loop) {
        int slotIdx = -1;

        for (int i = 0; i < lruOrder.length; i++) {
            if (seId == playerIds[lruOrder[i]]) {
                slotIdx = i;
                break;
            }
        }

        if (slotIdx == -1) {
            slotIdx = 0;
            releasePlayer(lruOrder[0]);
            createPlayer(
                    Runtime.getRuntime().getClass()
                            .getResourceAsStream(
                                    new StringBuffer(String.valueOf(basePath))
                                            .append(sePrefix).append(seNames[seId])
                                            .append(wavExt)
                                            .toString()),
                    wavType, lruOrder[0]);
        }

        int queueIdx = lruOrder[slotIdx];
        playerIds[queueIdx] = seId;

        for (int i = slotIdx + 1; i < lruOrder.length; i++) {
            lruOrder[i - 1] = lruOrder[i];
        }
        lruOrder[lruOrder.length - 1] = queueIdx;

        // With effects disabled the sound is still loaded and ranked as most recent, but it is not
        // marked to start.
        if (seEnabled) startPlayer(queueIdx, loop);
    }

    private void releasePlayer(int idx) {
        if (players[idx] != null) {
            players[idx].release();
            players[idx] = null;
        }
    }

    /**
     * A new AudioPlayer is stored in the slot even when creation fails, so the slot is non-null
     * even without a Player. MMAPI also throws IllegalArgumentException for a null stream, as when
     * the resource is absent. When no Player was made the stream is closed here, since nothing
     * else took it.
     */
    private void createPlayer(InputStream data, String type, int slot) {
        players[slot] = new AudioPlayer();
        try {
            AudioPlayer p = players[slot];
            Player player = Manager.createPlayer(data, type);
            p.requested = false;
            p.looping = false;
            p.player = player;
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } catch (IllegalArgumentException noLine) {
            // MicroEmulator reports a host without an audio line this way, not as MediaException.
            noLine.printStackTrace();
        }
        if (players[slot].player == null && data != null) {
            try {
                data.close();
            } catch (IOException closed) {
            }
        }
    }

    /**
     * Marks the slot for playback instead of starting it. Only createPlayer clears looping, so a
     * reused effect slot that once looped keeps looping.
     */
    private void startPlayer(int slot, boolean loop) {
        if (players[slot] != null) {
            players[slot].requested = true;
            if (loop) players[slot].looping = true;
            players[slot].state = 2;
        }
    }

    public static void setVolume(int level) {
        // The level is already a percentage: callers pass 33, 66 or 100.
        volume = level;
        changed = true;
    }

    public final void setBgmEnabled(boolean enabled) {
        bgmEnabled = enabled;
    }

    public final void setSeEnabled(boolean enabled) {
        seEnabled = enabled;
    }
}
