/*
 * Compares two share maps by their order value read as a long; a missing or non-numeric order
 * compares as Long.MAX_VALUE.
 */
package app.session;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

// Orders share entries by "order"; entries without a numeric order go last.
public final class ShareOrderComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Object first = ((Map) a).get("order");
        Number firstOrder = first instanceof Number ? (Number) first : null;
        // Example: an order of 5 against a missing order compares 5 with Long.MAX_VALUE, so the
        // missing one goes later; two missing orders compare equal.
        Long firstValue = firstOrder != null ? firstOrder.longValue() : Long.MAX_VALUE;
        Object second = ((Map) b).get("order");
        Number secondOrder = second instanceof Number ? (Number) second : null;
        return ComparisonsKt.compareValues(firstValue, secondOrder != null ? secondOrder.longValue() : Long.MAX_VALUE);
    }
}
