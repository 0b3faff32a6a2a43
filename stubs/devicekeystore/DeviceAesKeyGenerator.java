// Stand-in for the KeyGenerator "AES" of the device keystore (see DeviceKeyStoreProvider): makes a
// random AES key of the spec's size and keeps it under the spec's alias. The spec's other settings
// (purposes, modes, user authentication) are accepted and not enforced.
package devicekeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Generates AES keys into the in-memory keystore. */
public final class DeviceAesKeyGenerator extends KeyGeneratorSpi {
    private static final int DEFAULT_KEY_SIZE = 128;

    private KeyGenParameterSpec spec;
    private SecureRandom random;

    public DeviceAesKeyGenerator() {
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported params class: "
                    + (params == null ? null : params.getClass().getName())
                    + ". Only KeyGenParameterSpec supported");
        }
        KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
        int keySize = keySpec.getKeySize() < 0 ? DEFAULT_KEY_SIZE : keySpec.getKeySize();
        if (keySize != 128 && keySize != 192 && keySize != 256) {
            throw new InvalidAlgorithmParameterException("Unsupported key size: " + keySize);
        }
        this.spec = keySpec;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null) throw new IllegalStateException("Not initialized");
        int keySize = spec.getKeySize() < 0 ? DEFAULT_KEY_SIZE : spec.getKeySize();
        byte[] material = new byte[keySize / 8];
        random.nextBytes(material);
        SecretKey key = new SecretKeySpec(material, "AES");
        // A new key under an existing alias replaces the old one.
        DeviceKeyStoreProvider.KEYS.put(spec.getKeystoreAlias(), key);
        return key;
    }
}
