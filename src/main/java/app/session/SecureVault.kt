/*
 * Stores named secrets in per-namespace preferences, each encrypted with AES-GCM under a Keystore
 * master key of the same namespace. Each record's name is bound in as associated data, so a record
 * only decrypts under the name it was written with. Writes either commit at once or, inside
 * transaction, collect in a draft map that reads and listings consult first and that commits as a
 * single batch. All state-touching methods synchronize on the instance, so a transaction holds out
 * other threads until it commits or fails.
 */
package app.session

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureVault(
    context: Context,
    namespace: String,
) {
    private val prefs = context.getSharedPreferences(
        "dorbedex_secure_v2_vault_$namespace",
        Context.MODE_PRIVATE
    )

    private val keyAlias = "dorbedex_secure_v2_master_key_$namespace"

    // Records become visible only after every key in a logical operation is durable.
    private var pendingWrites: MutableMap<String, String?>? = null

    internal fun openKeyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply {
            // The Android Keystore must be loaded with a null parameter before aliases can be
            // queried.
            load(null)
        }

    @Synchronized
    fun wipe() {
        check(pendingWrites == null) { "Cannot wipe during a transaction" }
        // The preferences are cleared before the key is deleted, and a failed commit throws before
        // the key is touched.
        check(prefs.edit().clear().commit())

        val keyStore = openKeyStore()
        if (keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias)
        }
    }

    @Synchronized
    fun contains(name: String): Boolean {
        val pending = pendingWrites
        return if (pending != null && pending.containsKey(name)) {
            pending[name] != null
        } else {
            prefs.contains(name)
        }
    }

    @Synchronized
    fun readBytes(name: String): ByteArray? {
        val encodedValue = if (pendingWrites?.containsKey(name) == true) {
            pendingWrites!![name]
        } else {
            prefs.getString(name, null)
        }
            ?: return null

        // Record layout is a format byte of 2, an IV-length byte, the IV, then the ciphertext with
        // its 16-byte tag. For example, a 12-byte IV with 20 bytes of plaintext gives 1 + 1 + 12 +
        // 36 = 50 bytes.
        val rawValue = Base64.decode(encodedValue, Base64.NO_WRAP)

        require(rawValue.size > 2)

        val rawBuffer = ByteBuffer.wrap(rawValue)

        require(rawBuffer.get().toInt() == 2)

        // The mask reads the length as unsigned, so values from 0 to 255.
        val ivLength = rawBuffer.get().toInt() and 0xff

        // The IV may not be empty and must leave at least one byte of ciphertext after it.
        require(ivLength in 1 until rawBuffer.remaining())

        val initializationVector = ByteArray(ivLength)

        rawBuffer.get(initializationVector)

        val encrypted = ByteArray(rawBuffer.remaining())

        rawBuffer.get(encrypted)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        cipher.init(
            Cipher.DECRYPT_MODE,
            masterKey(),
            GCMParameterSpec(128, initializationVector)
        )

        // If this name differs from the one used at write time, authentication fails and doFinal
        // throws.
        cipher.updateAAD(name.toByteArray(Charsets.UTF_8))

        return cipher.doFinal(encrypted)
    }

    fun readInt(name: String): Int? {
        val value = readBytes(name) ?: return null

        // Only records written by writeInt, which are exactly 4 big-endian bytes, pass this check.
        require(value.size == 4)

        return ByteBuffer.wrap(value).int
    }

    /**
     * Reuses the key stored under this alias, or creates it on first use.
     */
    private fun masterKey(): SecretKey {
        val keyStore = openKeyStore()

        return (keyStore.getKey(keyAlias, null) as? SecretKey)
            ?: KeyGenerator
                .getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                )
                .apply {
                    init(
                        KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT or
                                KeyProperties.PURPOSE_DECRYPT
                        )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE
                            )
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(true)
                            .build()
                    )
                }
                .generateKey()
    }

    @Synchronized
    fun listKeys(prefix: String) = (
        prefs.all.keys +
            (pendingWrites?.keys ?: emptySet())
        )
        .filterTo(mutableSetOf()) { key ->
            val pending = pendingWrites

            if (pending?.containsKey(key) == true) {
                pending[key] != null
            } else {
                true
            }
        }
        .filter { it.startsWith(prefix) }
        .toList()

    @Synchronized
    fun writeBytes(name: String, value: ByteArray) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, masterKey())
            updateAAD(name.toByteArray(Charsets.UTF_8))
        }

        val encrypted = cipher.doFinal(value)
        val initializationVector = cipher.iv

        // The IV length must fit in the single unsigned length byte that readBytes expects.
        require(initializationVector.size in 1 until 256)

        val rawValue = ByteBuffer
            .allocate(1 + 1 + initializationVector.size + encrypted.size)
            .put(2.toByte())
            .put(initializationVector.size.toByte())
            .put(initializationVector)
            .put(encrypted)
            .array()

        val encodedValue = Base64.encodeToString(
            rawValue,
            Base64.NO_WRAP
        )

        pendingWrites?.let {
            it[name] = encodedValue
        } ?: check(
            prefs.edit()
                .putString(name, encodedValue)
                .commit()
        )
    }

    fun writeInt(name: String, value: Int) {
        writeBytes(
            name,
            ByteBuffer.allocate(4).putInt(value).array()
        )
    }

    @Synchronized
    fun remove(name: String) {
        pendingWrites?.let {
            // Inside a transaction this records a pending removal instead of deleting at once.
            it[name] = null
        } ?: check(prefs.edit().remove(name).commit())
    }

    @Synchronized
    fun <T> transaction(block: () -> T): T {
        // A nested transaction inherits the caller's atomicity.
        if (pendingWrites != null) return block()

        // The linked map keeps draft entries in insertion order.
        val draft = linkedMapOf<String, String?>()

        pendingWrites = draft

        try {
            val result = block()
            val batch = prefs.edit()

            draft.forEach { (key, value) ->
                if (value == null) {
                    batch.remove(key)
                } else {
                    batch.putString(key, value)
                }
            }

            check(batch.commit()) { "Secure storage commit failed" }

            // If the block or the commit throws, nothing is committed and the finally clause drops
            // the draft.
            return result
        } finally {
            pendingWrites = null
        }
    }
}
