/*
 * Groups a list of CurrencyInternal entries with an Instant, giving the pair equals, hashCode and
 * toString. Both fields must be non-null; the list is kept by reference, so its equality and hash
 * follow whatever it holds at call time.
 */
package bridge;

import java.time.Instant;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CurrencyConversionsInternal {
    public final Instant timestampMs;
    public final List<CurrencyInternal> currencies;

    public CurrencyConversionsInternal(Instant timestampMs, List<CurrencyInternal> currencies) {
        Intrinsics.checkNotNullParameter(timestampMs, "timestampMs");
        Intrinsics.checkNotNullParameter(currencies, "currencies");
        this.timestampMs = timestampMs;
        this.currencies = currencies;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CurrencyConversionsInternal)) return false;
        CurrencyConversionsInternal it = (CurrencyConversionsInternal) other;
        if (!Intrinsics.areEqual(this.timestampMs, it.timestampMs)) return false;
        if (!Intrinsics.areEqual(this.currencies, it.currencies)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The result is 31 * timestampMs.hashCode() + currencies.hashCode(), and the list hash is
        // built from each CurrencyInternal's hashCode in order.
        int result = this.timestampMs.hashCode();
        result = 31 * result + this.currencies.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The list prints through its own toString, which calls toString on each CurrencyInternal
        // in turn.
        return "CurrencyConversionsInternal(timestampMs=" + this.timestampMs + ", currencies=" + this.currencies + ")";
    }
}
