/*
 * Carries one chunk of backup media copy outcomes plus an optional termination value, with
 * value-based equals, hashCode and toString. The chunk list is required, while termination is an
 * untyped Object that may be null; lists compare element by element in order through List.equals.
 */
package bridge;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CopyBackupMediaNextChunk {
    public final List<BridgeCopyBackupMediaOutcome> chunk;
    public final Object termination;

    public CopyBackupMediaNextChunk(List<BridgeCopyBackupMediaOutcome> chunk, Object termination) {
        Intrinsics.checkNotNullParameter(chunk, "chunk");
        this.chunk = chunk;
        this.termination = termination;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CopyBackupMediaNextChunk)) return false;
        CopyBackupMediaNextChunk it = (CopyBackupMediaNextChunk) other;
        if (!Intrinsics.areEqual(this.chunk, it.chunk)) return false;
        if (!Intrinsics.areEqual(this.termination, it.termination)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.chunk.hashCode();
        // A null termination adds 0, so a chunk with no termination hashes to the list hash times
        // 31.
        result = 31 * result + (this.termination == null ? 0 : this.termination.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CopyBackupMediaNextChunk(chunk=" + this.chunk + ", termination=" + this.termination + ")";
    }
}
