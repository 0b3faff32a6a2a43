/*
 * Immutable TOTP settings made of an algorithm name, a password length and a time step in seconds,
 * with equality, hashing and printing over all three. Only algorithm is null-checked; the two ints
 * take any value, including zero or negatives, since nothing here validates them.
 */
package bridge;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeTotpParameters {
    public final String algorithm;
    public final int passwordLength;
    public final int timeStepSeconds;

    public BridgeTotpParameters(String algorithm, int passwordLength, int timeStepSeconds) {
        Intrinsics.checkNotNullParameter(algorithm, "algorithm");
        this.algorithm = algorithm;
        this.passwordLength = passwordLength;
        this.timeStepSeconds = timeStepSeconds;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BridgeTotpParameters)) return false;
        BridgeTotpParameters it = (BridgeTotpParameters) other;
        if (!Intrinsics.areEqual(this.algorithm, it.algorithm)) return false;
        if (this.passwordLength != it.passwordLength) return false;
        if (this.timeStepSeconds != it.timeStepSeconds) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // With algorithm hash A, length 6 and step 30 the result is 31 * (31 * A + 6) + 30 = 961A
        // + 216, wrapping on overflow.
        int result = this.algorithm.hashCode();
        result = 31 * result + Integer.hashCode(this.passwordLength);
        result = 31 * result + Integer.hashCode(this.timeStepSeconds);
        return result;
    }

    @Override
    public String toString() {
        return "BridgeTotpParameters(algorithm=" + this.algorithm + ", passwordLength=" + this.passwordLength + ", timeStepSeconds=" + this.timeStepSeconds + ")";
    }
}
