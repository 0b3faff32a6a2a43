// Stand-in for Media3's androidx.media3.exoplayer.trackselection.DefaultTrackSelector
// (androidx.media3:media3-exoplayer; no reachable registry serves it). The stand-in player has no
// tracks to select, so the selector only exists to be handed to the player.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

/** Chooses the tracks a player renders. */
public class DefaultTrackSelector {
    public DefaultTrackSelector(Context context) {
    }
}
