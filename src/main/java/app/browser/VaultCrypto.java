/*
 * Encrypts and decrypts byte payloads with AES-GCM, binding an associated-data string so that
 * decrypting with a different string fails authentication. Encryption lets the cipher generate a
 * fresh IV on each call and stores it in the envelope; decryption reads it back after checking the
 * version and length bounds. Sizes are capped so an envelope never exceeds 2,097,152 bytes.
 */
package app.browser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Envelope layout: version byte, 12-byte IV, then the AES-GCM ciphertext with its tag.
public abstract class VaultCrypto {
    private static final int VERSION = 1;
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int MAX_PLAINTEXT_BYTES = 2_097_152;

    public static byte[] encryptEnvelope(SecretKey key, byte[] plaintext, String associatedData)
            throws GeneralSecurityException {
        // 29 = 1 version byte + 12 IV bytes + 16 tag bytes, so the largest allowed plaintext
        // yields an envelope of exactly the 2,097,152-byte limit that decryptEnvelope accepts.
        if (plaintext.length > MAX_PLAINTEXT_BYTES - 29) {
            throw new GeneralSecurityException("Vault too large");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider generates one; the length check keeps it matching the
        // fixed 12-byte envelope slot.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        if (iv.length != GCM_IV_BYTES) {
            throw new GeneralSecurityException("Unsupported IV length");
        }
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] output = new byte[1 + GCM_IV_BYTES + ciphertext.length];
        output[0] = VERSION;
        System.arraycopy(iv, 0, output, 1, GCM_IV_BYTES);
        System.arraycopy(ciphertext, 0, output, 1 + GCM_IV_BYTES, ciphertext.length);
        return output;
    }

    public static byte[] decryptEnvelope(SecretKey key, byte[] envelope, String associatedData)
            throws GeneralSecurityException {
        // 29 bytes is the smallest valid envelope, which holds an empty plaintext; the version
        // byte must be 1.
        if (envelope.length < 1 + GCM_IV_BYTES + (GCM_TAG_BITS / 8) || envelope.length > MAX_PLAINTEXT_BYTES
                || envelope[0] != VERSION) {
            throw new GeneralSecurityException("Invalid vault envelope");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(
                GCM_TAG_BITS,
                Arrays.copyOfRange(envelope, 1, 1 + GCM_IV_BYTES));
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        // doFinal checks the tag over the ciphertext and associated data and throws
        // AEADBadTagException, a GeneralSecurityException, if the key, IV, data or associated
        // string differ.
        return cipher.doFinal(envelope, 1 + GCM_IV_BYTES, envelope.length - 1 - GCM_IV_BYTES);
    }
}
