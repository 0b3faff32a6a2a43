/*
 * Immutable name and creation Instant describing an MFA key, compared, hashed and printed by both
 * fields, each required non-null by the constructor.
 */
package bridge;

import java.time.Instant;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeMfaMetadata {
    public final String name;
    public final Instant createdAt;

    public BridgeMfaMetadata(String name, Instant createdAt) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(createdAt, "createdAt");
        this.name = name;
        this.createdAt = createdAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BridgeMfaMetadata)) return false;
        BridgeMfaMetadata it = (BridgeMfaMetadata) other;
        if (!Intrinsics.areEqual(this.name, it.name)) return false;
        if (!Intrinsics.areEqual(this.createdAt, it.createdAt)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.name.hashCode();
        // The result is 31 * name.hashCode() + createdAt.hashCode(); two metadata values with the
        // same name but Instants a nanosecond apart compare unequal.
        result = 31 * result + this.createdAt.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // createdAt prints in Instant's ISO-8601 form.
        return "BridgeMfaMetadata(name=" + this.name + ", createdAt=" + this.createdAt + ")";
    }
}
