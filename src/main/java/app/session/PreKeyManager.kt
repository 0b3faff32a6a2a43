/*
 * Creates a Signal-protocol identity, a signed EC pre-key, a Kyber-1024 pre-key and numbered
 * one-time EC pre-keys, persists them in a SecureVault, and returns their public halves as a plain
 * map. ensureIdentity creates the long-lived keys once, replenishPreKeys tops up the one-time keys
 * from a stored next-ID counter, and register can first claim empty storage for an owner. Each
 * one-time key has a record entry plus a separate pending marker, so a key can stop being offered
 * while its record is kept. The mutating methods are synchronized, and register and
 * replenishPreKeys run inside store.transaction.
 */
package app.session

import android.util.Base64
import java.security.SecureRandom
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper

class PreKeyManager(val store: SecureVault) {
    fun ensureIdentity(deviceId: Int? = null) {
        if (deviceId != null) require(deviceId in 1..127)
        // The presence of the identity key is the initialization flag; once it exists, nothing is
        // regenerated and only the device ID is checked.
        if (store.contains(IDENTITY_KEY)) {
            // If no device ID was stored, readInt gives null, the comparison is unequal and this
            // throws as well.
            if (deviceId != null && store.readInt(SIGNAL_DEVICE_ID) != deviceId) {
                throw IllegalArgumentException("Secret device enrollment changed")
            }
            return
        }
        val identity = IdentityKeyPair.generate()
        val signedPreKey = ECKeyPair.generate()
        // Both pre-keys are signed by the identity private key over their serialized public key,
        // and both always use ID 1.
        val signedRecord = SignedPreKeyRecord(
            SIGNED_PRE_KEY_ID,
            System.currentTimeMillis(),
            signedPreKey,
            identity.privateKey.calculateSignature(signedPreKey.publicKey.serialize()),
        )
        val pqPreKey = KEMKeyPair.generate(
            KEMKeyType.KYBER_1024,
        )
        val pqRecord = KyberPreKeyRecord(
            PQ_PRE_KEY_ID,
            System.currentTimeMillis(),
            pqPreKey,
            identity.privateKey.calculateSignature(pqPreKey.publicKey.serialize()),
        )
        // Writes start only after every key has been generated, so a failure during generation
        // stores nothing.
        store.writeBytes(IDENTITY_KEY, identity.serialize())
        store.writeBytes(CREATED_AT_KEY, System.currentTimeMillis().toString().toByteArray())
        store.writeBytes(SIGNED_PRE_KEY, signedRecord.serialize())
        store.writeBytes(PQ_PRE_KEY, pqRecord.serialize())
        store.writeInt(REGISTRATION_ID, KeyHelper.generateRegistrationId(true))
        store.writeInt(SIGNAL_DEVICE_ID, deviceId ?: (1 + SecureRandom().nextInt(127)))
        store.writeInt(NEXT_PRE_KEY_ID, INITIAL_PRE_KEY_ID)
    }

    @Synchronized
    fun replenishPreKeys(count: Int): Map<String, Any?> = store.transaction {
        require(count in 1..100)
        ensureIdentity()
        val start = store.readInt(NEXT_PRE_KEY_ID) ?: INITIAL_PRE_KEY_ID
        val pendingCount = store.listKeys(PENDING_PRE_KEY_PREFIX).size
        // Only pending keys count toward the target: with count 10 and 4 pending, missing is 6, so
        // starting at ID 5 this writes 5..10 and stores 11 as the next ID.
        val missing = maxOf(count - pendingCount, 0)
        // This keeps start + missing within Int.MAX_VALUE, so current cannot overflow in the loop.
        require(start > 0 && start <= Int.MAX_VALUE - missing)
        var current = start
        repeat(missing) {
            val record = PreKeyRecord(current, ECKeyPair.generate())
            store.writeBytes("$PRE_KEY_PREFIX$current", record.serialize())
            // Only the marker's presence is ever checked, through listKeys and contains; its byte
            // value is never read.
            store.writeBytes("$PENDING_PRE_KEY_PREFIX$current", byteArrayOf(1))
            current += 1
        }
        store.writeInt(NEXT_PRE_KEY_ID, current)
        getPreKeyBundle()
    }

    @Synchronized
    fun register(count: Int, deviceId: Int?, owner: String?): Map<String, Any?> = store.transaction {
        require(count in 1..100)
        // An owner is written only before initialization; once an identity exists, the owner
        // argument is ignored.
        if (owner != null && !store.contains(IDENTITY_KEY)) {
            require(owner.isNotBlank() && owner.length <= 128)
            // Storage may only be claimed while it holds nothing but lock entries.
            val keys = store.listKeys("")
            check(keys.all { it.startsWith("lock/") }) { "Unowned secure storage is not empty" }
            store.writeBytes(OWNER_KEY, owner.toByteArray())
        }
        ensureIdentity(deviceId)
        // Only pending one-time keys count, as in replenishPreKeys, so published ones are topped up.
        if (store.listKeys(PENDING_PRE_KEY_PREFIX).size < count) {
            replenishPreKeys(count)
        }
        getPreKeyBundle()
    }

    fun getPreKeyBundle(): Map<String, Any?> {
        val identity = IdentityKeyPair(requireBytes(IDENTITY_KEY))
        val signedPreKey = SignedPreKeyRecord(requireBytes(SIGNED_PRE_KEY))
        val pqPreKey = KyberPreKeyRecord(requireBytes(PQ_PRE_KEY))
        // IDs are parsed from the key suffix and sorted as numbers, so the lowest pending IDs are
        // offered first, at most 100 of them.
        val pendingIds = store.listKeys(PENDING_PRE_KEY_PREFIX)
            .map { it.removePrefix(PENDING_PRE_KEY_PREFIX).toInt() }
            .sorted()
            .take(MAX_PENDING_PRE_KEYS_EXPOSED)
        val oneTimePreKeys = pendingIds.map { id ->
            val preKey = PreKeyRecord(requireBytes("$PRE_KEY_PREFIX$id"))
            mapOf("id" to id, "publicKey" to preKey.keyPair.publicKey.serialize().toBase64())
        }
        return mapOf(
            "registrationId" to requireNotNull(store.readInt(REGISTRATION_ID)),
            "signalDeviceId" to requireNotNull(store.readInt(SIGNAL_DEVICE_ID)),
            "identityKey" to identity.publicKey.serialize().toBase64(),
            "signedPreKey" to mapOf(
                "id" to signedPreKey.id,
                "publicKey" to signedPreKey.keyPair.publicKey.serialize().toBase64(),
                "signature" to signedPreKey.signature.toBase64(),
            ),
            "pqPreKey" to mapOf(
                "id" to pqPreKey.id,
                "publicKey" to pqPreKey.keyPair.publicKey.serialize().toBase64(),
                "signature" to pqPreKey.signature.toBase64(),
            ),
            "oneTimePreKeys" to oneTimePreKeys,
        )
    }

    @Synchronized
    fun removePreKey(id: Int): Map<String, Any?> {
        // Either entry may already be absent; each one is removed only if present.
        require(id > 0)
        val key = "$PRE_KEY_PREFIX$id"
        val pending = "$PENDING_PRE_KEY_PREFIX$id"
        if (store.contains(key)) {
            store.remove(key)
        }
        if (store.contains(pending)) {
            store.remove(pending)
        }
        return getStatus()
    }

    @Synchronized
    fun removePendingPreKeys(ids: List<Int>): Map<String, Any?> {
        for (id in ids) {
            require(id > 0)
            val pending = "$PENDING_PRE_KEY_PREFIX$id"
            if (store.contains(pending)) {
                store.remove(pending)
            }
        }
        return getStatus()
    }

    /**
     * The pending prefix does not start with the record prefix, so the two counts are independent
     * and can differ.
     */
    fun getStatus(): Map<String, Any> = mapOf(
        "initialized" to store.contains(IDENTITY_KEY),
        "storedPreKeyCount" to store.listKeys(PRE_KEY_PREFIX).size,
        "pendingPreKeyCount" to store.listKeys(PENDING_PRE_KEY_PREFIX).size,
    )

    fun clear() = store.wipe()

    fun requireBytes(key: String): ByteArray = requireNotNull(store.readBytes(key)) {
        "Secure key store is incomplete"
    }

    /**
     * NO_WRAP keeps each encoded key on a single line, with no line breaks.
     */
    fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    companion object {
        private const val CREATED_AT_KEY = "signal/created_at"
        private const val IDENTITY_KEY = "signal/identity_key_pair"
        private const val NEXT_PRE_KEY_ID = "signal/next_pre_key_id"
        private const val OWNER_KEY = "signal/owner"
        // Prefixes end in a slash so the numeric ID can be recovered with removePrefix and parsed
        // with toInt.
        private const val PENDING_PRE_KEY_PREFIX = "signal/pending_prekey/"
        private const val PRE_KEY_PREFIX = "signal/prekey/"
        private const val PQ_PRE_KEY = "signal/pq_pre_key"
        private const val REGISTRATION_ID = "signal/registration_id"
        private const val SIGNAL_DEVICE_ID = "signal/device_id"
        private const val SIGNED_PRE_KEY = "signal/signed_pre_key"
        private const val SIGNED_PRE_KEY_ID = 1
        private const val PQ_PRE_KEY_ID = 1
        // Numbering starts at 1, which satisfies the start > 0 check in replenishPreKeys.
        private const val INITIAL_PRE_KEY_ID = 1
        private const val MAX_PENDING_PRE_KEYS_EXPOSED = 100
    }
}
