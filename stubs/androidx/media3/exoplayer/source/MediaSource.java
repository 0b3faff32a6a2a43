// Stand-in for Media3's androidx.media3.exoplayer.source.MediaSource
// (androidx.media3:media3-exoplayer; no reachable registry serves it). The stand-in player loads
// no media, so nothing is asked of a source or its factory.
package androidx.media3.exoplayer.source;

/** Provides the media a player plays. */
public interface MediaSource {
    /** Makes the media sources of a player. */
    interface Factory {
    }
}
