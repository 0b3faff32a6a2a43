/*
 * Drives the contact-history method channel through a launched MainActivity under Robolectric, and
 * calls CallLogReader's static helpers directly. One in-memory SQLite provider answers both the
 * contacts and the call-log authorities. Each test starts from a fresh keystore, registers that
 * provider, sets the network country and then launches the activity. Rows go in through Rows.add
 * before the channel call that reads them. Permissions are granted on the shadow application, so
 * each test controls which reads are allowed.
 */
package app.session;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import ru.selnedor.dorbedex.MainActivity;
import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class ContactHistoryTest {
    private static final String CH = "chat.dorbedex.com/contact_history";

    /** The contacts and call-log providers: SQL tables that run the reader's own selection. */
    public static class Rows extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, so every provider instance, and
         * so every test, starts with empty tables; close() in the test class shuts it only after
         * the activity is closed.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // Column order fixes the positional order add() must follow: data rows are
            // (contact_id, display_name, data1) and call rows are (number, date, type, duration).
            db.execSQL("CREATE TABLE data (contact_id TEXT, display_name TEXT, data1 TEXT)");
            db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER, duration INTEGER)");
            return true;
        }

        /**
         * The reader's projection, selection and arguments go straight to SQLite, so its column
         * names and WHERE clause must match these tables. The caller's sort order is used only for
         * call_log; data is always sorted by display_name.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            boolean calls = uri.getAuthority().equals("call_log");
            return db.query(calls ? "calls" : "data", p, s, a, null, null, calls ? order : "display_name");
        }

        void add(String table, Object... row) {
            // Builds one placeholder per value: a four-value row gives "?" plus ",?" three times,
            // "(?,?,?,?)". At least one value is needed, because repeat with a negative count
            // throws.
            db.execSQL("INSERT INTO " + table + " VALUES (?" + ",?".repeat(row.length - 1) + ")", row);
        }

        /**
         * Only query is served; the write methods answer null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    private Rows rows;
    private Application app;

    @Before
    public void launch() {
        Dart.freshKeystore();
        app = RuntimeEnvironment.getApplication();
        // The same Rows instance is registered under the contacts authority and under "call_log",
        // so both URIs query one database.
        rows = Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
        ShadowContentResolver.registerProviderInternal("call_log", rows);
        // The read test expects local 8-prefixed numbers to match +7 contacts with this country
        // set.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("ru");
        // setup() runs the activity through create, start and resume, so the Flutter engine and
        // its channels exist before dart is taken from it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void close() {
        controller.close();
        rows.db.close();
    }

    @Test
    public void statusAndPhonebook() {
        shadowOf(app).grantPermissions(READ_CALL_LOG);
        // With only the call-log permission granted, status reports calls as allowed and sms as
        // not, and phonebook is refused.
        assertEquals(Map.of("calls", true, "sms", false), Dart.call(dart, CH, "status", null).value());
        assertEquals("contacts_denied", Dart.call(dart, CH, "phonebook", null).errorCode);
        shadowOf(app).grantPermissions(READ_CONTACTS);
        // Both rows share contact id 7. The TEXT column stores the integer as "7", which is why
        // the expected maps carry the id as a string.
        rows.add("data", 7, "Ann", "+7 912 345-67-89");
        rows.add("data", 7, "Ann", "84951234567");
        // Phonebook returns one entry per phone row, with each number exactly as stored and not
        // normalised.
        assertEquals(List.of(Map.of("id", "7", "name", "Ann", "phone", "+7 912 345-67-89"),
                        Map.of("id", "7", "name", "Ann", "phone", "84951234567")),
                Dart.call(dart, CH, "phonebook", null).value());
    }

    @Test
    public void requestAsksOnceAndAnswersOnResult() {
        Dart.Reply pending = new Dart.Reply();
        // dispatch does not wait: pending holds the answer until the permission result arrives.
        dart.dispatch(CH, new MethodCall("request", Dart.args("source", "calls")), pending);
        // While that first request is open, a second one is answered with busy at once.
        assertEquals("busy", Dart.call(dart, CH, "request", Dart.args("source", "calls")).errorCode);
        assertEquals("invalid_source", Dart.call(dart, CH, "request", Dart.args("source", "sms")).errorCode);
        // Only READ_CALL_LOG was requested from the activity.
        assertArrayEquals(new String[]{READ_CALL_LOG},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        // The grant is made before the result is delivered, and a grant result of 0 is
        // PackageManager.PERMISSION_GRANTED; the open request is then answered with the same
        // status map that status returns.
        shadowOf(app).grantPermissions(READ_CALL_LOG);
        controller.get().onRequestPermissionsResult(5842, new String[]{READ_CALL_LOG}, new int[]{0});
        assertEquals(Map.of("calls", true, "sms", false), pending.await().value());
    }

    @Test
    public void readReturnsNewestCallPerContact() {
        shadowOf(app).grantPermissions(READ_CALL_LOG);
        long now = System.currentTimeMillis();
        // Dates are offsets back from now, so the ordering holds whatever the clock reads. Types
        // follow the CallLog constants: 1 incoming, 2 outgoing, 3 missed.
        rows.add("calls", "89123456789", now - 5000, 1, 30);
        rows.add("calls", "+79123456789", now - 3000, 2, 10);
        rows.add("calls", "+79123456789", now - 1000, 3, 5);
        rows.add("calls", "+79123456789", now - 2000, 1, 0);
        rows.add("calls", "8 (495) 123-45-67", now - 9000, 2, 5);
        // Contact a normalises to +79123456789, the same number as the first four calls. Contact b
        // normalises to +74951234567, the same as "8 (495) 123-45-67".
        List<Object> contacts = List.of(Map.of("id", "a", "phone", "+7 912 345 67 89"),
                Map.of("id", "b", "phone", "+74951234567"));
        Map<String, Object> out = Dart.call(dart, CH, "read", Dart.args("contacts", contacts, "calls", true)).value();
        // For contact a, the newest rows are not chosen: the missed call at now-1000 and the
        // zero-length incoming call at now-2000. The outgoing call at now-3000 is reported. Each
        // event carries the contact's phone as the contact stored it, not the call-log spelling.
        assertEquals(List.of(
                Map.of("contactId", "a", "phone", "+7 912 345 67 89", "at", now - 3000, "source", "phone_call"),
                Map.of("contactId", "b", "phone", "+74951234567", "at", now - 9000, "source", "phone_call")),
                out.get("events"));
        assertEquals(List.of(), out.get("failed"));

        // 501 entries are refused before any lookup, so each entry needs only an id and no calls
        // flag is passed.
        assertEquals("too_many_contacts", Dart.call(dart, CH, "read",
                Dart.args("contacts", Collections.nCopies(501, Map.of("id", "a")))).errorCode);
    }

    @Test
    public void numberNormalisation() throws Exception {
        // The trunk prefix 8 in region RU becomes +7 once spaces, brackets and dashes are dropped.
        assertEquals("+79123456789", CallLogReader.normalizePhone("RU", "8 (912) 345-67-89"));
        assertNull(CallLogReader.normalizePhone("RU", "+7 912 CALL-ME"));
        // Numbers no region knows: a plus and 8 to 15 digits are kept as they are.
        assertEquals("+99912345", CallLogReader.normalizePhone("RU", " +999 123-45"));
        // Seven digits after the plus, one under the kept range.
        assertNull(CallLogReader.normalizePhone("RU", "+9991234"));
        // Sixteen digits, one over the range.
        assertNull(CallLogReader.normalizePhone("RU", "+9991234567890123"));
        // Five digits with no plus and no region match give null.
        assertNull(CallLogReader.normalizePhone("RU", "12345"));
    }

    @Test
    public void newestCallChoice() throws Exception {
        Map<String, Object> events = new HashMap<>();
        // One normalised number maps to two contacts, so one call fans out into one event per
        // contact, keyed by contact id.
        Map<String, Object> byPhone = Map.of("+79123456789",
                List.of(Map.of("id", "a", "phone", "p1"), Map.of("id", "b", "phone", "p2")));
        // Arguments are now (100), the contact map, the output map, the region, the raw number,
        // the call time and the source label.
        CallLogReader.recordCallEvent(100, byPhone, events, "RU", "89123456789", 50, "x");
        // A call at the same time does not replace the stored one: only a strictly newer call
        // wins.
        CallLogReader.recordCallEvent(100, byPhone, events, "RU", "89123456789", 50, "tie");
        CallLogReader.recordCallEvent(100, byPhone, events, "RU", "89123456789", 40, "older");
        // A call at 101 lies after now (100) and is skipped.
        CallLogReader.recordCallEvent(100, byPhone, events, "RU", "89123456789", 101, "future");
        // The event takes the contact's own phone (p2), not the dialled number, and stores the
        // time as a long.
        assertEquals(Map.of("contactId", "b", "phone", "p2", "at", 50L, "source", "x"), events.get("b"));
        assertEquals("x", ((Map<?, ?>) events.get("a")).get("source"));
        CallLogReader.recordCallEvent(100, byPhone, events, "RU", "89123456789", 60, "newer");
        assertEquals("newer", ((Map<?, ?>) events.get("a")).get("source"));
    }
}
