package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One SoundManager slot: a Player and the request SoundManager marks on it. SoundManager only
 * sets requested (state 2); update, called each frame through SoundManager.updateAll, starts the
 * requested player and re-applies the volume when SoundManager.changed is set.
 */
final class AudioPlayer {
    Player player;
    boolean requested;
    boolean looping;
    int state;

    /**
     * Per-frame service. A requested player is started from its beginning, looping without end
     * when looping is set, else once (a new Player's loop count is 1). With no request only a
     * changed volume is applied.
     */
    final void update() {
        if (player == null) {
            return;
        }
        try {
            if (requested && state == 2) {
                requested = false;
                // A started player is stopped first so the rewind and start below replay it from
                // the beginning instead of letting it run on.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.prefetch();
                // The loop count is only set for looping requests; a one-shot request keeps the
                // player's current count.
                if (looping) {
                    player.setLoopCount(-1);
                }
                player.setMediaTime(0L);
                // Volume goes on before start so playback begins at the current level.
                applyVolume();
                player.start();
            } else if (SoundManager.changed) {
                applyVolume();
            }
        } catch (Exception e) {
            // Media errors are printed and swallowed; requested is already false, so a failed
            // start is not retried every frame.
            e.printStackTrace();
        }
    }

    private void applyVolume() {
        Control control = player.getControl("VolumeControl");
        if (control != null) {
            ((VolumeControl) control).setLevel(SoundManager.volume);
        }
    }

    /**
     * Stops and closes the player; the slot cannot be played again.
     */
    final void release() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // close still runs if stop threw, and nulling player makes later update calls return
            // at once.
            player.close();
            player = null;
        }
        requested = false;
        state = 0;
    }
}
