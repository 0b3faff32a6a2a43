/*
 * Holds raw TOTP key bytes together with the BridgeTotpParameters used with them, and supplies
 * equals, hashCode and toString over both.
 */
package bridge;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class BridgePendingTotpKey {
    public final byte[] key;
    public final BridgeTotpParameters parameters;

    public BridgePendingTotpKey(byte[] key, BridgeTotpParameters parameters) {
        // Both arguments must be non-null, and the array is kept by reference, not copied.
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(parameters, "parameters");
        this.key = key;
        this.parameters = parameters;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BridgePendingTotpKey)) return false;
        BridgePendingTotpKey it = (BridgePendingTotpKey) other;
        if (!Intrinsics.areEqual(this.key, it.key)) return false;
        if (!Intrinsics.areEqual(this.parameters, it.parameters)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Key bytes are hashed by content, so two instances built from separate arrays with equal
        // bytes get the same hash before the parameters hash is folded in with multiplier 31.
        int result = Arrays.hashCode(this.key);
        result = 31 * result + this.parameters.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BridgePendingTotpKey(key=" + Arrays.toString(this.key) + ", parameters=" + this.parameters + ")";
    }
}
