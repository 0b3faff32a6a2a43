// Stand-in for Media3's androidx.media3.exoplayer.ExoPlayer (androidx.media3:media3-exoplayer; no
// reachable registry serves it). A plain player that decodes and renders nothing: it keeps what it
// is given (media item, surface or surface view, seek position) and reports the video size,
// duration and playback state that whoever drives it (e.g. a test) sets.
package androidx.media3.exoplayer;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer implements Player {
    /** Builds an {@link ExoPlayer}. */
    public static final class Builder {
        private final Context context;
        private DefaultTrackSelector trackSelector;
        private MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(trackSelector, mediaSourceFactory);
        }
    }

    /** What {@link #getDuration()} returns while the duration is not known (Media3's C.TIME_UNSET). */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final DefaultTrackSelector trackSelector;
    private final MediaSource.Factory mediaSourceFactory;
    private final List<Player.Listener> listeners = new ArrayList<>();
    private MediaItem mediaItem;
    private SurfaceView videoSurfaceView;
    private Surface videoSurface;
    private long positionMs;
    private VideoSize videoSize = VideoSize.UNKNOWN;
    private long durationMs = TIME_UNSET;
    private int playbackState = STATE_IDLE;

    private ExoPlayer(DefaultTrackSelector trackSelector, MediaSource.Factory mediaSourceFactory) {
        this.trackSelector = trackSelector;
        this.mediaSourceFactory = mediaSourceFactory;
    }

    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    /** Stand-in only: the media source factory the builder was given. */
    public MediaSource.Factory getMediaSourceFactory() {
        return mediaSourceFactory;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    /** Renders into the view's surface; replaces any surface set before. */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        videoSurfaceView = surfaceView;
        videoSurface = null;
    }

    /** Renders into the surface (null: renders nowhere); replaces any surface view set before. */
    public void setVideoSurface(Surface surface) {
        videoSurface = surface;
        videoSurfaceView = null;
    }

    /** Stand-in only: the surface view the player renders into, or null. */
    public SurfaceView getVideoSurfaceView() {
        return videoSurfaceView;
    }

    /** Stand-in only: the surface the player renders into, or null. */
    public Surface getVideoSurface() {
        return videoSurface;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public VideoSize getVideoSize() {
        return videoSize;
    }

    /** Stand-in only: the size of the video, as a decoder would report it. */
    public void setVideoSize(VideoSize videoSize) {
        this.videoSize = videoSize;
    }

    /** The duration in milliseconds, or C.TIME_UNSET (Long.MIN_VALUE + 1) while it is not known. */
    public long getDuration() {
        return durationMs;
    }

    /** Stand-in only: the duration of the media in milliseconds. */
    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }

    /** Stand-in only: moves the player to a playback state and tells its listeners of a change. */
    public void setPlaybackState(int playbackState) {
        if (this.playbackState == playbackState) {
            return;
        }
        this.playbackState = playbackState;
        for (Player.Listener listener : new ArrayList<>(listeners)) {
            listener.onPlaybackStateChanged(playbackState);
        }
    }
}
