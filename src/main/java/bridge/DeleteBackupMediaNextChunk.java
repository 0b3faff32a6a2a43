/*
 * One chunk of media ids, each a byte array, paired with an optional termination Object, with
 * equals, hashCode and toString. The list must be non-null; termination may be null.
 */
package bridge;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteBackupMediaNextChunk {
    public final List<byte[]> chunk;
    public final Object termination;

    public DeleteBackupMediaNextChunk(List<byte[]> chunk, Object termination) {
        Intrinsics.checkNotNullParameter(chunk, "chunk");
        // The list is stored as given, not copied, so changes the caller makes to it afterward
        // alter this object's equality and hash.
        this.chunk = chunk;
        this.termination = termination;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DeleteBackupMediaNextChunk)) return false;
        DeleteBackupMediaNextChunk it = (DeleteBackupMediaNextChunk) other;
        if (!Intrinsics.areEqual(this.chunk, it.chunk)) return false;
        if (!Intrinsics.areEqual(this.termination, it.termination)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.chunk.hashCode();
        // A null termination adds 0 to the hash, matching CopyBackupMediaNextChunk.
        result = 31 * result + (this.termination == null ? 0 : this.termination.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "DeleteBackupMediaNextChunk(chunk=" + this.chunk + ", termination=" + this.termination + ")";
    }
}
