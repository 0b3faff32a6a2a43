/*
 * Exposes a stored session record to Flutter through read, write, delete and revoke calls on a
 * method channel, and gives native code companion helpers that open the same store name. One lock
 * in the companion object serializes the writing calls and every helper. Revoke trades a session
 * whose accessToken matches for a random receipt. checkRevocation or consumeRevocation later runs
 * reset and clears that receipt, but only while no session is stored.
 */
package app.session

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import android.content.Context
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class SessionStorage(context: Context, messenger: BinaryMessenger) {
    private val store = SecureVault(context, "auth_session")
    init {
        MethodChannel(messenger, "app.example/session_storage").setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "read" -> {
                        val value = store.readBytes("session")
                        // Reading takes no lock and sends null to Dart when no session is stored.
                        result.success(value?.toString(Charsets.UTF_8))
                    }
                    "write" -> {
                        val value = call.argument<String>("value")
                        // A null value, or more than 131072 UTF-16 chars, makes require throw, and
                        // the catch reports it.
                        require(value != null && value.length <= 128 * 1024)
                        synchronized(lock) {
                            store.transaction {
                                store.writeBytes("session", value.toByteArray(Charsets.UTF_8))
                                // A fresh session discards any pending receipt, so later
                                // revocation checks return false.
                                store.remove("revocation")
                            }
                        }
                        result.success(null)
                    }
                    "delete" -> {
                        synchronized(lock) { store.remove("session") }
                        result.success(null)
                    }
                    "revoke" -> {
                        val candidate = call.argument<String>("credential").orEmpty()
                        // Swaps the stored session for a revocation receipt when the credential matches its access token.
                        val revoked = synchronized(lock) {
                            val stored = store.readBytes("session")?.toString(Charsets.UTF_8)
                            // A blank credential, a missing session or a different accessToken
                            // gives Dart null; stored text that is not JSON throws JSONException
                            // instead.
                            if (candidate.isBlank() || stored == null ||
                                JSONObject(stored).optString("accessToken") != candidate
                            ) {
                                null
                            } else {
                                UUID.randomUUID().toString().also { receipt ->
                                    store.transaction {
                                        store.writeBytes("revocation", receipt.toByteArray(Charsets.UTF_8))
                                        store.remove("session")
                                    }
                                }
                            }
                        }
                        result.success(revoked)
                    }
                    else -> result.notImplemented()
                }
            } catch (_: Exception) {
                // Every exception, including a failed require, reaches Dart as this single error
                // code.
                result.error("session_storage_failed", "Secure session storage is unavailable", null)
            }
        }
    }

    companion object {
        /**
         * Because the lock lives in the companion object, all instances and static helpers share
         * it.
         */
        private val lock = Any()

        @Throws(JSONException::class)
        fun readSession(context: Context, receive: (JSONObject?) -> Any?): Any? = synchronized(lock) {
            val bytes = SecureVault(context, "auth_session").readBytes("session")
            // receive runs while the lock is held, and its return value is passed straight back.
            receive(bytes?.let { JSONObject(it.toString(Charsets.UTF_8)) })
        }

        fun checkRevocation(context: Context, reset: () -> Unit) = synchronized(lock) {
            // With no receipt stored this returns false without calling reset.
            SecureVault(context, "auth_session").readBytes("revocation")?.let { receipt ->
                consumeRevocation(context, receipt.toString(Charsets.UTF_8), reset)
            } ?: false
        }

        fun consumeRevocation(context: Context, receipt: String, reset: () -> Unit): Boolean {
            synchronized(lock) {
                val store = SecureVault(context, "auth_session")
                // For example, if a session was written again after revoke, the check fails and
                // reset is skipped.
                if (receipt.isBlank() || store.readBytes("revocation")?.toString(Charsets.UTF_8) != receipt ||
                    store.readBytes("session") != null
                ) return false
                // reset runs before the receipt is removed, so if reset throws, the receipt stays
                // for another attempt.
                reset()
                store.remove("revocation")
                return true
            }
        }
    }
}
