/*
 * Drives the secure crypto channel through a launched MainActivity as Dart would. Each test gets a
 * fresh keystore and activity, signs in by writing a session JSON to the session-storage channel,
 * then calls channel methods by name with key/value argument pairs. The peer is built directly
 * from SecureVault, SessionManager and PreKeyManager in its own vault namespace. Both ends of a
 * session therefore run in one process and exchange ciphertext bytes. Tests that need libsignal
 * call Libsignal.assumeLoads first. Some calls are dispatched without waiting, to show how
 * cancelled, queued and erasing commands are answered.
 */
package app.session;

import static org.junit.Assert.*;

import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.*;

import org.json.JSONObject;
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
import testsupport.Libsignal;

/** Each job of the secure crypto channel, driven as Dart would through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SecureCryptoChannelTest {
    private static final String CHANNEL = "ru.selnedor.dorbedex/secure_crypto_v2";
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;

    @Before
    public void start() {
        Dart.freshKeystore();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void stop() {
        controller.close();
    }

    /**
     * Returns the raw reply, so a test can read an error code or message instead of a value.
     */
    private Dart.Reply call(String method, Object... pairs) {
        return Dart.call(dart, CHANNEL, method, Dart.args(pairs));
    }

    private <T> T ok(String method, Object... pairs) {
        return call(method, pairs).value();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String key, String method, Object... pairs) {
        // Picks one key out of a map result; the caller's expected type decides the unchecked
        // cast.
        return (T) ((Map<?, ?>) ok(method, pairs)).get(key);
    }

    private static byte[] ciphertext(Map<String, String> encrypted) {
        // Encrypt results carry base64 text without line breaks, while decrypt calls take raw
        // bytes, so tests decode between the two.
        return Base64.decode(encrypted.get("ciphertext"), Base64.NO_WRAP);
    }

    private void signIn(String id, String token) throws Exception {
        // The session JSON holds the account id and access token; the erasure tests later pass
        // that token as the credential.
        String session = new JSONObject().put("id", id).put("accessToken", token).toString();
        Dart.call(dart, "app.example/session_storage", "write", Dart.args("value", session)).value();
    }

    /** A bundle as the server hands it out: the published keys with one one-time key. */
    private static Map<String, Object> served(Map<String, Object> bundle) {
        // A copy, so the bundle the caller holds keeps its list; the first one-time key is added
        // under the singular key a served bundle uses.
        Map<String, Object> served = new HashMap<>(bundle);
        served.put("oneTimePreKey", ((List<?>) bundle.get("oneTimePreKeys")).get(0));
        return served;
    }

    /** Bob's device: his own vault namespace, joined as the plugin joins it. */
    private static final class Peer {
        final SecureVault vault = new SecureVault(RuntimeEnvironment.getApplication(), "bob");
        final SessionManager sessions = new SessionManager(vault);
        /**
         * The peer registers as device 7 in its own vault namespace, so its keys and sessions stay
         * apart from the local vault.
         */
        final Map<String, Object> bundle = new PreKeyManager(vault).register(3, 7, "bob");
    }

    private Peer aliceTalksToBob() throws Exception {
        Libsignal.assumeLoads();
        signIn("alice", "token-a");
        // The local side provisions as device 5, the id the peer addresses in its own calls.
        ok("provision", "preKeyCount", 3, "signalDeviceId", 5);
        Peer bob = new Peer();
        // Establishing from the peer's served bundle means the first local message goes out as a
        // prekey message.
        ok("establishSession", "localUserId", "alice", "remoteUserId", "bob", "bundle", served(bob.bundle));
        return bob;
    }

    @Test
    public void provisionsAndManagesPreKeys() throws Exception {
        Libsignal.assumeLoads();
        signIn("alice", "token-a");
        Map<String, Object> bundle = ok("provision", "preKeyCount", 3, "signalDeviceId", 5);
        assertEquals(5, bundle.get("signalDeviceId"));
        for (String key : Arrays.asList("registrationId", "identityKey", "signedPreKey", "pqPreKey")) {
            assertNotNull(key, bundle.get(key));
        }
        assertEquals(3, ((List<?>) bundle.get("oneTimePreKeys")).size());
        // Ids 1 and 2 are marked as published before more keys are generated.
        ok("markPreKeysPublished", "ids", Arrays.asList(1, 2));
        Map<String, Object> topped = ok("generatePreKeys", "count", 4);
        assertEquals(4, ((List<?>) topped.get("oneTimePreKeys")).size());
        // removePreKey answers with the same map that cryptoStatus returns.
        Map<String, Object> status = ok("removePreKey", "id", 3);
        assertEquals(5, status.get("storedPreKeyCount"));
        assertEquals(3, status.get("pendingPreKeyCount"));
        assertEquals(status, ok("cryptoStatus"));
        ok("wipe");
        assertEquals(false, field("initialized", "cryptoStatus"));
    }

    @Test
    public void locksAndUnlocks() {
        // A lock sent while a code is being set cancels it.
        Dart.Reply cancelled = new Dart.Reply();
        // Dispatched without waiting, so the lock below arrives while the code is still being set.
        dart.dispatch(CHANNEL, new MethodCall("configureAccessCode", Dart.args("pin", "1234")), cancelled);
        // The cancelled code never took effect, so the lock reports nothing configured.
        assertEquals(false, field("configured", "lock"));
        assertEquals("Unlock cancelled", cancelled.await().errorMessage);
        assertEquals(true, field("configured", "configureAccessCode", "pin", "123456"));
        assertEquals(6, (int) field("codeLength", "lockStatus"));
        // A passphrase with maximumAttempts 3 replaces the six-digit code.
        ok("configurePin", "pin", "long password", "maximumAttempts", 3);
        assertEquals(true, field("locked", "lock"));
        assertEquals("Secure vault is locked", call("pendingEnvelopes").errorMessage);
        // One wrong passphrase leaves 2 of the 3 attempts.
        assertEquals(2, (int) field("remainingAttempts", "unlock", "pin", "wrong pass"));
        assertEquals(true, field("unlocked", "unlock", "pin", "long password"));
        assertEquals(false, field("configured", "removeAccessCode"));
    }

    @Test
    public void twoPartiesTalk() throws Exception {
        Libsignal.assumeLoads();
        signIn("alice", "token-a");
        Map<String, Object> aliceBundle = ok("provision", "preKeyCount", 3, "signalDeviceId", 5);
        Peer bob = new Peer();
        // Here the peer opens the session from the local bundle, so the first message arrives as a
        // prekey message from device 7.
        bob.sessions.processPreKeyBundle("bob", "alice", served(aliceBundle));
        Map<String, String> hello = bob.sessions.encryptToMap("bob", "alice", 5, "hi alice".getBytes());
        byte[] plain = field("plaintext", "decrypt", "localUserId", "alice", "remoteUserId", "bob", "remoteDeviceId", 7,
                "type", "prekey", "ciphertext", ciphertext(hello));
        assertEquals("hi alice", new String(plain));
        Map<String, String> reply = ok("encrypt", "localUserId", "alice", "remoteUserId", "bob",
                "remoteDeviceId", 7, "plaintext", "hi bob".getBytes());
        // Once a prekey message has been received, the local reply is a plain signal message.
        assertEquals("signal", reply.get("type"));
        assertEquals("hi bob", new String(bob.sessions.decryptCiphertext("bob", "alice", 5, "signal", ciphertext(reply))));
    }

    /**
     * Queues plaintext for the peer's device 7 under the given client envelope id.
     */
    private Map<String, String> queue(String id, String text) {
        return ok("encryptAndQueue", "localUserId", "alice", "remoteUserId", "bob", "remoteDeviceId", 7,
                "recipientDeviceId", "bob-phone", "clientEnvelopeId", id, "plaintext", text.getBytes());
    }

    @Test
    public void queuesAndStoresEnvelopes() throws Exception {
        Peer bob = aliceTalksToBob();
        Map<String, String> envelope = queue("e1", "one");
        // The peer has not answered yet, so the queued message is still a prekey message.
        assertEquals("prekey", envelope.get("type"));
        // Queuing the same id with the same text returns the stored envelope; different text under
        // that id is refused.
        assertEquals(envelope, queue("e1", "one"));
        assertEquals("Envelope id already used", call("encryptAndQueue", "localUserId", "alice", "remoteUserId", "bob",
                "remoteDeviceId", 7, "recipientDeviceId", "bob-phone", "clientEnvelopeId", "e1",
                "plaintext", "two".getBytes()).errorMessage);
        assertEquals(Collections.singletonList(envelope), field("envelopes", "pendingEnvelopes"));
        // Acknowledging removes the envelope from the pending list.
        ok("acknowledgeSent", "clientEnvelopeId", "e1");
        assertEquals(Collections.emptyList(), field("envelopes", "pendingEnvelopes"));
        // The peer must decrypt the prekey envelope first so that its next message is a signal
        // message.
        bob.sessions.decryptCiphertext("bob", "alice", 5, "prekey", ciphertext(envelope));
        Map<String, String> sent = bob.sessions.encryptToMap("bob", "alice", 5, "in".getBytes());
        Object[] store = {"localUserId", "alice", "remoteUserId", "bob", "remoteDeviceId", 7, "envelopeId", "in1",
                "type", "signal", "ciphertext", ciphertext(sent)};
        assertEquals("in", new String((byte[]) field("plaintext", "decryptAndStore", store)));
        // A repeat of the same incoming envelope returns the same plaintext again.
        assertEquals("in", new String((byte[]) field("plaintext", "decryptAndStore", store)));
        Object[] reused = store.clone();
        // Index 9 holds the value for "type", so this replays the id with a different message
        // type.
        reused[9] = "prekey";
        assertEquals("Incoming envelope id reused", call("decryptAndStore", reused).errorMessage);
        ok("forgetReceived", "envelopeId", "in1");
        // Once the stored copy is forgotten, the same ciphertext is no longer answered from
        // storage and fails.
        assertEquals("secure_crypto_failed", call("decryptAndStore", store).errorCode);
    }

    @Test
    public void sharesGroupMessages() throws Exception {
        Peer bob = aliceTalksToBob();
        // A random distribution id keeps group state from earlier tests out of this one.
        String group = UUID.randomUUID().toString();
        ok("acceptGroupDistribution", "remoteUserId", "bob", "remoteDeviceId", 7,
                "distribution", bob.sessions.createSenderKeyDistribution("bob", group));
        byte[] fromBob = bob.sessions.encryptGroupMessage("bob", group, "to all".getBytes());
        assertEquals("to all", new String((byte[]) field("plaintext", "decryptGroup", "remoteUserId", "bob",
                "remoteDeviceId", 7, "ciphertext", fromBob)));
        // The reverse direction needs the local distribution delivered to the peer, addressed from
        // device 5, before the peer can read a group message.
        bob.sessions.processDistribution("alice", 5,
                field("distribution", "createGroupDistribution", "localUserId", "alice", "distributionId", group));
        byte[] fromAlice = field("ciphertext", "encryptGroup", "localUserId", "alice", "distributionId", group,
                "plaintext", "back".getBytes());
        assertEquals("back", new String(bob.sessions.decryptGroupMessage("alice", 5, fromAlice)));
    }

    @Test
    public void keepsChatStateAndSafetyNumber() throws Exception {
        Peer bob = aliceTalksToBob();
        Map<String, String> first = queue("e1", "one");
        queue("e2", "two");
        byte[] state = "{\"pending\":[{\"id\":\"e2\"}]}".getBytes();
        // The chat state's pending list names only e2.
        ok("writeChatState", "localUserId", "alice", "localDeviceId", "alice-phone", "state", state);
        assertArrayEquals(state, field("state", "readChatState", "localUserId", "alice", "localDeviceId", "alice-phone"));
        // After that write only e2 is still pending, so saved state prunes the queue to the
        // envelopes it lists.
        List<Map<?, ?>> left = field("envelopes", "pendingEnvelopes");
        assertEquals(1, left.size());
        assertEquals("e2", left.get(0).get("clientEnvelopeId"));
        // The peer decrypts the first envelope so that it holds the local identity key before
        // computing the number.
        bob.sessions.decryptCiphertext("bob", "alice", 5, "prekey", ciphertext(first));
        // The peer computes with the arguments mirrored; both sides must get the same number.
        assertEquals(bob.sessions.computeSafetyNumber("bob", "bob-phone", "alice", 5, "alice-phone"),
                field("number", "safetyNumber", "localUserId", "alice", "localDeviceId", "alice-phone",
                        "remoteUserId", "bob", "remoteDeviceId", 7, "remoteAuthDeviceId", "bob-phone"));
    }

    @Test
    public void erasesAccountAndCancelsQueuedCommands() throws Exception {
        Libsignal.assumeLoads();
        signIn("alice", "token-a");
        ok("provision", "preKeyCount", 1, "signalDeviceId", 5);
        // The worker is busy deriving a code while the erasure and a command behind it are queued.
        Dart.Reply erase = new Dart.Reply(), queued = new Dart.Reply();
        // Nothing is awaited, so the erasure and the status request wait behind this call.
        dart.dispatch(CHANNEL, new MethodCall("configureAccessCode", Dart.args("pin", "1234")), new Dart.Reply());
        dart.dispatch(CHANNEL, new MethodCall("eraseAccount",
                Dart.args("credential", "token-a", "id", "r1", "userId", "alice")), erase);
        dart.dispatch(CHANNEL, new MethodCall("cryptoStatus", null), queued);
        assertEquals(true, ((Map<?, ?>) erase.await().value()).get("wiped"));
        assertEquals("Secret operation cancelled by erasure", queued.await().errorMessage);
        // After the erasure every call is refused until a new sign-in; with a new token the vault
        // starts uninitialised.
        assertEquals("Secret session is revoked", call("cryptoStatus").errorMessage);
        signIn("alice", "token-b");
        assertEquals(false, field("initialized", "cryptoStatus"));
    }

    @Test
    public void recoversPendingErasure() throws Exception {
        Libsignal.assumeLoads();
        signIn("alice", "token-a");
        ok("provision", "preKeyCount", 1, "signalDeviceId", 5);
        // A reconcile of a request older than this vault stays pending, with a proven owner.
        assertEquals(true, field("pending", "eraseAccount", "credential", "token-a", "id", "r1", "userId", "alice",
                "reconcile", true, "requestedAt", 1L));
        // While an erasure is pending, ordinary calls are refused with a recovery code; the
        // provisioned keys let it report canErase.
        assertEquals("secure_erasure_recovery_required", call("cryptoStatus").errorCode);
        assertEquals(true, field("canErase", "erasureRecoveryStatus"));
        ok("recoverAccountErasure", "credential", "token-a", "userId", "alice", "action", "eraseOwned");
        assertEquals(false, field("initialized", "cryptoStatus"));
        // Storage holding only a lock has no proven owner: it is set aside under a fresh namespace.
        ok("configureAccessCode", "pin", "1234");
        // This time the vault holds only the access code.
        assertEquals(true, field("pending", "eraseAccount", "credential", "token-a", "id", "r2", "userId", "alice"));
        assertEquals(false, field("canErase", "erasureRecoveryStatus"));
        signIn("alice", "token-b");
        // preserveUnknown answers after a sign-in with a new token, and the lock no longer shows
        // in the active namespace.
        assertEquals(true, field("preserved", "recoverAccountErasure", "credential", "token-b", "userId", "alice",
                "action", "preserveUnknown"));
        assertEquals(false, field("configured", "lockStatus"));
    }

    @Test
    public void resumesInterruptedWipeWithoutOwner() throws Exception {
        // The wipe was cut short: only a lock is left, which names no owner.
        ok("configureAccessCode", "pin", "1234");
        // The receipt marks a deletion in progress with music already erased; it is written
        // straight into the erasure preferences.
        String receipt = new JSONObject().put("id", "r1").put("userId", "alice").put("deleting", true)
                .put("musicErased", true).toString();
        RuntimeEnvironment.getApplication().getSharedPreferences("dorbedex_secret_erasure_main", 0)
                .edit().putString("pending", receipt).commit();
        // The next lockStatus call finds the lock gone, so the interrupted wipe was carried on.
        assertEquals(false, field("configured", "lockStatus"));
    }

    @Test
    public void setsAndClearsPrivacyScreen() {
        Window window = controller.get().getWindow();
        ok("setPrivacyScreen", "enabled", true);
        // Enabling sets FLAG_SECURE on the activity window; disabling clears it.
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        ok("setPrivacyScreen", "enabled", false);
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        try (ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Here the flag is set before the channel is used. Enabling and then disabling leaves
            // it set, because the channel only clears a flag it set itself.
            other.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            DartExecutor otherDart = other.get().getFlutterEngine().getDartExecutor();
            Dart.call(otherDart, CHANNEL, "setPrivacyScreen", Dart.args("enabled", true)).value();
            Dart.call(otherDart, CHANNEL, "setPrivacyScreen", Dart.args("enabled", false)).value();
            assertTrue((other.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        }
    }

    @Test
    public void mapsErrorsForDart() throws Exception {
        Peer bob = aliceTalksToBob();
        // An unknown method name is answered as not implemented, not as an error.
        assertTrue(call("noSuchMethod").notImplemented);
        new PreKeyManager(bob.vault).clear();
        // Clearing and registering again gives the peer a new identity, so the stored session no
        // longer matches its bundle.
        Map<String, Object> renewed = new PreKeyManager(bob.vault).register(3, 7, "bob");
        assertEquals("secure_identity_changed", call("establishSession", "localUserId", "alice", "remoteUserId", "bob",
                "bundle", served(renewed)).errorCode);
        // A local user id other than the signed-in account is refused, with a message naming the
        // ownership mismatch.
        Dart.Reply other = call("encrypt", "localUserId", "mallory", "remoteUserId", "bob", "remoteDeviceId", 7,
                "plaintext", "x".getBytes());
        assertEquals("secure_crypto_failed", other.errorCode);
        assertEquals("Secure vault belongs to another account", other.errorMessage);
    }
}
