/*
 * Checks that AccountVerifier runs its callback with the stored account id only when the stored
 * session matches the caller's token and holds a well-formed id. Sessions are written through the
 * session storage channel of a launched MainActivity. Every other case must throw
 * IllegalStateException: a changed token, a malformed id, an empty token or a deleted session.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.selnedor.dorbedex.MainActivity;
import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class AccountVerifierTest {
    /**
     * Runs before each test, ahead of launching the activity.
     */
    @Before
    public void keystore() {
        Dart.freshKeystore();
    }

    private static void store(DartExecutor dart, String session) {
        Dart.call(dart, "app.example/session_storage", "write", Dart.args("value", session)).value();
    }

    @Test
    public void runsWithTheStoredIdOnlyForTheStoredTokenAndAWellFormedId() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Context context = controller.get();
            DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
            // A 24-character lowercase hex id with token-1 is the one accepted shape.
            store(dart, "{\"id\":\"0123456789abcdef01234567\",\"accessToken\":\"token-1\"}");
            // On a match, the callback gets the stored id and its return value is returned
            // unchanged.
            assertEquals("ran for 0123456789abcdef01234567",
                    AccountVerifier.verifyAccount(context, "token-1", id -> "ran for " + id));

            // The first argument is only the assertion's failure text; the case fails because
            // token-2 differs from the stored token.
            assertThrows("Account changed", IllegalStateException.class,
                    () -> AccountVerifier.verifyAccount(context, "token-2", id -> id));
            // Uppercase hex is rejected even though the token matches.
            store(dart, "{\"id\":\"0123456789ABCDEF01234567\",\"accessToken\":\"token-1\"}");
            assertThrows(IllegalStateException.class, () -> AccountVerifier.verifyAccount(context, "token-1", id -> id));
            // A 23-character id with an empty token is rejected, even when the empty token is the
            // one passed in.
            store(dart, "{\"id\":\"0123456789abcdef0123456\",\"accessToken\":\"\"}");
            assertThrows(IllegalStateException.class, () -> AccountVerifier.verifyAccount(context, "", id -> id));
            // With the session deleted there is nothing to verify, so the call throws.
            Dart.call(dart, "app.example/session_storage", "delete", null);
            assertThrows(IllegalStateException.class, () -> AccountVerifier.verifyAccount(context, "token-1", id -> id));
        }
    }
}
