// Stand-in for Media3's androidx.media3.common.VideoSize (androidx.media3:media3-common; no
// reachable registry serves it).
package androidx.media3.common;

/** The size of a video in pixels, and the rotation the player has not applied to it. */
public final class VideoSize {
    /** The size of a video whose size is not known yet. */
    public static final VideoSize UNKNOWN = new VideoSize(0, 0);

    public final int width;
    public final int height;
    /** Clockwise rotation (0, 90, 180 or 270) that must still be applied to show the video upright. */
    public final int unappliedRotationDegrees;

    public VideoSize(int width, int height) {
        this(width, height, 0);
    }

    public VideoSize(int width, int height, int unappliedRotationDegrees) {
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = unappliedRotationDegrees;
    }
}
