/*
 * Matches the device call log against a list of contacts and reports the most recent connected
 * call for each contact. collectContactEvents picks a region and normalises every contact number
 * to E.164 through normalizePhone. It then groups contacts by that number. Each call-log row is
 * normalised the same way and passed to recordCallEvent, which updates a shared events map keyed
 * by contact id. A missing call-log permission leaves the result empty, while query or cursor
 * errors are reported in a failed list. The result also carries the current permission status.
 */
package app.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CallLogReader {
    public final Context context;

    public CallLogReader(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    // Returns the number in E.164 form, or null when it contains letters or cannot be normalised.
    public static final String normalizePhone(String region, String phone) throws IOException {
        // Any letter rejects the whole input, so a number written with letters never matches a
        // contact.
        for (int i = 0; i < phone.length(); ++i)
            if (Character.isLetter(phone.charAt(i))) return null;
        // The platform formatter handles numbers it can parse for the region; the manual path
        // below runs only when it returns null.
        String formatted = PhoneNumberUtils.formatNumberToE164(phone, region);
        if (formatted == null) {
            String digits = null;
            // Only input that starts with a plus after trimming gets the fallback; a local number
            // the formatter rejects yields null. Digits are collected from the untrimmed string,
            // which drops spaces, dashes and brackets.
            if (StringsKt.startsWith(StringsKt.trim(phone).toString(), "+", false)) {
                StringBuilder b = new StringBuilder();
                for (int i = 0, l = phone.length(); i < l; ++i) {
                    char c = phone.charAt(i);
                    if (Character.isDigit(c)) b.append(c);
                }
                // For example "+12 345-678" gives "+12345678", nine characters including the plus,
                // which passes; seven or fewer digits, or more than fifteen, give null.
                String candidate = "+" + b;
                // Accept 8 to 15 digits after the plus sign.
                digits = candidate.length() >= 9 && candidate.length() < 17 ? candidate : null;
            }
            return digits;
        }
        return formatted;
    }

    /**
     * Records one call-log row. Each contact whose normalised number equals the row's number gets
     * an event when this call is newer than the one already stored for that contact id. byPhone
     * maps a normalised number to the contact maps sharing it; events maps a contact id to a map
     * with contactId, phone, at and source. A number that does not normalise, or matches no
     * contact, changes nothing.
     */
    @SuppressWarnings("unchecked")
    public static final void recordCallEvent(
            long now,
            Map byPhone,
            Map events,
            String region,
            String rawNumber,
            long at,
            String source
    ) throws IOException {
        // Rows without a date or dated in the future are ignored.
        if (at <= 0L || at > now) return;
        // A null result is looked up as a key too; collectContactEvents fills byPhone only from
        // non-null numbers, so the lookup finds nothing.
        String norm = normalizePhone(region, rawNumber);
        List people = (List) byPhone.get(norm);

        Iterable matches = people != null ? people : CollectionsKt.emptyList();

        Iterator iterator = matches.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            Map person = (Map) element;

            String id = (String) MapsKt.getValue(person, "id");
            Map current = (Map) events.get(id);
            // The stored time is read back from the event map; anything other than a Long counts
            // as 0, so the first call for a contact always gets stored.
            Object previous = current != null ? current.get("at") : null;
            Long previousAt = previous instanceof Long ? (Long) previous : null;
            // Only a strictly newer call replaces the stored one. With rows read newest first,
            // calls at 900 then 800 keep 900, and an equal time does not overwrite. Re-putting an
            // existing key keeps its position in the LinkedHashMap.
            if (at > (previousAt != null ? (long) previousAt : 0L))
                events.put(id, MapsKt.mapOf(new Pair[]{
                        TuplesKt.to("contactId", id),
                        TuplesKt.to("phone", MapsKt.getValue(person, "phone")),
                        TuplesKt.to("at", at),
                        TuplesKt.to("source", source)
                }));
        }
    }

    /**
     * Checks a runtime permission for this context; the call-log read and permissionStatus both go
     * through it.
     */
    public final boolean hasPermission(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a map with "events" (one latest call per contact, in the order contacts first got an
     * event), "failed" (holding "calls" when reading the log failed) and "permissions". Contacts
     * need a non-blank id and a number that normalises. includeCalls false, no matchable contacts
     * or a missing permission all give no events and no failures.
     */
    @SuppressWarnings("unchecked")
    public final Map collectContactEvents(
            final List contacts,
            final boolean includeCalls,
            boolean ignoredLegacySmsFlag
    ) throws IOException {
        Intrinsics.checkNotNullParameter(contacts, "contacts");

        // The region for parsing numbers is the network country, then the SIM country, then the
        // default locale, taking the first that is not blank.
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        String networkCountry = tm != null ? tm.getNetworkCountryIso() : null;

        String region = null;
        if (networkCountry != null && !StringsKt.isBlank(networkCountry)) {
            region = networkCountry;
        }
        if (region == null) {
            String simCountry = tm != null ? tm.getSimCountryIso() : null;
            region = null;
            if (simCountry != null && !StringsKt.isBlank(simCountry)) {
                region = simCountry;
            }
            if (region == null) {
                region = Locale.getDefault().getCountry();
            }
        }
        Intrinsics.checkNotNull(region);

        Locale root = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(root, "ROOT");
        // Upper-cased with the root locale so the conversion does not vary with the device
        // language.
        region = region.toUpperCase(root);
        Intrinsics.checkNotNullExpressionValue(region, "toUpperCase(...)");
        String callRegion = region;

        List validContacts = new ArrayList();
        Iterator contactIterator = contacts.iterator();
        while (contactIterator.hasNext()) {
            Object contact = contactIterator.next();
            // Contacts with a missing or blank id are dropped, since the id is the key for events.
            CharSequence id = (CharSequence) ((Map) contact).get("id");
            if (id != null && !StringsKt.isBlank(id)) {
                validContacts.add(contact);
            }
        }

        List normalized = new ArrayList();

        Iterator validIterator = validContacts.iterator();
        Object pairOrNull;
        while (validIterator.hasNext()) {
            Map it = (Map) validIterator.next();
            String phone = (String) it.get("phone");
            if (phone == null) {
                phone = "";
            }
            // Contact numbers use the same region as call-log numbers, so both sides are compared
            // in the same E.164 form.
            String norm = normalizePhone(callRegion, phone);
            if (norm != null) {
                pairOrNull = TuplesKt.to(norm, it);
            } else {
                pairOrNull = null;
            }
            Pair pair = (Pair) pairOrNull;
            if (pair != null) {
                normalized.add(pair);
            }
        }

        Map byPhone = new LinkedHashMap();
        Iterator pairIterator = normalized.iterator();

        List people;
        while (pairIterator.hasNext()) {
            Pair<?, ?> entry = (Pair) pairIterator.next();

            String norm = (String) entry.getFirst();

            Map person = (Map) entry.getSecond();

            // Contacts sharing one normalised number collect in the same list, so one call
            // produces an event for each of them.
            Object group = byPhone.get(norm);
            if (group == null) {
                people = new ArrayList();

                byPhone.put(norm, people);
                group = people;
            }

            people = (List) group;

            people.add(person);
        }

        Map events = new LinkedHashMap();
        List failed = new ArrayList();
        // Taken once so every row is compared with the same cutoff; rows dated after it are
        // ignored.
        long now = System.currentTimeMillis();

        if (!(byPhone.isEmpty())) {
            if (includeCalls) {
                if (hasPermission("android.permission.READ_CALL_LOG")) {
                    // Reads only incoming and outgoing calls (types 1 and 2) with a non-zero
                    // duration, newest first; recordCallEvent relies on that order to keep the
                    // latest call.
                    try {
                        // Any failure while reading the call log is reported as "calls" in the failed list.
                        Cursor cursor = context.getContentResolver().query(
                                CallLog.Calls.CONTENT_URI,
                                new String[]{"number", "date"},
                                "type IN (?, ?) AND duration > 0",
                                new String[]{"1", "2"},
                                "date DESC"
                        );
                        if (cursor != null) {
                            try {
                                Throwable closeCause = null;
                                try {
                                    // An interrupted thread stops reading and returns the events
                                    // found so far without reporting a failure.
                                    while (!Thread.currentThread().isInterrupted()) {
                                        if (!cursor.moveToNext()) {
                                            break;
                                        }
                                        String rawNumber = cursor.getString(0);
                                        if (rawNumber == null) {
                                            rawNumber = "";
                                        }

                                        long dateMs = cursor.getLong(1);
                                        // A row with no number becomes an empty string here; it
                                        // does not normalise and so matches nothing.
                                        recordCallEvent(now, byPhone, events, callRegion, rawNumber, dateMs, "phone_call");
                                    }
                                } catch (Throwable t) {
                                    // The cause is kept so closeFinally can attach a close error
                                    // to it; the rethrow then reaches the catch that records
                                    // "calls".
                                    closeCause = t;
                                    throw t;
                                } finally {
                                    CloseableKt.closeFinally(cursor, closeCause);
                                }
                            } catch (Exception e) {
                                failed.add("calls");
                            }
                        } else {
                            // A null cursor means the query could not run; report it as failed.
                            failed.add("calls");
                        }
                    } catch (Exception e) {
                        // Catches errors from the query call itself; a failure inside the cursor
                        // loop is already caught by the inner handler, so "calls" is added once.
                        failed.add("calls");
                    }
                }
            }
        }

        // Event values are copied into a list, and the permission map is read again at return
        // time.
        return MapsKt.mapOf(new Pair[]{
                TuplesKt.to("events", CollectionsKt.toList(events.values())),
                TuplesKt.to("failed", failed),
                TuplesKt.to("permissions", permissionStatus())
        });
    }

    /**
     * Reports whether the call-log permission is granted; "sms" is always false.
     */
    public final Map permissionStatus() {
        return MapsKt.mapOf(
                new Pair[]{
                        TuplesKt.to("calls", hasPermission("android.permission.READ_CALL_LOG")),
                        TuplesKt.to("sms", Boolean.FALSE),
                }
        );
    }
}
