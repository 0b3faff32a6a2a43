/*
 * Wraps libsignal one-to-one sessions and sender-key group sessions in a KeyValueProtocolStore
 * that keeps its state in the same SecureVault this class writes directly, and nearly every public
 * method runs inside vault.transaction. The local address is built from the device id stored in
 * the vault, and the first user id seen is recorded as the vault owner. verifyAuthDevice binds the
 * chat history to the first auth device id in a similar way. Outgoing envelopes are kept under
 * "outbox/<id>" and incoming plaintexts under "inbox/<id>", so a retried send or a repeated
 * receive returns the stored result instead of running the cipher again.
 */
package app.session

import android.util.Base64
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.groups.GroupCipher
import org.signal.libsignal.protocol.groups.GroupSessionBuilder
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.PreKeyBundle

class SessionManager(private val vault: SecureVault) {
  private val protocolStore = KeyValueProtocolStore(vault)

  /**
   * Returns serialized distribution bytes for group members. A distributionId that is not a UUID
   * string makes UUID.fromString throw, and resolveAddress claims vault ownership on first use.
   */
  fun createSenderKeyDistribution(localUserId: String, distributionId: String) =
    vault.transaction {
      GroupSessionBuilder(protocolStore)
        .create(resolveAddress(localUserId), UUID.fromString(distributionId)).serialize()
    }

  fun processDistribution(remoteUserId: String, deviceId: Int, distribution: ByteArray) {
    vault.transaction {
      // Accepts 1 to 262144 bytes, so an empty message fails here before parsing.
      require(distribution.size in 1..256 * 1024)
      GroupSessionBuilder(protocolStore).process(createAddress(remoteUserId, deviceId), SenderKeyDistributionMessage(distribution))
    }
  }

  fun encryptGroupMessage(localUserId: String, distributionId: String, plaintext: ByteArray) =
    vault.transaction {
      // The plaintext limit (245760 bytes) stays 16 KiB below the 256 KiB ciphertext limit that
      // decryptGroupMessage checks.
      require(plaintext.size in 1..240 * 1024)
      GroupCipher(protocolStore, resolveAddress(localUserId))
        .encrypt(UUID.fromString(distributionId), plaintext).serialize()
    }

  fun decryptGroupMessage(remoteUserId: String, deviceId: Int, ciphertext: ByteArray) =
    vault.transaction {
      require(ciphertext.size in 1..256 * 1024)
      GroupCipher(protocolStore, createAddress(remoteUserId, deviceId)).decrypt(ciphertext)
    }

  /**
   * The bundle map comes from parsed JSON. Missing required fields fail through the casts, and
   * success always returns {"established": true}.
   */
  fun processPreKeyBundle(localUserId: String, remoteUserId: String, bundle: Map<String, Any?>) = vault.transaction {
    val signedPreKey = bundle["signedPreKey"] as Map<String, Any?>
    val pqPreKey = bundle["pqPreKey"] as Map<String, Any?>
    val preKey = bundle["oneTimePreKey"] as Map<String, Any?>?
    val remoteAddress = createAddress(remoteUserId, bundle.getIntField("signalDeviceId"))
    // This call only runs the device-id and owner checks; its address is not used.
    resolveAddress(localUserId)
    val builder = SessionBuilder(protocolStore, remoteAddress)
    builder.process(PreKeyBundle(bundle.getIntField("registrationId"), remoteAddress.deviceId,
      preKey?.getIntField("id") ?: -1, preKey?.let { ECPublicKey(it.getBytesField("publicKey")) },
      signedPreKey.getIntField("id"), ECPublicKey(signedPreKey.getBytesField("publicKey")),
      signedPreKey.getBytesField("signature"), IdentityKey(bundle.getBytesField("identityKey")),
      pqPreKey.getIntField("id"), KEMPublicKey(pqPreKey.getBytesField("publicKey")),
      pqPreKey.getBytesField("signature")))
    mapOf("established" to true)
  }

  fun encryptToMap(localUserId: String, remoteUserId: String, deviceId: Int, plaintext: ByteArray) =
    vault.transaction {
      require(plaintext.size in 1..240 * 1024)
      val encrypted = createSessionCipher(localUserId, remoteUserId, deviceId).encrypt(plaintext)
      // decryptCiphertext needs this label to choose between PreKeySignalMessage and
      // SignalMessage.
      val type = if (encrypted.type == CiphertextMessage.PREKEY_TYPE) "prekey" else "signal"
      mapOf("type" to type, "ciphertext" to Base64.encodeToString(encrypted.serialize(), Base64.NO_WRAP))
    }

  fun encryptEnvelope(localUserId: String, remoteUserId: String, deviceId: Int,
                      recipientDeviceId: String, clientEnvelopeId: String, plaintext: ByteArray) =
    vault.transaction {
      // The envelope id is validated first, so a malformed id fails before any hashing or reads.
      val outboxKey = outboxKey(clientEnvelopeId)
      require(recipientDeviceId.isNotBlank() && recipientDeviceId.length <= 128)
      // Ciphertext differs on every encryption, so a hash of the plaintext is what detects a
      // different message sent under an existing id.
      val digest = MessageDigest.getInstance("SHA-256").digest(plaintext)
      val digestText = digest.toBase64()
      // A stored envelope with the same id is only reused for the identical message
      vault.readBytes(outboxKey)?.let {
        val old = JSONObject(String(it))
        // Any mismatch in content, sender, recipient or device throws IllegalStateException.
        check(old.getString("digest") == digestText && old.getString("senderUserId") == localUserId &&
          old.getString("recipientUserId") == remoteUserId &&
          old.getString("recipientDeviceId") == recipientDeviceId &&
          old.getInt("signalDeviceId") == deviceId) { "Envelope id already used" }
        // A retry returns the stored ciphertext, so the session is not advanced a second time for
        // the same message.
        return@transaction parseEnvelope(old)
      }
      // encryptToMap also enforces the 1 to 245760 byte plaintext limit.
      val encrypted = encryptToMap(localUserId, remoteUserId, deviceId, plaintext)
      val envelope = JSONObject()
        .put("digest", digestText).put("senderUserId", localUserId)
        .put("recipientUserId", remoteUserId).put("recipientDeviceId", recipientDeviceId)
        .put("signalDeviceId", deviceId).put("clientEnvelopeId", clientEnvelopeId)
        .put("type", encrypted["type"]).put("ciphertext", encrypted["ciphertext"])
      // The envelope is persisted before it is returned, so a later call with the same id finds
      // it.
      vault.writeBytes(outboxKey, envelope.toString().toByteArray())
      // Only the five send fields are returned; digest, sender and device stay internal.
      parseEnvelope(envelope)
    }

  fun removeOutboxEntry(clientEnvelopeId: String) {
    // This runs outside vault.transaction; outboxKey still rejects malformed ids.
    vault.remove(outboxKey(clientEnvelopeId))
  }

  fun restoreState(localUserId: String, localDeviceId: String, state: ByteArray) {
    vault.transaction {
      // The state is capped at 8388608 bytes.
      require(state.size <= 8 * 1024 * 1024) { "Local secret history is full" }
      verifyAuthDevice(localUserId, localDeviceId)
      // The state must be a JSON object. Without a "pending" array, no outbox entries are pruned.
      val pending = JSONObject(String(state)).optJSONArray("pending")
      if (pending != null) {
        // Drop outbox entries that are no longer pending in the restored state
        val active = (0 until pending.length()).map { outboxKey(pending.getJSONObject(it).getString("id")) }.toSet()
        // Example: pending ids a and b with stored outbox/a and outbox/c removes only outbox/c.
        vault.listKeys("outbox/").filter { it !in active }.forEach(vault::remove)
      }
      // The caller's bytes are stored unchanged, not re-serialized.
      vault.writeBytes("app/chats", state)
    }
  }

  fun getChats(localUserId: String, localDeviceId: String) = vault.transaction {
    verifyAuthDevice(localUserId, localDeviceId)
    // With no stored state, the bytes of "{}" are returned.
    vault.readBytes("app/chats") ?: "{}".toByteArray()
  }

  fun computeSafetyNumber(localUserId: String, localDeviceId: String, remoteUserId: String,
                          deviceId: Int, remoteAuthDeviceId: String) = vault.transaction {
    verifyAuthDevice(localUserId, localDeviceId)
    // The peer identity must already be stored, as processPreKeyBundle or a received prekey
    // message would do.
    val remoteKey = protocolStore.getIdentity(createAddress(remoteUserId, deviceId))
      ?: throw IllegalArgumentException("Peer identity is not established")
    // Both sides must pass the same "user:authDevice" strings and use version 2 with 5200
    // iterations, or the numbers will not match.
    NumericFingerprintGenerator(5200).createFor(2, "$localUserId:$localDeviceId".toByteArray(),
      protocolStore.getIdentityKeyPair().publicKey,
      "$remoteUserId:$remoteAuthDeviceId".toByteArray(), remoteKey)
      .displayableFingerprint.displayText
  }

  fun decryptCiphertext(localUserId: String, remoteUserId: String, deviceId: Int,
                        type: String, ciphertext: ByteArray) = vault.transaction {
    require(ciphertext.size in 1..256 * 1024)
    val cipher = createSessionCipher(localUserId, remoteUserId, deviceId)
    // The type must be the label encryptToMap produced for this ciphertext.
    when (type) {
      "prekey" -> cipher.decrypt(PreKeySignalMessage(ciphertext))
      "signal" -> cipher.decrypt(SignalMessage(ciphertext))
      else -> throw IllegalArgumentException("Unsupported ciphertext type")
    }
  }

  fun decryptEnvelope(localUserId: String, remoteUserId: String, deviceId: Int, envelopeId: String,
                      type: String, ciphertext: ByteArray) = vault.transaction {
    // The character set has no slash, so the id stays a single segment under "inbox/".
    require(envelopeId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
    val base = "inbox/$envelopeId"
    // The context ties the stored plaintext to this peer, device, type and ciphertext hash; a
    // reuse must match it string for string.
    val context = JSONObject().put("local", localUserId).put("remote", remoteUserId)
      .put("device", deviceId).put("type", type)
      .put("digest", MessageDigest.getInstance("SHA-256").digest(ciphertext).toBase64()).toString()
    // A repeated envelope returns the plaintext stored on first decryption
    vault.readBytes("$base/context")?.let {
      check(String(it) == context) { "Incoming envelope id reused" }
      return@transaction requireNotNull(vault.readBytes("$base/plaintext"))
    }
    // Decryption runs before any write, so a failure leaves no inbox entry.
    val plaintext = decryptCiphertext(localUserId, remoteUserId, deviceId, type, ciphertext)
    vault.writeBytes("$base/plaintext", plaintext)
    vault.writeBytes("$base/context", context.toByteArray())
    plaintext
  }

  fun deleteInboxEntry(envelopeId: String) {
    vault.transaction {
      require(envelopeId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
      // Both keys are removed, so a later envelope with this id is treated as new.
      vault.remove("inbox/$envelopeId/plaintext")
      vault.remove("inbox/$envelopeId/context")
    }
  }

  fun outbox() = vault.transaction {
    vault.listKeys("outbox/").map {
      // A listed key whose read returns null throws, and so does a record missing one of the five
      // fields.
      parseEnvelope(JSONObject(String(requireNotNull(vault.readBytes(it)))))
    }
  }

  private fun createSessionCipher(localUserId: String, remoteUserId: String, deviceId: Int): SessionCipher {
    // resolveAddress is called only for its owner check; the cipher is keyed by the remote
    // address.
    resolveAddress(localUserId)
    return SessionCipher(protocolStore, createAddress(remoteUserId, deviceId))
  }

  private fun parseEnvelope(json: JSONObject) = listOf("clientEnvelopeId", "recipientUserId",
    "recipientDeviceId", "type", "ciphertext").associateWith { json.getString(it) }

  private fun createAddress(userId: String, deviceId: Int): SignalProtocolAddress {
    // User ids must be non-blank and at most 128 characters, and device ids must be 1 to 127.
    require(userId.isNotBlank() && userId.length <= 128 && deviceId in 1..127)
    return SignalProtocolAddress(userId, deviceId)
  }

  private fun resolveAddress(userId: String): SignalProtocolAddress {
    // The local device id must already be in the vault; otherwise requireNotNull throws
    // IllegalArgumentException.
    val localDeviceId = requireNotNull(vault.readInt("signal/device_id")).toInt()
    val address = createAddress(userId, localDeviceId)
    val owner = vault.readBytes("signal/owner")?.let(::String)
    // Example: if the owner is "alice", a call for "bob" throws; with no owner, the first caller
    // becomes the owner.
    check(owner == null || owner == userId) { "Secure vault belongs to another account" }
    if (owner == null) vault.writeBytes("signal/owner", userId.toByteArray())
    return address
  }

  private fun verifyAuthDevice(localUserId: String, localDeviceId: String) {
    resolveAddress(localUserId)
    // Unlike envelope ids, auth device ids may also contain '.' and ':'.
    require(localDeviceId.matches(Regex("[A-Za-z0-9._:-]{1,128}")))
    val key = "app/auth_device"
    val current = vault.readBytes(key)?.let(::String)
    check(current == null || current == localDeviceId) { "Secret history belongs to another device session" }
    if (current == null) vault.writeBytes(key, localDeviceId.toByteArray())
  }

  private fun outboxKey(clientEnvelopeId: String): String {
    require(clientEnvelopeId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
    return "outbox/$clientEnvelopeId"
  }

  /**
   * JSON numbers may arrive as any Number subtype; toInt truncates, so 3.0 becomes 3.
   */
  private fun Map<String, Any?>.getIntField(name: String) = (get(name) as Number).toInt()
  private fun Map<String, Any?>.getBytesField(name: String) =
    Base64.decode(get(name) as String, Base64.NO_WRAP)
  private fun ByteArray.toBase64() = Base64.encodeToString(this, Base64.NO_WRAP)

  companion object
}
