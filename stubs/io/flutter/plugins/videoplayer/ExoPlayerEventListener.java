// Stand-in for the Flutter video player plugin's
// io.flutter.plugins.videoplayer.ExoPlayerEventListener (pub package video_player_android; no
// reachable registry serves its Android classes).
package io.flutter.plugins.videoplayer;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

/** Listens to a player and reports to the callbacks once the video is ready to play. */
public class ExoPlayerEventListener implements Player.Listener {
    /** The clockwise rotations a video can need. */
    public enum RotationDegrees {
        ROTATE_0(0),
        ROTATE_90(90),
        ROTATE_180(180),
        ROTATE_270(270);

        private final int degrees;

        RotationDegrees(int degrees) {
            this.degrees = degrees;
        }

        public static RotationDegrees fromDegrees(int degrees) {
            for (RotationDegrees rotationDegrees : values()) {
                if (rotationDegrees.degrees == degrees) {
                    return rotationDegrees;
                }
            }
            throw new IllegalArgumentException("Unsupported rotation: " + degrees);
        }

        public int getDegrees() {
            return degrees;
        }
    }

    protected final ExoPlayer exoPlayer;
    protected final VideoPlayerCallbacks events;
    private boolean isInitialized = false;

    public ExoPlayerEventListener(ExoPlayer exoPlayer, VideoPlayerCallbacks events) {
        this.exoPlayer = exoPlayer;
        this.events = events;
    }

    /** Reports the video's size, duration and rotation as the player gives them. */
    protected void sendInitialized() {
        VideoSize videoSize = exoPlayer.getVideoSize();
        events.onInitialized(
                videoSize.width,
                videoSize.height,
                exoPlayer.getDuration(),
                videoSize.unappliedRotationDegrees);
    }

    /** The first time the player is ready, the callbacks are told it is initialized. */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY && !isInitialized) {
            isInitialized = true;
            sendInitialized();
        }
    }
}
