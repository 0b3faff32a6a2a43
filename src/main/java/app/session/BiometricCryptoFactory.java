/*
 * Wraps a Cipher in a BiometricPrompt CryptoObject so biometric authentication can unlock that
 * cipher.
 */
package app.session;

import android.hardware.biometrics.BiometricPrompt;

import javax.crypto.Cipher;

public abstract class BiometricCryptoFactory {
    public static BiometricPrompt.CryptoObject createCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }
}
