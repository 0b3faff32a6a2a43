/*
 * Associates a base string with an untyped list of conversions, and compares, hashes and prints by
 * both; neither may be null.
 */
package bridge;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CurrencyInternal {
    public final String base;
    /**
     * Raw List, so element types aren't checked and equality and hashing rely on whatever equals
     * and hashCode the elements have.
     */
    public final List conversions;

    public CurrencyInternal(String base, List conversions) {
        Intrinsics.checkNotNullParameter(base, "base");
        Intrinsics.checkNotNullParameter(conversions, "conversions");
        this.base = base;
        this.conversions = conversions;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CurrencyInternal)) return false;
        CurrencyInternal it = (CurrencyInternal) other;
        if (!Intrinsics.areEqual(this.base, it.base)) return false;
        if (!Intrinsics.areEqual(this.conversions, it.conversions)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.base.hashCode();
        // Equal bases with equal elements in the same order compare and hash the same; the same
        // elements in another order do not.
        result = 31 * result + this.conversions.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CurrencyInternal(base=" + this.base + ", conversions=" + this.conversions + ")";
    }
}
