// Stand-in for the Flutter video player plugin's io.flutter.plugins.videoplayer.VideoPlayerOptions
// (pub package video_player_android; no reachable registry serves its Android classes).
package io.flutter.plugins.videoplayer;

/** Options the Dart side gives a video player; this project reads none of them. */
public class VideoPlayerOptions {
}
