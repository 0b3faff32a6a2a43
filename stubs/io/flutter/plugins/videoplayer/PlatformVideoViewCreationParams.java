// Stand-in for the Flutter video player plugin's
// io.flutter.plugins.videoplayer.PlatformVideoViewCreationParams (pub package
// video_player_android; no reachable registry serves its Android classes).
package io.flutter.plugins.videoplayer;

/** The arguments the Dart side sends when it creates a platform video view. */
public final class PlatformVideoViewCreationParams {
    private Long playerId;

    private PlatformVideoViewCreationParams() {
    }

    /** The id of the player whose video the view shows. */
    public Long getPlayerId() {
        return playerId;
    }

    /** Builds the parameters. */
    public static final class Builder {
        private Long playerId;

        public Builder setPlayerId(Long setterArg) {
            this.playerId = setterArg;
            return this;
        }

        public PlatformVideoViewCreationParams build() {
            PlatformVideoViewCreationParams params = new PlatformVideoViewCreationParams();
            params.playerId = playerId;
            return params;
        }
    }
}
