/*
 * Exercises PinManager directly against the Robolectric application, with a fresh keystore and the
 * "app_lock" namespace in every test. All calls except resetSession and wipeState take a
 * generation read from getCurrentGeneration. Calls that hold a generation made stale by a reset or
 * mode change throw IllegalStateException. Outcomes are read back as keys of the getStatus map.
 * ShadowSystemClock moves time forward so the retry delay can be observed running down.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class PinManagerTest {
    private PinManager pins;

    @Before
    public void setUp() {
        Dart.freshKeystore();
        pins = new PinManager(RuntimeEnvironment.getApplication(), "app_lock");
    }

    /**
     * Builds a fresh status map for every lookup, so each assertion sees state after the latest
     * call.
     */
    private Object status(String key) {
        Map<String, Object> status = pins.getStatus();
        return status.get(key);
    }

    @Test
    public void singlePinLocksVerifiesAndClears() {
        // Setting a PIN leaves the session unlocked; only resetSession locks it.
        assertTrue(pins.setupSinglePin("1234", null, pins.getCurrentGeneration()));
        assertEquals(false, status("locked"));
        pins.resetSession();
        assertEquals(true, status("locked"));
        // A wrong PIN returns false rather than throwing.
        assertFalse(pins.verifyPin("9999", pins.getCurrentGeneration()));
        assertTrue(pins.verifyPin("1234", pins.getCurrentGeneration()));
        assertEquals(false, status("locked"));
        // Clearing needs the current PIN, and it turns the lock off entirely.
        assertTrue(pins.clearSinglePin("1234", pins.getCurrentGeneration()));
        assertEquals(false, status("enabled"));
    }

    @Test
    public void dualPinUnlocksHiddenModeUntilExit() {
        long generation = pins.getCurrentGeneration();
        // A dual setup stays pending, with dualPinEnabled false, until commitPendingState is
        // called with the same generation.
        assertTrue(pins.setupDualPin("1234", "567890", null, generation));
        assertEquals(false, status("dualPinEnabled"));
        pins.commitPendingState(generation);
        assertEquals(true, status("dualPinEnabled"));
        pins.resetSession();
        generation = pins.getCurrentGeneration();
        // The hidden PIN switches verifiedMode to hidden but keeps the lock on until
        // finishHiddenUnlock completes it.
        assertTrue(pins.verifyPin("567890", generation));
        assertEquals("hidden", status("verifiedMode"));
        assertEquals(true, status("locked"));
        pins.finishHiddenUnlock(generation);
        assertEquals(false, status("locked"));
        pins.exitHiddenMode(generation);
        assertEquals("normal", status("verifiedMode"));
        // Leaving hidden mode cancels everything that holds the old generation.
        long stale = generation;
        // exitHiddenMode returns to normal mode and moves the generation on.
        assertThrows(IllegalStateException.class, () -> pins.verifyPin("1234", stale));
    }

    @Test
    public void failuresFromTheFifthImposeADoublingDelay() {
        assertTrue(pins.setupSinglePin("1234", null, pins.getCurrentGeneration()));
        // Four wrong PINs leave no delay.
        for (int i = 0; i < 4; i++) {
            assertFalse(pins.verifyPin("0000", pins.getCurrentGeneration()));
            assertEquals(0L, status("retryAfterMs"));
        }
        assertFalse(pins.verifyPin("0000", pins.getCurrentGeneration()));
        // The fifth failure starts a 30 s delay.
        assertEquals(30_000L, status("retryAfterMs"));
        // While the delay runs even the right PIN is refused, without counting as a failure.
        assertFalse(pins.verifyPin("1234", pins.getCurrentGeneration()));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // After 10 s of the 30 s, 20 000 ms remain.
        assertEquals(20_000L, status("retryAfterMs"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // The sixth counted failure doubles the delay to 60 000 ms. The refused right PIN above
        // did not count, or this would be a seventh failure.
        assertFalse(pins.verifyPin("0000", pins.getCurrentGeneration()));
        assertEquals(60_000L, status("retryAfterMs"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Once the minute has passed, the right PIN unlocks and clears the delay.
        assertTrue(pins.verifyPin("1234", pins.getCurrentGeneration()));
        assertEquals(0L, status("retryAfterMs"));
    }

    @Test
    public void serverVerificationReplacesOrRemovesThePin() {
        pins.setNormalLockEnabled(true, pins.getCurrentGeneration());
        long generation = pins.getCurrentGeneration();
        // The lock is enabled with no local PIN, and the PIN given to the server attempt is
        // checked against the attempt id shown in status.
        assertTrue(pins.startServerAttempt("4321", generation));
        String attempt = (String) status("serverAttemptId");
        // Applying the attempt in the wrong mode throws; in normal mode it unlocks.
        assertThrows(IllegalStateException.class, () -> pins.applyServerVerification(attempt, "hidden", generation));
        pins.applyServerVerification(attempt, "normal", generation);
        assertEquals(false, status("locked"));
        pins.resetSession();
        // After that verification, 4321 works as the local PIN.
        assertTrue(pins.verifyPin("4321", pins.getCurrentGeneration()));

        long next = pins.getCurrentGeneration();
        assertTrue(pins.startServerAttempt("1111", next));
        // Completing a verification with "all" removes the lock altogether.
        pins.completeServerVerification((String) status("serverAttemptId"), "all", next);
        assertEquals(false, status("enabled"));
    }

    @Test
    public void biometricUnlockNeedsItEnabledWhileUnlocked() {
        pins.setNormalLockEnabled(true, pins.getCurrentGeneration());
        // While locked, biometrics cannot be switched on, and a biometric unlock is refused.
        assertThrows(IllegalStateException.class, () -> pins.setBiometricEnabled(true, pins.getCurrentGeneration()));
        assertThrows(IllegalStateException.class, () -> pins.unlockWithBiometric(pins.getCurrentGeneration()));
        pins.setNormalLockEnabled(false, pins.getCurrentGeneration());
        // Biometrics are switched on with the lock off, and the setting survives turning the lock
        // back on.
        pins.setBiometricEnabled(true, pins.getCurrentGeneration());
        pins.setNormalLockEnabled(true, pins.getCurrentGeneration());
        assertEquals(true, status("locked"));
        pins.unlockWithBiometric(pins.getCurrentGeneration());
        assertEquals(false, status("locked"));
        assertEquals(true, status("biometricEnabled"));
    }

    @Test
    public void hiddenResetReplacesTheHiddenPinAndRefusesStaleTimestamps() {
        long generation = pins.getCurrentGeneration();
        pins.setupDualPin("1234", "567890", null, generation);
        pins.commitPendingState(generation);
        // Twenty-four lowercase hex characters; "USER" below fails that format with
        // IllegalArgumentException.
        String user = "0123456789abcdef01234567";
        assertTrue(pins.scheduleHiddenReset(user, 100, generation));
        // The reset bumped the generation.
        assertThrows(IllegalStateException.class, () -> pins.scheduleHiddenReset(user, 200, generation));
        long current = pins.getCurrentGeneration();
        // The same timestamp with the current generation returns false. An older one (99) throws.
        assertFalse(pins.scheduleHiddenReset(user, 100, current));
        assertThrows(IllegalStateException.class, () -> pins.scheduleHiddenReset(user, 99, current));
        assertThrows(IllegalArgumentException.class, () -> pins.scheduleHiddenReset("USER", 300, current));
        // After the reset, the hidden PIN no longer verifies while the normal one still does.
        assertFalse(pins.verifyPin("567890", current));
        assertTrue(pins.verifyPin("1234", current));
    }

    @Test
    public void formatLimitsAndCancelledGenerations() {
        long generation = pins.getCurrentGeneration();
        // Rejected: a five-digit single PIN and the two dual combinations shown. Each throws
        // before any state changes, so commitPendingState then has nothing to commit and throws.
        assertThrows(IllegalArgumentException.class, () -> pins.setupSinglePin("12345", null, generation));
        assertThrows(IllegalArgumentException.class, () -> pins.setupDualPin("1234", "912345", null, generation));
        assertThrows(IllegalArgumentException.class, () -> pins.setupDualPin("123456", "654321", null, generation));
        assertThrows(IllegalStateException.class, () -> pins.commitPendingState(generation));
        assertTrue(pins.setupDualPin("1234", "567890", null, generation));
        // wipeState drops the pending dual setup, so committing with the old generation throws.
        // With no PIN left, even a current-generation verify throws.
        pins.wipeState();
        assertThrows(IllegalStateException.class, () -> pins.commitPendingState(generation));
        assertEquals(false, status("enabled"));
        assertThrows(IllegalStateException.class, () -> pins.verifyPin("1234", pins.getCurrentGeneration()));
    }
}
