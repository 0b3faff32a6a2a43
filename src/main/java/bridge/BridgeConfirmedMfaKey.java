/*
 * Immutable value holding a confirmed MFA key's integer id, its metadata and its kind, with
 * value-based equals, hashCode and toString over all three fields. The constructor rejects null
 * metadata or kind, so hashCode can call their hashCode directly.
 */
package bridge;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeConfirmedMfaKey {
    public final int id;
    public final BridgeMfaMetadata metadata;
    public final BridgeMfaKeyKind kind;

    public BridgeConfirmedMfaKey(int id, BridgeMfaMetadata metadata, BridgeMfaKeyKind kind) {
        Intrinsics.checkNotNullParameter(metadata, "metadata");
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.id = id;
        this.metadata = metadata;
        this.kind = kind;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BridgeConfirmedMfaKey)) return false;
        BridgeConfirmedMfaKey it = (BridgeConfirmedMfaKey) other;
        // The int id is compared by value, while metadata and kind go through Intrinsics.areEqual,
        // which delegates to their equals.
        if (this.id != it.id) return false;
        if (!Intrinsics.areEqual(this.metadata, it.metadata)) return false;
        if (!Intrinsics.areEqual(this.kind, it.kind)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.id);
        // For id 2 the hash starts at 2, becomes 62 plus the metadata hash, then 31 times that
        // plus the kind hash, wrapping on int overflow.
        result = 31 * result + this.metadata.hashCode();
        result = 31 * result + this.kind.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BridgeConfirmedMfaKey(id=" + this.id + ", metadata=" + this.metadata + ", kind=" + this.kind + ")";
    }
}
