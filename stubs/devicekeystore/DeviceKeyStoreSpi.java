// Stand-in for the KeyStore "AndroidKeyStore" of the device keystore (see DeviceKeyStoreProvider):
// secret keys by alias, kept in memory.
package devicekeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/** The keystore view of {@link DeviceKeyStoreProvider#KEYS}. */
public final class DeviceKeyStoreSpi extends KeyStoreSpi {
    /**
     * Serves the provider's shared alias map as a KeyStore, so every instance sees the keys
     * DeviceAesKeyGenerator makes.
     */
    public DeviceKeyStoreSpi() {
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // The keystore is always there; like the device's, it takes no stream.
        if (stream != null) throw new IllegalArgumentException("InputStream not supported");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return DeviceKeyStoreProvider.KEYS.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return DeviceKeyStoreProvider.KEYS.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        DeviceKeyStoreProvider.KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<>(DeviceKeyStoreProvider.KEYS.keySet()));
    }

    @Override
    public int engineSize() {
        return DeviceKeyStoreProvider.KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return DeviceKeyStoreProvider.KEYS.containsKey(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // Unlike the device keystore, which also keeps private keys with certificate chains, this
        // stub takes only secret keys.
        if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are kept");
        DeviceKeyStoreProvider.KEYS.put(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Encoded keys are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Certificates are not supported");
    }

    // Only secret keys are kept, so there are no certificates and no recorded dates.
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // Null here, while the device keystore reports each entry's creation date.
        return null;
    }
}
