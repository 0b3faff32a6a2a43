// Stand-in for Media3's androidx.media3.common.MediaItem (androidx.media3:media3-common; no
// reachable registry serves it).
package androidx.media3.common;

import android.net.Uri;

/** A piece of media a player can play, known by its URI. */
public final class MediaItem {
    /** Where the media is loaded from. */
    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(new LocalConfiguration(Uri.parse(uri)));
    }
}
