/*
 * Implements libsignal's SignalProtocolStore on top of a SecureVault key-value store, keeping
 * sessions, pre-keys, signed pre-keys, Kyber pre-keys, sender keys and peer identities as
 * serialized bytes under path-like string keys. Keys for a peer are built by addressPath, which
 * joins the URL-safe Base64 of the name with the device id. Because of that, listing
 * signal/session/<name>/ finds every device session of one name, for both deleteAllSessions and
 * getSubDeviceSessions. Signed and Kyber pre-keys with id 1 sit at a fixed key and all other ids
 * sit under a listing prefix; a lookup by id loads and parses both groups, then searches them.
 * Checked exceptions from record constructors and the digest lookup pass through undeclared, via
 * undeclared and rethrowUnchecked.
 */
package app.session;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ReusedBaseKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

public final class KeyValueProtocolStore implements SignalProtocolStore {

    /**
     * Backing store for every record; each key this class reads or writes starts with signal/.
     */
    public final SecureVault vault;

    public KeyValueProtocolStore(SecureVault vault) {
        this.vault = vault;
    }

    // Path segment for an address: base64url(name)/deviceId.
    public final String addressPath(SignalProtocolAddress address) {
        String name = address.getName();
        // Example: the name "ab" gives the UTF-8 bytes 0x61 0x62, which encode to "YWI", so device
        // 2 gives "YWI/2". The URL-safe alphabet has no '/', so the segment always splits cleanly
        // into name and device id.
        return encodeName(name) + "/" + address.getDeviceId();
    }

    /**
     * Example key: signal/session/YWI/2. deleteAllSessions and getSubDeviceSessions list this same
     * prefix without the device id.
     */
    public final String sessionKey(SignalProtocolAddress address) {
        return "signal/session/" + addressPath(address);
    }

    @Override
    public void storeKyberPreKey(int keyId, KyberPreKeyRecord record) {
        // Id 1 goes to a fixed key and every other id goes under signal/pq_prekeys/, which is the
        // prefix loadKyberPreKeys lists.
        this.vault.writeBytes(keyId == 1 ? "signal/pq_pre_key" : "signal/pq_prekeys/" + keyId, record.serialize());
    }

    @Override
    public void storeSignedPreKey(int keyId, SignedPreKeyRecord record) {
        // Same split as for Kyber pre-keys: id 1 at signal/signed_pre_key, others under
        // signal/signed_prekeys/, which matches removeSignedPreKey and loadSignedPreKeys.
        this.vault.writeBytes(keyId == 1 ? "signal/signed_pre_key" : "signal/signed_prekeys/" + keyId, record.serialize());
    }

    public final String encodeName(String name) {
        // Writes and listing prefixes both use this encoding, so any change here must keep them
        // identical or stored sessions stop being found.
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        return encodeBase64(bytes);
    }

    // URL-safe Base64 without padding or line breaks.
    public final String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    // Throws InvalidKeyIdException (undeclared) when the key is absent.
    public final byte[] requireBytes(String key) {
        byte[] bytes = this.vault.readBytes(key);
        if (bytes != null) {
            return bytes;
        }
        // rethrowUnchecked always throws; the throw keyword only tells the compiler that the
        // method ends here.
        throw rethrowUnchecked(new InvalidKeyIdException("Key missing"));
    }

    @Override
    public boolean containsKyberPreKey(int keyId) {
        Object next;
        // Loads and parses every stored Kyber record and matches on the id inside each record, so
        // a record that fails to parse makes this throw instead of returning false.
        Iterator it = loadKyberPreKeys().iterator();
        while (true) {
            if (it.hasNext()) {
                next = it.next();
                if (((KyberPreKeyRecord) next).getId() == keyId) {
                    break;
                }
            } else {
                next = null;
                break;
            }
        }
        return next != null;
    }

    @Override
    public boolean containsSignedPreKey(int keyId) {
        Object next;
        // Same full load-and-search as containsKyberPreKey, over the signed pre-key records.
        Iterator it = loadSignedPreKeys().iterator();
        while (true) {
            if (it.hasNext()) {
                next = it.next();
                if (((SignedPreKeyRecord) next).getId() == keyId) {
                    break;
                }
            } else {
                next = null;
                break;
            }
        }
        return next != null;
    }

    @Override
    public KyberPreKeyRecord loadKyberPreKey(int keyId) throws InvalidKeyIdException {
        Object next;
        // Linear search on each record's own id. The record at signal/pq_pre_key comes first in
        // the list, so it is found before any listed record carrying the same id.
        Iterator it = loadKyberPreKeys().iterator();
        while (true) {
            if (it.hasNext()) {
                next = it.next();
                if (((KyberPreKeyRecord) next).getId() == keyId) {
                    break;
                }
            } else {
                next = null;
                break;
            }
        }
        KyberPreKeyRecord kyberPreKeyRecord = (KyberPreKeyRecord) next;
        if (kyberPreKeyRecord != null) {
            return kyberPreKeyRecord;
        }
        // Thrown here as a declared checked exception; a key that vanishes during loading reaches
        // the caller as the same type, but undeclared, through requireBytes.
        throw new InvalidKeyIdException("PQ key missing");
    }

    @Override
    public List loadKyberPreKeys() {
        // If present, the fixed-key record becomes a one-element list; an absent key gives an
        // empty list, never a null entry.
        byte[] lastResortBytes = this.vault.readBytes("signal/pq_pre_key");
        List lastResortKeys = CollectionsKt.listOfNotNull(lastResortBytes != null ? undeclared(() -> new KyberPreKeyRecord(lastResortBytes)) : null);
        Iterable<String> keys = this.vault.listKeys("signal/pq_prekeys/");
        ArrayList listedRecords = new ArrayList(CollectionsKt.collectionSizeOrDefault(keys, 10));
        // Each listed key is read again through requireBytes, so a key removed between listing and
        // reading throws InvalidKeyIdException.
        for (String key : keys) {
            listedRecords.add(undeclared(() -> new KyberPreKeyRecord(requireBytes(key))));
        }
        // Order of the result: the fixed-key record first, then the listed records in the order
        // listKeys returns them.
        return CollectionsKt.plus(lastResortKeys, listedRecords);
    }

    @Override
    public PreKeyRecord loadPreKey(int keyId) {
        // A missing pre-key surfaces as InvalidKeyIdException through requireBytes, although this
        // method declares no exception.
        return undeclared(() -> new PreKeyRecord(requireBytes("signal/prekey/" + keyId)));
    }

    // Rejects a base key that was already used with this Kyber/signed pre-key pair.
    @Override
    public void markKyberPreKeyUsed(int kyberPreKeyId, int signedPreKeyId, ECPublicKey baseKey) throws ReusedBaseKeyException {
        // Only the SHA-256 digest of the serialized base key goes into the marker key. Its 32
        // bytes encode to 43 URL-safe characters, which form one path segment.
        byte[] digest = undeclared(() -> MessageDigest.getInstance("SHA-256")).digest(baseKey.serialize());
        String usedKey = "signal/pq_used/" + kyberPreKeyId + "/" + signedPreKeyId + "/" + encodeBase64(digest);
        // Check-then-write: a second call with the same three values finds the marker and throws.
        // Only the marker's presence counts; its stored byte is never read back.
        if (this.vault.contains(usedKey)) {
            throw new ReusedBaseKeyException();
        }
        this.vault.writeBytes(usedKey, new byte[]{1});
    }

    @Override
    public void storePreKey(int keyId, PreKeyRecord record) {
        this.vault.writeBytes("signal/prekey/" + keyId, record.serialize());
    }

    @Override
    public boolean containsPreKey(int keyId) {
        // Checks presence only, without parsing the bytes, unlike containsSession.
        return this.vault.contains("signal/prekey/" + keyId);
    }

    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        byte[] bytes = this.vault.readBytes(sessionKey(address));
        if (bytes != null) {
            // Stored bytes alone do not decide the answer; the record's hasSenderChain() result does.
            return undeclared(() -> new SessionRecord(bytes)).hasSenderChain();
        }
        return false;
    }

    @Override
    public void deleteAllSessions(String name) {
        // The trailing slash keeps names apart: the prefix for "YWI/" does not match keys of a
        // name encoded as "YWIx".
        Iterable<String> keys = this.vault.listKeys("signal/session/" + encodeName(name) + "/");
        for (String key : keys) {
            this.vault.remove(key);
        }
    }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        this.vault.remove(sessionKey(address));
    }

    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        // Identity is kept per device address; saveIdentity writes the same key.
        byte[] bytes = this.vault.readBytes("signal/trust/" + addressPath(address));
        if (bytes != null) {
            return undeclared(() -> new IdentityKey(bytes));
        }
        // null means no identity has been saved yet, and isTrustedIdentity treats that as trusted.
        return null;
    }

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        return undeclared(() -> new IdentityKeyPair(requireBytes("signal/identity_key_pair")));
    }

    @Override
    public int getLocalRegistrationId() {
        // There is no default here: an absent value throws instead of returning zero.
        Number registrationId = this.vault.readInt("signal/registration_id");
        if (registrationId == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return registrationId.intValue();
    }

    // Device ids stored for the name, excluding the primary device (id 1).
    @Override
    public List getSubDeviceSessions(String name) {
        String prefix = "signal/session/" + encodeName(name) + "/";
        Iterable<String> keys = this.vault.listKeys(prefix);
        ArrayList<Integer> deviceIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(keys, 10));
        for (String key : keys) {
            // The text after the prefix must be a bare device id; extra segments or non-digit
            // characters make parseInt throw NumberFormatException.
            deviceIds.add(Integer.parseInt(StringsKt.removePrefix(key, prefix)));
        }
        ArrayList<Integer> subDeviceIds = new ArrayList<>();
        for (Integer deviceId : deviceIds) {
            if (deviceId.intValue() != 1) {
                subDeviceIds.add(deviceId);
            }
        }
        return subDeviceIds;
    }

    // An unknown peer is trusted; a known one only with the same identity key.
    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identity, IdentityKeyStore.Direction direction) {
        // The direction argument does not affect the answer, so sending and receiving follow one
        // rule.
        IdentityKey trustedIdentity = getIdentity(address);
        if (trustedIdentity == null) {
            return true;
        }
        return trustedIdentity.equals(identity);
    }

    @Override
    public List loadExistingSessions(List addresses) throws NoSessionException {
        ArrayList sessions = new ArrayList(CollectionsKt.collectionSizeOrDefault(addresses, 10));
        // Fails at the first address that has no stored bytes, so no partial list is returned; the
        // result follows the input order.
        for (SignalProtocolAddress address : (List<SignalProtocolAddress>) addresses) {
            byte[] bytes = this.vault.readBytes(sessionKey(address));
            if (bytes == null) {
                throw new NoSessionException(address, "Session missing");
            }
            sessions.add(undeclared(() -> new SessionRecord(bytes)));
        }
        return sessions;
    }

    @Override
    public SenderKeyRecord loadSenderKey(SignalProtocolAddress address, UUID distributionId) {
        // The string form of the distribution id gives one key per address and distribution,
        // matching storeSenderKey.
        byte[] bytes = this.vault.readBytes("signal/sender/" + addressPath(address) + "/" + distributionId);
        if (bytes != null) {
            return undeclared(() -> new SenderKeyRecord(bytes));
        }
        return null;
    }

    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        byte[] bytes = this.vault.readBytes(sessionKey(address));
        if (bytes != null) {
            return undeclared(() -> new SessionRecord(bytes));
        }
        // An absent session gives a new, empty SessionRecord rather than null. containsSession,
        // not this method, tells whether a session exists.
        return new SessionRecord();
    }

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int keyId) throws InvalidKeyIdException {
        Object next;
        // Same search as loadKyberPreKey; signal/signed_pre_key is matched first.
        Iterator it = loadSignedPreKeys().iterator();
        while (true) {
            if (it.hasNext()) {
                next = it.next();
                if (((SignedPreKeyRecord) next).getId() == keyId) {
                    break;
                }
            } else {
                next = null;
                break;
            }
        }
        SignedPreKeyRecord signedPreKeyRecord = (SignedPreKeyRecord) next;
        if (signedPreKeyRecord != null) {
            return signedPreKeyRecord;
        }
        throw new InvalidKeyIdException("Signed key missing");
    }

    @Override
    public List loadSignedPreKeys() {
        byte[] currentBytes = this.vault.readBytes("signal/signed_pre_key");
        // Same assembly as loadKyberPreKeys: the fixed-key record, if any, first, then each listed
        // record.
        List currentKeys = CollectionsKt.listOfNotNull(currentBytes != null ? undeclared(() -> new SignedPreKeyRecord(currentBytes)) : null);
        Iterable<String> keys = this.vault.listKeys("signal/signed_prekeys/");
        ArrayList listedRecords = new ArrayList(CollectionsKt.collectionSizeOrDefault(keys, 10));
        for (String key : keys) {
            listedRecords.add(undeclared(() -> new SignedPreKeyRecord(requireBytes(key))));
        }
        return CollectionsKt.plus(currentKeys, listedRecords);
    }

    @Override
    public void removePreKey(int keyId) {
        this.vault.remove("signal/prekey/" + keyId);
        // Also clears the matching signal/pending_prekey entry for the same id.
        this.vault.remove("signal/pending_prekey/" + keyId);
    }

    @Override
    public void removeSignedPreKey(int keyId) {
        // Mirrors the key choice in storeSignedPreKey, so removing id 1 deletes the fixed entry.
        this.vault.remove(keyId == 1 ? "signal/signed_pre_key" : "signal/signed_prekeys/" + keyId);
    }

    // A changed peer identity is refused until it has been verified.
    @Override
    public IdentityKeyStore.IdentityChange saveIdentity(SignalProtocolAddress address, IdentityKey identity) {
        IdentityKey storedIdentity = getIdentity(address);
        // Saving the same key again is allowed and rewrites it. Only a different key for a known
        // address throws, and in that case nothing is written.
        if (storedIdentity != null && !storedIdentity.equals(identity)) {
            throw new IllegalStateException("Peer identity changed; verification required");
        }
        this.vault.writeBytes("signal/trust/" + addressPath(address), identity.serialize());
        // A change throws above, so this is the only value returned.
        return IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED;
    }

    @Override
    public void storeSenderKey(SignalProtocolAddress address, UUID distributionId, SenderKeyRecord record) {
        this.vault.writeBytes("signal/sender/" + addressPath(address) + "/" + distributionId, record.serialize());
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        this.vault.writeBytes(sessionKey(address), record.serialize());
    }

    // Runs a constructor or lookup whose checked exceptions pass on undeclared, like requireBytes'.
    private static <R> R undeclared(java.util.concurrent.Callable<R> constructor) {
        try {
            return constructor.call();
        } catch (Exception e) {
            // The caught exception is rethrown as it is, not wrapped, so callers see its original
            // type, for example InvalidKeyIdException from requireBytes.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so no throws clause is demanded. The
     * cast is erased at runtime, so the original checked exception propagates unchanged. The
     * RuntimeException return type lets callers write throw rethrowUnchecked(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
