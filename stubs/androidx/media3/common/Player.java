// Stand-in for Media3's androidx.media3.common.Player (androidx.media3:media3-common; no reachable
// registry serves it). Only the playback states and the listener the video player plugin uses.
package androidx.media3.common;

/** A media player: its playback states and the listener told when the state changes. */
public interface Player {
    /** No media is prepared. */
    int STATE_IDLE = 1;
    /** The player can play at once from its current position. */
    int STATE_READY = 3;

    /** Told about changes of a player. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }
    }
}
