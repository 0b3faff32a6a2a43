/*
 * Bridges a Flutter method channel to the on-device secret store, PIN lock, pre-key and session
 * managers, all rebuilt together whenever the storage namespace changes. Calls arrive on the main
 * thread, capture the current lock generation and erasure epoch there, and then run one at a time
 * on a single background executor. Erasure commands bump both counters, so any command queued
 * before them fails its epoch check instead of touching wiped state. Every reply is posted back to
 * the main thread, and errors are mapped to one of three codes, with erasure-recovery status
 * taking priority.
 */
package app.session

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.signal.libsignal.protocol.UntrustedIdentityException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class SecureCryptoPlugin(
    private val activity: Activity,
) {
    /**
     * These five managers all share the vault built for this namespace, and refreshVault replaces
     * them as one set.
     */
    private var namespace = SecretErasure.resolveNamespace(activity)
    private var vault = SecureVault(activity, namespace)
    private var preKeys = PreKeyManager(vault)
    /**
     * Volatile because onMethodCall reads this field on the main thread while refreshVault
     * replaces it on the executor thread.
     */
    @Volatile
    private var pinLock = PinLockManager(vault)
    private var sessions = SessionManager(vault)
    private var accounts = SecretErasure(activity.applicationContext, vault)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs on the executor at attach time, and any failure is swallowed so a bad start does not
     * block channel setup.
     */
    private fun warmUp() {
        try {
            refreshVault()
            accounts.runPendingErasure()
        } catch (_: Exception) {
        }
    }

    fun lock() {
        pinLock.bumpGeneration()
    }

    /**
     * Without force, nothing changes while the namespace stays the same. Otherwise the old lock's
     * generation is bumped before the managers are swapped, so an auth epoch captured against the
     * old state no longer matches.
     */
    fun refreshVault(force: Boolean = false) {
        val updated = SecretErasure.resolveNamespace(activity)
        if (!force && updated == namespace) return
        pinLock.bumpGeneration()
        namespace = updated
        vault = SecureVault(activity, namespace)
        preKeys = PreKeyManager(vault)
        pinLock = PinLockManager(vault)
        sessions = SessionManager(vault)
        accounts = SecretErasure(activity.applicationContext, vault)
    }

    fun attachToEngine(flutterEngine: FlutterEngine) {
        // Queued before any channel call can arrive, so the warm-up always runs ahead of the first
        // command on the same single thread.
        executor.execute { warmUp() }
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "ru.selnedor.dorbedex/secure_crypto_v2"
        )
        channel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
    }

    /**
     * Only setPrivacyScreen bypasses the executor. Every other method captures the generation and
     * epoch on the calling thread, so the snapshot reflects the moment the call arrived rather
     * than the moment it runs.
     */
    fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        if (call.method == "setPrivacyScreen") {
            // Window flags are changed on the main looper, and this reply is sent from there
            // directly.
            mainHandler.post { setPrivacyScreen(call, result) }
            return
        }
        // A lock request takes effect before the command is queued.
        if (call.method == "lock") pinLock.bumpGeneration()
        val previousGeneration = pinLock.currentGeneration()
        // Example: epoch 3 is captured here, an eraseAccount queued earlier raises it to 4, and
        // this call then throws at the epoch check.
        val previousErasureEpoch = erasureEpoch.get()
        executor.execute {
            handleSecureCall(call, previousErasureEpoch, previousGeneration, result)
        }
    }

    private fun setPrivacyScreen(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val window = activity.window
        WindowSecureManager.INSTANCE.updateSecureFlag(
            window,
            "secret",
            call.argument<Any?>("enabled") == true,
        )
        result.success(mapOf("updated" to true))
    }

    /**
     * Runs only on the single executor, so commands finish in arrival order and never interleave
     * with each other.
     */
    private fun handleSecureCall(
        call: MethodCall,
        expectedErasureEpoch: Long,
        authEpoch: Long,
        result: MethodChannel.Result,
    ) {
        try {
            // Without force, this rebuilds the managers only if the namespace changed since the
            // last command.
            refreshVault()
            // Erasure commands are handled before the epoch check and the state checks below.
            if (call.method == "erasureRecoveryStatus") {
                val status = accounts.getPendingStatus()
                // Flutter results are answered on the main thread, hence the post for every reply
                // below.
                mainHandler.post { replyErasureStatus(result, status) }
                return
            }
            if (call.method == "recoverAccountErasure") {
                val recovered = accounts.recover(
                    call.getStringArg("credential"),
                    call.getStringArg("userId"),
                    call.getStringArg("action")
                )
                // The generation and epoch are bumped before the forced rebuild, so queued
                // commands are cancelled and the managers reopen storage even when the namespace
                // string is unchanged.
                pinLock.bumpGeneration()
                erasureEpoch.incrementAndGet()
                refreshVault(true)
                mainHandler.post { replyRecoveryResult(result, recovered) }
                return
            }
            if (call.method == "eraseAccount") {
                val acceptedResult = accounts.accept(
                    call.getStringArg("credential"),
                    call.getStringArg("id"),
                    call.getStringArg("userId"),
                    call.argument<Any?>("ownAcknowledgement") == true,
                    call.argument<Number?>("requestedAt")?.toLong(),
                    call.argument<Any?>("reconcile") == true,
                )
                // Counters move only when the erasure was accepted and it is either not a
                // reconcile or the reconcile actually wiped or left a pending erasure. For
                // example, accepted true with reconcile true and wiped and pending both false
                // leaves queued commands running.
                if (
                    acceptedResult["accepted"] == true &&
                    (call.argument<Any?>("reconcile") != true ||
                        acceptedResult["wiped"] == true ||
                        acceptedResult["pending"] == true)
                ) {
                    pinLock.bumpGeneration()
                    erasureEpoch.incrementAndGet()
                }
                mainHandler.post { replyEraseResult(result, acceptedResult) }
                return
            }
            // Rejects commands whose snapshot predates an erasure. The resulting exception goes
            // through the normal error path, which may report recovery status.
            if (expectedErasureEpoch != erasureEpoch.get()) {
                throw IllegalStateException("Secret operation cancelled by erasure")
            }
            // Every method except lock must pass the account resolution check first.
            if (call.method != "lock") accounts.ensureResolved()
            // Lock and status commands, unlock and wipe are exempt from the consistency check, so
            // they can still run when the lock state is inconsistent.
            if (
                call.method !in listOf(
                    "unlock",
                    "lock",
                    "lockStatus",
                    "cryptoStatus",
                    "wipe",
                )
            ) {
                pinLock.requireConsistent()
            }
            val payload = when (call.method) {
                "lock" -> {
                    // The generation was already bumped on arrival in onMethodCall; this second
                    // bump also invalidates any epoch taken by commands that ran in between.
                    pinLock.bumpGeneration()
                    pinLock.getStatus()
                }
                "configureAccessCode" -> pinLock.configurePin(
                    call.getStringArg("pin"),
                    authEpoch,
                )
                "configurePin" -> pinLock.configurePassword(
                    call.getStringArg("pin"),
                    call.getIntArg("maximumAttempts", 10),
                    authEpoch,
                )
                "removeAccessCode" -> pinLock.wipe(authEpoch)
                "lockStatus" -> pinLock.getStatus()
                "unlock" -> pinLock.unlock(call.getStringArg("pin"), authEpoch)
                "cryptoStatus" -> preKeys.getStatus()
                "generatePreKeys" -> {
                    // Without a count argument, 100 pre-keys are requested.
                    preKeys.replenishPreKeys(call.getIntArg("count", 100))
                }
                "markPreKeysPublished" -> {
                    preKeys.removePendingPreKeys(call.getIntListArg("ids"))
                }
                "removePreKey" -> {
                    // A missing id reaches the manager as -1.
                    preKeys.removePreKey(call.getIntArg("id", -1))
                }
                "provision" -> {
                    // The stored session account, possibly null, is handed to provisionDevice,
                    // which derives the owner from it.
                    SessionStorage.readSession(activity) { account ->
                        provisionDevice(call, account)
                    }
                }
                "decrypt" -> {
                    mapOf(
                        "plaintext" to sessions.decryptCiphertext(
                            localUserId = call.getStringArg("localUserId"),
                            remoteUserId = call.getStringArg("remoteUserId"),
                            deviceId = call.getIntArg("remoteDeviceId", -1),
                            type = call.getStringArg("type"),
                            ciphertext = call.getBytesArg("ciphertext"),
                        )
                    )
                }
                "decryptGroup" -> {
                    mapOf(
                        "plaintext" to sessions.decryptGroupMessage(
                            remoteUserId = call.getStringArg("remoteUserId"),
                            deviceId = call.getIntArg("remoteDeviceId", -1),
                            ciphertext = call.getBytesArg("ciphertext"),
                        )
                    )
                }
                "decryptAndStore" -> {
                    mapOf(
                        "plaintext" to sessions.decryptEnvelope(
                            localUserId = call.getStringArg("localUserId"),
                            remoteUserId = call.getStringArg("remoteUserId"),
                            deviceId = call.getIntArg("remoteDeviceId", -1),
                            envelopeId = call.getStringArg("envelopeId"),
                            type = call.getStringArg("type"),
                            ciphertext = call.getBytesArg("ciphertext"),
                        )
                    )
                }
                "encrypt" -> {
                    sessions.encryptToMap(
                        localUserId = call.getStringArg("localUserId"),
                        remoteUserId = call.getStringArg("remoteUserId"),
                        deviceId = call.getIntArg("remoteDeviceId", -1),
                        plaintext = call.getBytesArg("plaintext"),
                    )
                }
                "encryptAndQueue" -> {
                    sessions.encryptEnvelope(
                        localUserId = call.getStringArg("localUserId"),
                        remoteUserId = call.getStringArg("remoteUserId"),
                        deviceId = call.getIntArg("remoteDeviceId", -1),
                        recipientDeviceId = call.getStringArg("recipientDeviceId"),
                        clientEnvelopeId = call.getStringArg("clientEnvelopeId"),
                        plaintext = call.getBytesArg("plaintext"),
                    )
                }
                "acknowledgeSent" -> {
                    sessions.removeOutboxEntry(
                        call.getStringArg("clientEnvelopeId")
                    )
                    mapOf("removed" to true)
                }
                "establishSession" -> {
                    sessions.processPreKeyBundle(
                        localUserId = call.getStringArg("localUserId"),
                        remoteUserId = call.getStringArg("remoteUserId"),
                        bundle = requireNotNull(call.argument<Map<String, Any?>>("bundle")),
                    )
                }
                "readChatState" -> {
                    mapOf(
                        "state" to sessions.getChats(
                            call.getStringArg("localUserId"),
                            call.getStringArg("localDeviceId"),
                        )
                    )
                }
                "writeChatState" -> {
                    sessions.restoreState(
                        localUserId = call.getStringArg("localUserId"),
                        localDeviceId = call.getStringArg("localDeviceId"),
                        state = call.getBytesArg("state"),
                    )
                    mapOf("stored" to true)
                }
                "pendingEnvelopes" -> {
                    mapOf("envelopes" to sessions.outbox())
                }
                "forgetReceived" -> {
                    sessions.deleteInboxEntry(call.getStringArg("envelopeId"))
                    mapOf("removed" to true)
                }
                "createGroupDistribution" -> {
                    mapOf(
                        "distribution" to sessions.createSenderKeyDistribution(
                            localUserId = call.getStringArg("localUserId"),
                            distributionId = call.getStringArg("distributionId"),
                        )
                    )
                }
                "acceptGroupDistribution" -> {
                    sessions.processDistribution(
                        remoteUserId = call.getStringArg("remoteUserId"),
                        deviceId = call.getIntArg("remoteDeviceId", -1),
                        distribution = call.getBytesArg("distribution"),
                    )
                    mapOf("accepted" to true)
                }
                "encryptGroup" -> {
                    mapOf(
                        "ciphertext" to sessions.encryptGroupMessage(
                            localUserId = call.getStringArg("localUserId"),
                            distributionId = call.getStringArg("distributionId"),
                            plaintext = call.getBytesArg("plaintext"),
                        )
                    )
                }
                "safetyNumber" -> {
                    mapOf(
                        "number" to sessions.computeSafetyNumber(
                            localUserId = call.getStringArg("localUserId"),
                            localDeviceId = call.getStringArg("localDeviceId"),
                            remoteUserId = call.getStringArg("remoteUserId"),
                            deviceId = call.getIntArg("remoteDeviceId", -1),
                            remoteAuthDeviceId =
                                call.getStringArg("remoteAuthDeviceId"),
                        )
                    )
                }
                "wipe" -> {
                    preKeys.clear()
                    mapOf("wiped" to true)
                }
                else -> {
                    // Unknown methods return before replySuccess, so the result is answered
                    // exactly once.
                    mainHandler.post { replyNotImplemented(result) }
                    return
                }
            }

            mainHandler.post { replySuccess(result, payload) }
        } catch (error: Exception) {
            // A failure while reading the pending status is swallowed and treated as no pending
            // erasure, so the original error is still reported.
            val pendingStatus = try {
                accounts.getPendingStatus()
            } catch (_: Exception) {
                null
            }

            mainHandler.post {
                replyError(result, pendingStatus, error)
            }
        }
    }

    private fun replySuccess(
        result: MethodChannel.Result,
        payload: Any?,
    ) {
        result.success(payload)
    }

    private fun replyNotImplemented(result: MethodChannel.Result) {
        result.notImplemented()
    }

    /**
     * The codes are checked in order, so a pending erasure hides an identity-change error. The
     * pending status travels as the error details, and an error without a message falls back to a
     * generic text.
     */
    private fun replyError(
        result: MethodChannel.Result,
        pendingStatus: Any?,
        error: Exception,
    ) {
        val code = when {
            pendingStatus != null -> "secure_erasure_recovery_required"
            error is UntrustedIdentityException ||
                error.message == "Peer identity changed; verification required" ->
                "secure_identity_changed"
            else -> "secure_crypto_failed"
        }
        result.error(code, error.message ?: "Secure operation failed", pendingStatus)
    }

    private fun replyEraseResult(
        result: MethodChannel.Result,
        payload: Any?,
    ) {
        result.success(payload)
    }

    private fun replyErasureStatus(
        result: MethodChannel.Result,
        payload: Any?,
    ) {
        result.success(payload)
    }

    private fun replyRecoveryResult(
        result: MethodChannel.Result,
        payload: Any?,
    ) {
        result.success(payload)
    }

    /**
     * The owner comes from the account's id field. A missing account, a missing id or a blank id
     * all give a null owner, and a missing preKeyCount defaults to 100.
     */
    private fun provisionDevice(call: MethodCall, account: JSONObject?): Map<String, Any?> {
        val count = call.getIntArg("preKeyCount", 100)
        val signalDeviceId = call.argument<Number>("signalDeviceId")?.toInt()
        val owner = account
            ?.optString("id")
            ?.takeIf(String::isNotBlank)
        return preKeys.register(count, signalDeviceId, owner)
    }

    /**
     * A missing or null argument becomes an empty string rather than an error, so the called
     * manager must check the value itself.
     */
    private fun MethodCall.getStringArg(key: String) = argument<String>(key).orEmpty()

    /**
     * Unlike string arguments, a missing byte array fails the call with the key name in the
     * message.
     */
    private fun MethodCall.getBytesArg(key: String): ByteArray =
        argument<ByteArray>(key)
            ?: throw IllegalArgumentException("Invalid $key")

    /**
     * Reads the argument as any Number, because Dart integers can arrive as Int or Long.
     * Fractional values are truncated by toInt.
     */
    private fun MethodCall.getIntArg(key: String, default: Int) =
        argument<Number>(key)?.toInt() ?: default

    /**
     * A missing list becomes empty, but any element that is not a number fails the whole call.
     */
    private fun MethodCall.getIntListArg(key: String) =
        (argument<List<Any?>>(key) ?: emptyList())
            .map { (it as? Number)?.toInt() ?: throw IllegalArgumentException("Invalid $key") }

    /**
     * Both fields are shared by every plugin instance, so all instances share one command queue
     * and one erasure counter.
     */
    companion object {
        private val executor = Executors.newSingleThreadExecutor()
        private val erasureEpoch = AtomicLong()
    }
}
