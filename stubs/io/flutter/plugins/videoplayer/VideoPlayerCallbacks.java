// Stand-in for the Flutter video player plugin's io.flutter.plugins.videoplayer.VideoPlayerCallbacks
// (pub package video_player_android; no reachable registry serves its Android classes).
package io.flutter.plugins.videoplayer;

/** What a video player reports back to the Dart side. */
public interface VideoPlayerCallbacks {
    /** The video is ready: its displayed size, its duration and the rotation still to apply. */
    void onInitialized(int width, int height, long durationInMs, int rotationCorrectionInDegrees);
}
