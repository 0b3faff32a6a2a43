// Stand-in for the device's "AndroidKeyStore" JCA provider (the platform's keystore provider,
// which needs the keystore daemon and is not available off a device). Offers KeyStore
// "AndroidKeyStore" and KeyGenerator "AES" taking a KeyGenParameterSpec; keys live in memory.
// Kept outside android.* so Robolectric's sandbox does not instrument it.
package devicekeystore;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * The "AndroidKeyStore" provider. Call {@link #install()} before the app runs and
 * {@link #uninstall()} to remove it (which also forgets every key).
 */
public final class DeviceKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "AndroidKeyStore";

    /** The keys of this class loader's keystore, by alias. */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public DeviceKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore");
        // By class name: the JCA loads these through this provider's class loader, so each
        // Robolectric sandbox gets the services of its own copy.
        put("KeyStore." + NAME, DeviceKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", DeviceAesKeyGenerator.class.getName());
    }

    /**
     * Registers the provider unless this class loader's provider is already the registered one. A
     * provider left by another class loader (another Robolectric sandbox, whose
     * KeyGenParameterSpec is another class) is replaced.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass() == DeviceKeyStoreProvider.class) return;
        if (current != null) Security.removeProvider(NAME);
        Security.addProvider(new DeviceKeyStoreProvider());
    }

    /** Removes the registered provider, whichever class loader it came from, and forgets the keys. */
    public static synchronized void uninstall() {
        Security.removeProvider(NAME);
        KEYS.clear();
    }
}
