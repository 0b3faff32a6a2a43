/*
 * Drives the session storage method channel of a freshly launched MainActivity. Calls go through
 * Dart.call, whose reply carries either a value or an errorCode. The keystore is reset before the
 * activity starts, and the activity is closed after each test. One test checks the native
 * SessionStorage.Companion helpers against what the channel wrote: readSession, and the revocation
 * receipt handled by consumeRevocation and checkRevocation.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.selnedor.dorbedex.MainActivity;
import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class SessionStorageTest {
    private static final String CHANNEL = "app.example/session_storage";
    /**
     * Revoke compares its credential argument with this JSON's "accessToken", and readSession
     * hands the parsed JSON, including "id", to its callback.
     */
    private static final String SESSION = "{\"id\":\"0123456789abcdef01234567\",\"accessToken\":\"token-1\"}";

    private ActivityController<MainActivity> controller;
    private DartExecutor dart;

    @Before
    public void launch() {
        // The keystore is reset before setup, so the engine's storage starts with no keys from an
        // earlier test.
        Dart.freshKeystore();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void close() {
        controller.close();
    }

    private Dart.Reply call(String method, Object arguments) {
        return Dart.call(dart, CHANNEL, method, arguments);
    }

    @Test
    public void writeReadRevokeAndDelete() {
        assertNull(call("write", Dart.args("value", SESSION)).value());
        assertEquals(SESSION, call("read", null).value());
        // A credential that does not match returns null and leaves the session in place, so the
        // next revoke still finds it.
        assertNull(call("revoke", Dart.args("credential", "wrong")).value());
        // A matching credential returns a non-null receipt and clears the session, so the
        // following read gives null.
        String receipt = call("revoke", Dart.args("credential", "token-1")).value();
        assertNotNull(receipt);
        assertNull(call("read", null).value());

        assertNull(call("write", Dart.args("value", SESSION)).value());
        // Delete also clears the session, but it gives no receipt.
        assertNull(call("delete", null).value());
        assertNull(call("read", null).value());
    }

    @Test
    public void refusesMissingOversizedValuesAndBlankCredentials() {
        // A missing "value" argument fails with session_storage_failed. So does 131073 characters,
        // while 131072 (128 × 1024) is accepted, so the limit is inclusive.
        assertEquals("session_storage_failed", call("write", null).errorCode);
        assertEquals("session_storage_failed", call("write", Dart.args("value", "x".repeat(131_073))).errorCode);
        assertNull(call("write", Dart.args("value", "{\"id\":\"a\"}")).value());
        // The stored session has no accessToken, so optString gives "" and a blank credential must not match it.
        assertNull(call("revoke", Dart.args("credential", " ")).value());
        assertEquals("{\"id\":\"a\"}", call("read", null).value());
        assertNull(call("write", Dart.args("value", "x".repeat(131_072))).value());
    }

    @Test
    public void revocationResetsOnceAndOnlyWithoutNewerSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger resets = new AtomicInteger();
        call("write", Dart.args("value", SESSION));
        // readSession returns whatever its callback makes of the stored account. After the revoke
        // there is no account, and it returns null.
        assertEquals("0123456789abcdef01234567",
                SessionStorage.Companion.readSession(context, account -> account.optString("id")));
        String receipt = call("revoke", Dart.args("credential", "token-1")).value();
        assertNull(SessionStorage.Companion.readSession(context, account -> account));

        // A receipt that does not match is refused, with no reset. checkRevocation then runs the
        // reset once and returns true. The real receipt, offered afterwards, is already used, so
        // the count stays at 1.
        assertFalse(SessionStorage.Companion.consumeRevocation(context, "other", () -> { resets.incrementAndGet(); return null; }));
        assertTrue(SessionStorage.Companion.checkRevocation(context, () -> { resets.incrementAndGet(); return null; }));
        assertFalse(SessionStorage.Companion.consumeRevocation(context, receipt, () -> { resets.incrementAndGet(); return null; }));
        assertEquals(1, resets.get());

        // A session written after the revoke drops the receipt, so no reset runs for it.
        call("write", Dart.args("value", SESSION));
        receipt = call("revoke", Dart.args("credential", "token-1")).value();
        call("write", Dart.args("value", SESSION));
        // The receipt from the second revoke no longer counts once a new session is written, so
        // consumeRevocation refuses it and the count stays at 1.
        assertFalse(SessionStorage.Companion.consumeRevocation(context, receipt, () -> { resets.incrementAndGet(); return null; }));
        assertEquals(1, resets.get());
    }
}
