/*
 * Guards the app behind a numeric PIN whose PBKDF2 hash, salt, failure counter and retry delay are
 * kept as one JSON "state" record in SecureVault, while in-memory fields track whether the session
 * is unlocked and in which mode. A version 1 record holds a single PIN; a version 2 record adds a
 * six-digit hidden PIN beside the four-digit normal one, and the length of the entered PIN picks
 * which one is checked. Most mutating calls take a generation read from currentGeneration and fail
 * if resetSession, wipeState, exitHiddenMode or scheduleHiddenReset has bumped it since, which
 * cancels work already in flight. Dual setup is staged in pendingState until commitPendingState
 * writes it. Server checks are staged by startServerAttempt and finished by
 * completeServerVerification or applyServerVerification.
 */
package app.session

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

class PinManager(context: Context, namespace: String = "app_lock") {
    private val storage = SecureVault(context, namespace)
    private val resolver = context.contentResolver
    private val lock = Any()
    private var unlocked = false
    /**
     * Either "normal" or "hidden", naming the PIN that last verified or the mode applied from the
     * server.
     */
    private var verifiedMode = "normal"
    /**
     * True between a hidden PIN match and finishHiddenUnlock, while unlocked stays false.
     */
    private var hiddenUnlocked = false
    /**
     * Staged version 2 record from setupDualPin; only commitPendingState persists it.
     */
    private var pendingState: JSONObject? = null
    /**
     * Holds the attempt id, mode, the counters from before the attempt, and a fresh salt and hash
     * of the entered PIN.
     */
    private var pendingServerAttempt: JSONObject? = null
    private var generation = 0L

    /**
     * Returns the milliseconds left of the lockout, which is delay minus the time elapsed since
     * started, floored at zero; for example, delay 30000 with started 10000 ms ago gives 20000.
     */
    private fun remainingDelay(state: JSONObject): Long {
        val delay = state.optLong("delay"); if (delay == 0L) return 0
        val now = SystemClock.elapsedRealtime()
        // Restart the delay window after a reboot or when the elapsed clock is behind the stored start.
        if (state.optInt("boot", -2) != bootCount() || now < state.optLong("started")) {
            // Restarting makes the full delay run again from now. Saving the record means later
            // calls in the same boot see a matching boot count and do not restart it again.
            state.put("boot", bootCount()).put("started", now)
            saveState(state)
        }
        return (delay - (now - state.optLong("started"))).coerceAtLeast(0L)
    }

    val currentGeneration: Long get() = synchronized(lock) { generation }

    /**
     * With no record, reports disabled, pinLength 4 and an empty serverAttemptId. Reading
     * retryAfterMs may rewrite the record through remainingDelay.
     */
    @Synchronized
    fun getStatus(): Map<String, Any> {
        val state = loadState()
        val enabled = state != null && state.optBoolean("normalLockEnabled", true)
        return mapOf(
            "enabled" to enabled, "locked" to (enabled && !synchronized(lock) { unlocked }),
            "pinLength" to (state?.getInt("length") ?: 4),
            "dualPinEnabled" to (state != null && state.getInt("version") == 2),
            "verifiedMode" to synchronized(lock) { verifiedMode },
            "serverAttemptId" to synchronized(lock) { pendingServerAttempt?.getString("id") ?: "" },
            "biometricEnabled" to (state?.optBoolean("biometric") ?: false),
            "retryAfterMs" to (if (state != null) remainingDelay(state) else 0L)
        )
    }

    /**
     * A match unlocks in normal or hidden mode, and a mismatch keeps the failure that
     * recordFailure already wrote. While a delay is running it returns false without counting an
     * attempt, but it still clears any hidden or pending server state first.
     */
    @Synchronized
    fun verifyPin(pin: String, generation: Long): Boolean {
        val state = loadState() ?: throw IllegalStateException("PIN is not configured")
        if (currentGeneration != generation) throw IllegalStateException("Operation cancelled")
        synchronized(lock) { hiddenUnlocked = false; pendingServerAttempt = null; verifiedMode = "normal" }
        if (remainingDelay(state) > 0) return false
        require(Regex("[0-9]{4}|[0-9]{6}").matches(pin))
        // Counters are captured before recordFailure overwrites them, so a normal-PIN match on
        // version 2 can put them back.
        val failures = state.optInt("failures").coerceIn(0, 100)
        val delay = state.optLong("delay")
        val started = state.optLong("started")
        val boot = state.optInt("boot", -2)
        // The attempt is stored as a failure before comparing; a match below restores or clears the counters.
        recordFailure(state)
        // Under version 1 every length is compared against "hash"; only version 2 sends six-digit
        // entries to the hidden slot.
        val hidden = state.getInt("version") == 2 && pin.length == 6
        val salt = decodeBase64(state.getString(if (hidden) "hiddenSalt" else "salt"))
        val actual = derivePinHash(pin, salt)
        val expected = decodeBase64(state.getString(if (hidden) "hiddenHash" else "hash"))
        // MessageDigest.isEqual compares the arrays without stopping at the first differing byte,
        // and both arrays are zeroed afterwards.
        val ok = try { MessageDigest.isEqual(actual, expected) } finally { actual.fill(0); expected.fill(0) }
        synchronized(lock) {
            // PBKDF2 is slow, so the generation is checked again before any result is applied.
            if (this.generation != generation) throw IllegalStateException("Operation cancelled")
            if (ok) {
                // A normal match under version 2 restores the counters from before the attempt. A
                // hidden match, or any match under version 1, sets failures and delay to zero.
                if (state.getInt("version") == 2 && !hidden) state.put("failures", failures).put("delay", delay).put("started", started).put("boot", boot)
                else state.put("failures", 0).put("delay", 0L)
                saveState(state)
                verifiedMode = if (hidden) "hidden" else "normal"
                hiddenUnlocked = hidden
                // A hidden match leaves unlocked false until finishHiddenUnlock is called.
                unlocked = !hidden
            }
        }
        return ok
    }

    @Synchronized
    fun setNormalLockEnabled(enabled: Boolean, generation: Long) {
        synchronized(lock) {
            check(this@PinManager.generation == generation)
            val state = loadState()
            // Nothing happens when a version 2 record already has the requested setting.
            if (state != null && state.getInt("version") == 2 && state.optBoolean("normalLockEnabled", true) == enabled) return
            check(pendingServerAttempt == null)
            check(pendingState == null)
            // When there is no version 2 record, a new one is built whose salts and hashes are
            // random bytes, not values derived from any PIN.
            val next = if (state == null || state.getInt("version") != 2) JSONObject().put("version", 2).put("length", 4).put("salt", randomSalt()).put("hash", randomSalt()).put("hiddenSalt", randomSalt()).put("hiddenHash", randomSalt()).put("biometric", false).put("failures", 0).put("delay", 0) else state
            next.put("normalLockEnabled", enabled)
            if (!enabled) next.put("biometric", false)
            saveState(next)
            // Disabling leaves the session unlocked, and enabling locks it.
            unlocked = !enabled; hiddenUnlocked = false; verifiedMode = "normal"
        }
    }

    /**
     * Locks the session and stages the entered PIN for a server decision, returning false only
     * while a delay runs. The attempt counts as a failure until the server result is applied.
     */
    @Synchronized
    fun startServerAttempt(pin: String, generation: Long): Boolean {
        val state = loadState() ?: throw IllegalStateException("PIN is not configured")
        check(state.getInt("version") == 2 && currentGeneration == generation)
        synchronized(lock) { unlocked = false; hiddenUnlocked = false; pendingServerAttempt = null; verifiedMode = "normal" }
        if (remainingDelay(state) > 0) return false
        require(Regex("[0-9]{4}|[0-9]{6}").matches(pin))
        // The counters from before this attempt are kept here so that applyServerVerification can
        // restore them for a normal-mode attempt.
        val previous = JSONObject().put("id", UUID.randomUUID().toString()).put("mode", if (pin.length == 6) "hidden" else "normal")
            .put("failures", state.optInt("failures").coerceIn(0, 100)).put("delay", state.optLong("delay"))
            .put("started", state.optLong("started")).put("boot", state.optInt("boot", -2))
        recordFailure(state)
        // The staged hash uses a fresh salt, so applyServerVerification can install it as that
        // slot's new PIN.
        val salt = ByteArray(32).also(SecureRandom()::nextBytes); val hash = derivePinHash(pin, salt)
        try {
            synchronized(lock) { check(this@PinManager.generation == generation); pendingServerAttempt = previous.put("salt", encodeBase64(salt)).put("hash", encodeBase64(hash)) }
        } finally { hash.fill(0) }
        return true
    }

    @Synchronized
    fun completeServerVerification(attemptId: String, scope: String, generation: Long) {
        synchronized(lock) {
            check(this@PinManager.generation == generation)
            // Scope "all" must match a normal-mode attempt and "hidden" must match a hidden-mode
            // attempt; any other scope fails the check.
            val pending = pendingServerAttempt ?: error("No server verification pending"); check(attemptId == pending.getString("id") && (scope == "all" || scope == "hidden") && pending.getString("mode") == if (scope == "all") "normal" else "hidden")
            // "all" deletes the whole record. "hidden" only clears failures and delay. Both end
            // unlocked in normal mode.
            if (scope == "all") storage.remove("state")
            else (loadState() ?: error("PIN is not configured")).also { it.put("failures", 0).put("delay", 0L); saveState(it) }
            pendingServerAttempt = null
            pendingState = null; hiddenUnlocked = false; verifiedMode = "normal"; unlocked = true
        }
    }

    /**
     * Replaces the PIN slot chosen by the attempt's mode with the staged salt and hash, then
     * unlocks in that mode.
     */
    @Synchronized
    fun applyServerVerification(attemptId: String, mode: String, generation: Long) {
        synchronized(lock) {
            check(this@PinManager.generation == generation)
            val pending = pendingServerAttempt ?: error("No server verification pending")
            check(attemptId == pending.getString("id") && mode == pending.getString("mode"))
            val state = (loadState() ?: error("PIN is not configured")).also { check(it.getInt("version") == 2) }
            val hidden = mode == "hidden"
            state.put(if (hidden) "hiddenSalt" else "salt", pending.getString("salt")).put(if (hidden) "hiddenHash" else "hash", pending.getString("hash"))
            // Hidden mode clears the counters, while normal mode copies back the counters captured
            // in startServerAttempt.
            if (hidden) state.put("failures", 0).put("delay", 0L) else listOf("failures", "delay", "started", "boot").forEach { state.put(it, pending.get(it)) }
            saveState(state)
            pendingServerAttempt = null; verifiedMode = mode; unlocked = true
        }
    }

    @Synchronized
    fun setupSinglePin(pin: String, currentPin: String?, generation: Long): Boolean {
        require(Regex("[0-9]{4}|[0-9]{6}").matches(pin))
        // This method refuses to overwrite a dual-PIN record.
        check(loadState()?.getInt("version") != 2) { "Use dual PIN configuration" }
        // A null currentPin becomes an empty string, which fails verifyPin's format check with
        // IllegalArgumentException unless a delay is running.
        if (loadState() != null && !verifyPin(currentPin.orEmpty(), generation)) return false
        val salt = ByteArray(32).also(SecureRandom()::nextBytes); val hash = derivePinHash(pin, salt)
        try {
            synchronized(lock) {
                check(this@PinManager.generation == generation) { "Operation cancelled" }
                // The stored length follows the new PIN, so a six-digit single PIN records 6.
                saveState(JSONObject().put("version", 1).put("length", pin.length).put("salt", encodeBase64(salt)).put("hash", encodeBase64(hash)).put("biometric", false).put("failures", 0).put("delay", 0))
                unlocked = true
            }
        } finally { hash.fill(0) }
        return true
    }

    @Synchronized
    fun setupDualPin(normalPin: String, hiddenPin: String, currentPin: String?, generation: Long): Boolean {
        // The hidden PIN may not contain the normal PIN as a substring; for example, normal 1234
        // rules out hidden 912345.
        require(Regex("[0-9]{4}").matches(normalPin) && Regex("[0-9]{6}").matches(hiddenPin) && !hiddenPin.contains(normalPin))
        if (loadState() != null && !verifyPin(currentPin.orEmpty(), generation)) return false
        val salt = ByteArray(32).also(SecureRandom()::nextBytes)
        val hiddenSalt = ByteArray(32).also(SecureRandom()::nextBytes)
        val hash = derivePinHash(normalPin, salt)
        val hiddenHash = derivePinHash(hiddenPin, hiddenSalt)
        try {
            synchronized(lock) {
                check(this@PinManager.generation == generation)
                // Only staged in memory: the stored record and the lock state stay unchanged until
                // commitPendingState.
                pendingState = JSONObject().put("version", 2).put("length", 4).put("salt", encodeBase64(salt)).put("hash", encodeBase64(hash)).put("hiddenSalt", encodeBase64(hiddenSalt)).put("hiddenHash", encodeBase64(hiddenHash)).put("biometric", false).put("failures", 0).put("delay", 0)
            }
        } finally { hash.fill(0); hiddenHash.fill(0) }
        return true
    }

    @Synchronized
    fun commitPendingState(generation: Long) {
        synchronized(lock) {
            check(this@PinManager.generation == generation)
            saveState(pendingState ?: error("No pending configuration"))
            pendingState = null
            hiddenUnlocked = false
            verifiedMode = "normal"
            unlocked = true
        }
    }

    @Synchronized
    fun clearSinglePin(pin: String, generation: Long): Boolean {
        // Returns false for dual-PIN records or a wrong PIN. verifyPin throws when no record
        // exists.
        if (loadState()?.getInt("version") == 2 || !verifyPin(pin, generation)) return false
        synchronized(lock) { check(this@PinManager.generation == generation); storage.remove("state"); unlocked = false; hiddenUnlocked = false; verifiedMode = "normal" }
        return true
    }

    @Synchronized
    fun wipeState() = synchronized(lock) { generation += 1; storage.remove("state"); pendingServerAttempt = null; pendingState = null; hiddenUnlocked = false; verifiedMode = "normal"; unlocked = true }
    /**
     * Cancels in-flight operations by bumping generation, and locks the session without touching
     * storage.
     */
    fun resetSession() = synchronized(lock) {
        generation += 1; unlocked = false; verifiedMode = "normal"; hiddenUnlocked = false
        pendingState = null; pendingServerAttempt = null
    }

    @Synchronized
    fun unlockWithBiometric(generation: Long) = synchronized(lock) {
        check(this@PinManager.generation == generation)
        val state = loadState() ?: throw IllegalStateException("PIN is not configured")
        check(state.optBoolean("biometric"))
        pendingServerAttempt = null; verifiedMode = "normal"; hiddenUnlocked = false; unlocked = true
    }
    @Synchronized
    fun exitHiddenMode(generation: Long) {
        synchronized(lock) {
            check(this@PinManager.generation == generation)
            val hidden = verifiedMode == "hidden" || hiddenUnlocked || pendingServerAttempt?.optString("mode") == "hidden"
            if (!hidden) return
            this@PinManager.generation += 1
            pendingServerAttempt = null
            pendingState = null
            hiddenUnlocked = false
            verifiedMode = "normal"
        }
    }

    @Synchronized
    fun finishHiddenUnlock(generation: Long) = synchronized(lock) {
        check(this@PinManager.generation == generation && hiddenUnlocked && verifiedMode == "hidden")
        hiddenUnlocked = false
        unlocked = true
    }
    /**
     * Unlike most mutators, this does not check the generation.
     */
    fun clearPendingState() = synchronized(lock) { pendingState = null }

    @Synchronized
    fun setBiometricEnabled(enabled: Boolean, generation: Long) = synchronized(lock) {
        // Changing the biometric flag requires an unlocked session.
        check(this@PinManager.generation == generation && unlocked); val state = loadState() ?: error("PIN is not configured"); state.put("biometric", enabled); saveState(state)
    }

    @Synchronized
    fun scheduleHiddenReset(userId: String, timestampMilliseconds: Long, generation: Long): Boolean {
        return synchronized(lock) {
            check(this@PinManager.generation == generation)
            // userId must be 24 lowercase hex characters. The timestamp is stored per user as
            // decimal text.
            require(Regex("[0-9a-f]{24}").matches(userId) && timestampMilliseconds >= 0)
            val key = "hidden_reset_$userId"; val previous = storage.readBytes(key)?.toString(Charsets.UTF_8)?.toLong() ?: -1L
            check(timestampMilliseconds >= previous) { "Stale hidden reset policy" }
            val ownerKey = "hidden_reset_owner"; val ownerChanged = storage.readBytes(ownerKey)?.toString(Charsets.UTF_8) != userId
            if (!ownerChanged && timestampMilliseconds == previous) return false
            val state = loadState()
            // A new or changed policy cancels in-flight operations and drops hidden mode before
            // the stored hidden PIN is replaced.
            this@PinManager.generation += 1
            pendingServerAttempt = null
            pendingState = null
            hiddenUnlocked = false
            verifiedMode = "normal"
            storage.transaction {
                // The hidden salt and hash become random bytes in the same transaction that
                // records the timestamp and owner.
                if (state != null && state.getInt("version") == 2) saveState(state.put("hiddenSalt", randomEncodedBytes()).put("hiddenHash", randomEncodedBytes()))
                storage.writeBytes(key, timestampMilliseconds.toString().toByteArray())
                storage.writeBytes(ownerKey, userId.toByteArray())
            }
            true
        }
    }

    /**
     * A malformed record raises IllegalStateException from check, and a missing key raises
     * JSONException. Callers do not recover from either.
     */
    private fun loadState(): JSONObject? = storage.readBytes("state")?.let {
        JSONObject(String(it)).also { state ->
            check(state.getInt("version") in setOf(1, 2) && state.getInt("length") in setOf(4, 6) && decodeBase64(state.getString("salt")).size == 32 && decodeBase64(state.getString("hash")).size == 32)
            if (state.getInt("version") == 2) check(state.getInt("length") == 4 && decodeBase64(state.getString("hiddenSalt")).size == 32 && decodeBase64(state.getString("hiddenHash")).size == 32)
        }
    }

    /**
     * 256 key bits give 32 bytes, which matches the size checks in loadState. The PIN chars and
     * the spec password are wiped even when derivation throws.
     */
    private fun derivePinHash(pin: String, salt: ByteArray): ByteArray {
        val chars = pin.toCharArray()
        val spec = PBEKeySpec(chars, salt, iterations, keyBits)
        try { return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).encoded }
        finally { chars.fill('\u0000'); spec.clearPassword() }
    }

    private fun saveState(state: JSONObject) = storage.writeBytes("state", state.toString().toByteArray())
    private fun encodeBase64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun decodeBase64(value: String) = Base64.decode(value, Base64.NO_WRAP)
    /**
     * Returns -1 when the setting is unavailable; states with no boot stored default to -2, so
     * they never match.
     */
    private fun bootCount() = Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1)

    private fun recordFailure(state: JSONObject) {
        val failures = (state.optInt("failures").coerceIn(0, 100) + 1).coerceAtMost(100)
        // The delay starts at the fifth failure with 30000 ms and doubles with each failure after
        // that. At the eleventh failure it is 30000 shl 6, which is 1920000. From the twelfth,
        // 30000 shl 7 is 3840000, which is capped to 3600000. Capping the shift keeps the value
        // from overflowing.
        val delay = if (failures < 5) 0L else (30_000L shl (failures - 5).coerceAtMost(7)).coerceAtMost(3_600_000L)
        state.put("failures", failures).put("delay", delay).put("started", SystemClock.elapsedRealtime()).put("boot", bootCount())
        saveState(state)
    }

    private companion object {
        const val algorithm = "PBKDF2WithHmacSHA1"
        const val iterations = 600_000
        const val keyBits = 256
    }

    /**
     * Returns 32 random bytes in Base64; randomEncodedBytes produces the same kind of value.
     */
    private fun randomSalt() = ByteArray(32).also(SecureRandom()::nextBytes).let(::encodeBase64)
    private fun randomEncodedBytes() = ByteArray(32).also(SecureRandom()::nextBytes).let(::encodeBase64)
}
