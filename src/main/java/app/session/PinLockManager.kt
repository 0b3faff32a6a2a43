/*
 * Guards a secure vault behind a PIN or password, storing a PBKDF2 verifier and salt, counting
 * failed attempts and wiping the vault when the limit is reached. An in-memory unlocked flag and a
 * generation counter, both guarded by lock, tie operations to a session. Callers capture
 * currentGeneration, and bumpGeneration invalidates that value and relocks, so configure, unlock
 * and wipe calls carrying an older generation fail with "Unlock cancelled". Public methods also
 * synchronize on the instance and so run one at a time. Configuring requires the vault to be
 * unconfigured or already unlocked.
 */
package app.session

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PinLockManager(private val vault: SecureVault) {
  /**
   * Separate from the instance monitor, so bumpGeneration can change generation and unlocked while
   * a synchronized method is busy deriving a key.
   */
  private val lock = Object()
  // Bumped to cancel in-flight unlock and configuration operations.
  private var generation = 0L
  /**
   * Held only in memory, so a new instance starts locked whenever a verifier is stored.
   */
  private var unlocked = false

  @Synchronized
  fun getStatus(): Map<String, Any> {
    val configured = vault.contains(pinVerifierKey)
    // Salt and verifier must both exist or both be absent; one without the other is an error, not
    // an unconfigured lock.
    if (configured != vault.contains(pinSaltKey)) {
      throw IllegalStateException("Secure lock is incomplete")
    }
    val maximumAttempts = vault.readInt(pinMaximumAttemptsKey) ?: 10
    // remainingAttempts is clamped, so 12 stored attempts against a limit of 10 report 0, not -2;
    // codeLength 0 means a password or no lock.
    val attempts = vault.readInt(pinAttemptsKey) ?: 0
    val codeLength = vault.readInt(codeLengthKey) ?: 0
    val locked = configured && synchronized(lock) { !unlocked }
    return mapOf(
        "configured" to configured,
        "codeLength" to codeLength,
        "locked" to locked,
        "maximumAttempts" to maximumAttempts,
        "remainingAttempts" to (maximumAttempts - attempts).coerceAtLeast(0),
    )
  }

  @Synchronized
  fun configurePin(
      pin: String,
      unlockGeneration: Long?,
  ): Map<String, Any> {
    // matches checks the whole string, so "12345" and "12a4" fail; the PIN length becomes
    // codeLength and the attempt limit is fixed at 10.
    if (!pinPattern.matches(pin)) {
      throw IllegalArgumentException("Code must contain 4 or 6 digits")
    }
    return storeCredentials(pin, defaultMaximumAttempts, unlockGeneration, codeLength = pin.length)
  }

  @Synchronized
  fun configurePassword(
      password: String,
      maximumAttempts: Int,
      unlockGeneration: Long?,
  ): Map<String, Any> {
    if (password.length !in passwordMinimumLength..passwordMaximumLength) {
      throw IllegalArgumentException("Password must contain between 6 and 128 characters")
    }
    return storeCredentials(password, maximumAttempts, unlockGeneration, codeLength = 0)
  }

  private fun storeCredentials(
      password: String,
      maximumAttempts: Int,
      unlockGeneration: Long?,
      codeLength: Int,
  ): Map<String, Any> {
    // Captured before the slow derivation and checked again under lock before writing, so a bump
    // during derivation aborts with the vault unchanged.
    val operationGeneration = currentGeneration()
    if (unlockGeneration != null && unlockGeneration != operationGeneration) {
      throw IllegalStateException("Unlock cancelled")
    }
    // Rejects reconfiguration while a configured lock is locked, so changing credentials needs a
    // prior unlock.
    requireConsistent()
    if (maximumAttempts !in 3..20) {
      throw IllegalArgumentException("Maximum attempts must be between 3 and 20")
    }
    // A fresh salt each time means the same PIN yields a different verifier on every
    // configuration.
    val salt = ByteArray(pinSaltBytes).also(SecureRandom()::nextBytes)
    val verifier = deriveKey(password, salt)
    try {
      synchronized(lock) {
        if (generation != operationGeneration) {
          throw IllegalStateException("Unlock cancelled")
        }
        vault.transaction {
          vault.writeBytes(pinSaltKey, salt)
          vault.writeBytes(pinVerifierKey, verifier)
          vault.writeInt(pinAttemptsKey, 0)
          vault.writeInt(pinMaximumAttemptsKey, maximumAttempts)
          vault.writeInt(codeLengthKey, codeLength)
        }
        unlocked = true
      }
    } finally {
      // Zeroes the verifier array whether or not the writes succeeded.
      verifier.fill(0)
    }
    return mapOf("configured" to true, "maximumAttempts" to maximumAttempts)
  }

  @Synchronized
  fun unlock(
      password: String,
      unlockGeneration: Long?,
  ): Map<String, Any> {
    // Relocks before anything else, so a failed or cancelled attempt leaves the session locked;
    // the generation is read under the same lock.
    val operationGeneration = synchronized(lock) {
      unlocked = false
      generation
    }
    if (unlockGeneration != null && unlockGeneration != operationGeneration) {
      throw IllegalStateException("Unlock cancelled")
    }
    // Rejected before derivation, so an oversized input does not count as a failed attempt.
    if (password.length > passwordMaximumLength) {
      throw IllegalArgumentException("Password is too long")
    }
    val salt = vault.readBytes(pinSaltKey)
    val verifier = vault.readBytes(pinVerifierKey)
    if ((salt == null) != (verifier == null)) {
      throw IllegalStateException("Secure lock is incomplete")
    }
    // With no credentials stored, the caller is told unlocked, while the unlocked flag itself
    // stays false.
    if (salt == null || verifier == null) {
      return mapOf("unlocked" to true, "configured" to false, "wiped" to false)
    }
    val maximumAttempts = vault.readInt(pinMaximumAttemptsKey) ?: 10
    val derived = deriveKey(password, salt)
    val matches = MessageDigest.isEqual(derived, verifier)
    derived.fill(0)
    verifier.fill(0)
    if (matches) {
      // The counter resets even when a bump during derivation makes unlockedNow false; the caller
      // then sees configured true but unlocked false.
      vault.writeInt(pinAttemptsKey, 0)
      val unlockedNow = synchronized(lock) {
        val stillCurrent = generation == operationGeneration
        unlocked = stillCurrent
        stillCurrent
      }
      return mapOf(
          "unlocked" to unlockedNow,
          "configured" to true,
          "wiped" to false,
          "remainingAttempts" to maximumAttempts,
      )
    }
    // Example: with a limit of 10 and 9 stored failures this gives 10 and wipes; with 3 stored it
    // writes 4 and reports 6 remaining.
    val failures = (vault.readInt(pinAttemptsKey) ?: 0) + 1
    if (failures >= maximumAttempts) {
      vault.wipe()
      return mapOf(
          "unlocked" to false,
          "configured" to false,
          "wiped" to true,
          "remainingAttempts" to 0,
      )
    }
    vault.writeInt(pinAttemptsKey, failures)
    return mapOf(
        "unlocked" to false,
        "configured" to true,
        "wiped" to false,
        "remainingAttempts" to maximumAttempts - failures,
    )
  }

  @Synchronized
  fun wipe(unlockGeneration: Long): Map<String, Any> {
    requireConsistent()
    synchronized(lock) {
      if (generation != unlockGeneration) {
        throw IllegalStateException("Unlock cancelled")
      }
      vault.transaction {
        listOf(
                pinSaltKey,
                pinVerifierKey,
                pinAttemptsKey,
                pinMaximumAttemptsKey,
                codeLengthKey,
            )
            .forEach { vault.remove(it) }
      }
    }
    return getStatus()
  }

  @Synchronized
  fun requireConsistent() {
    val configured = vault.contains(pinVerifierKey)
    if (configured != vault.contains(pinSaltKey)) {
      throw IllegalStateException("Secure lock is incomplete")
    }
    synchronized(lock) {
      if (configured && !unlocked) {
        throw IllegalStateException("Secure vault is locked")
      }
    }
  }

  fun currentGeneration(): Long = synchronized(lock) { generation }

  /**
   * Not instance-synchronized, so it can run during a long unlock or configure; that call notices
   * the change at its next generation check.
   */
  fun bumpGeneration() {
    synchronized(lock) {
      generation += 1
      unlocked = false
    }
  }

  /**
   * PBKDF2 with HMAC-SHA256 at 600,000 iterations yields 32 bytes (256 bits); both password copies
   * are cleared in finally blocks.
   */
  private fun deriveKey(password: String, salt: ByteArray): ByteArray {
    val characters = password.toCharArray()
    return try {
      val specification =
          PBEKeySpec(
              characters,
              salt,
              pbkdf2Iterations,
              pbkdf2KeyBytes * 8,
          )
      try {
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(specification)
            .encoded
      } finally {
        specification.clearPassword()
      }
    } finally {
      characters.fill('\u0000')
    }
  }

  private companion object {
    const val pinSaltKey = "lock/pin_salt"
    const val pinVerifierKey = "lock/pin_verifier"
    const val pinAttemptsKey = "lock/pin_attempts"
    const val pinMaximumAttemptsKey = "lock/pin_maximum_attempts"
    const val codeLengthKey = "lock/code_length"
    const val defaultMaximumAttempts = 10
    const val passwordMinimumLength = 6
    const val passwordMaximumLength = 128
    const val pinSaltBytes = 32
    const val pbkdf2KeyBytes = 32
    const val pbkdf2Iterations = 600_000
    val pinPattern = "(?:[0-9]{4}|[0-9]{6})".toRegex()
  }
}
