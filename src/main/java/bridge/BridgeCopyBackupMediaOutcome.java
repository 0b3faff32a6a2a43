/*
 * Pairs a backup media id, held as a raw byte array, with the result of copying that media, and
 * gives the pair equals, hashCode and toString. The constructor rejects null for both fields and
 * stores the array as passed, so later writes to it by the caller show through this object.
 */
package bridge;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeCopyBackupMediaOutcome {
    public final byte[] mediaId;
    public final BridgeCopyBackupMediaResult result;

    public BridgeCopyBackupMediaOutcome(byte[] mediaId, BridgeCopyBackupMediaResult result) {
        Intrinsics.checkNotNullParameter(mediaId, "mediaId");
        Intrinsics.checkNotNullParameter(result, "result");
        this.mediaId = mediaId;
        this.result = result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BridgeCopyBackupMediaOutcome)) return false;
        BridgeCopyBackupMediaOutcome it = (BridgeCopyBackupMediaOutcome) other;
        if (!Intrinsics.areEqual(this.mediaId, it.mediaId)) return false;
        if (!Intrinsics.areEqual(this.result, it.result)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The array is hashed by content, then combined as 31 * arrayHash + resultHash.
        int result = Arrays.hashCode(this.mediaId);
        result = 31 * result + this.result.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString renders the id as its byte values, such as [1, 2], not the array's
        // identity.
        return "BridgeCopyBackupMediaOutcome(mediaId=" + Arrays.toString(this.mediaId) + ", result=" + this.result + ")";
    }
}
