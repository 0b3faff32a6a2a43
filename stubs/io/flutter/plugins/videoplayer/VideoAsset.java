// Stand-in for the Flutter video player plugin's io.flutter.plugins.videoplayer.VideoAsset
// (pub package video_player_android; no reachable registry serves its Android classes).
package io.flutter.plugins.videoplayer;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

/** A video to play: the media item that names it and the factory that loads it. */
public abstract class VideoAsset {
    public abstract MediaItem getMediaItem();

    public abstract MediaSource.Factory getMediaSourceFactory(Context context);
}
