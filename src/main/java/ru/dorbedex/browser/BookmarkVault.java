/*
 * Keeps an encrypted list of up to 500 HTTPS bookmarks in a single atomic file. A random 32-byte
 * data key encrypts the JSON list, and that key is stored wrapped by an AES-GCM Android keystore
 * key that requires user authentication. unlock must run first: it either loads and validates an
 * existing file or creates a fresh key and an empty vault, and it fills dataKey, wrappedKey and
 * bookmarks. Edits build a copy of the list, save it, and swap it in only after the write
 * succeeds. close wipes the key bytes.
 */
package ru.dorbedex.browser;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.browser.UrlUtils;
import app.browser.VaultCrypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookmarkVault implements AutoCloseable {
    private static final String KEY_ALIAS = "dorbedex.browser.bookmarks.v1";
    /**
     * Distinct associated-data labels for the wrapped-key envelope and the bookmark-data envelope,
     * passed to VaultCrypto with each.
     */
    private static final String WRAP_AAD = "ru.dorbedex.browser/wrapped-key/v1";
    private static final String DATA_AAD = "ru.dorbedex.browser/bookmarks/v1";
    /**
     * The count limit is checked on add and on load; the 2 MiB byte limit is checked on both write
     * and read.
     */
    private static final int MAX_BOOKMARKS = 500;
    private static final int MAX_FILE_BYTES = 2 * 1024 * 1024;

    public static final class Bookmark {
        public final String id;
        public final String title;
        public final String url;
        public Bookmark(String id, String title, String url) {
            this.id = id;
            this.title = title;
            this.url = url;
        }
    }

    /**
     * AtomicFile keeps a .bak copy around writes, which is why hasVaultFile also looks for it.
     */
    public final AtomicFile file;
    /**
     * Plain data key while unlocked; null means locked.
     */
    public byte[] dataKey;
    /**
     * The keystore-wrapped form of dataKey, written into the file again on every save.
     */
    public byte[] wrappedKey;
    /**
     * Replaced whole after a successful save rather than edited in place, so a failed write leaves
     * the previous list.
     */
    public List<Bookmark> bookmarks = new ArrayList<>();

    public BookmarkVault(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "bookmarks.vault"));
    }

    public static void validateBookmark(String title, String url) {
        if (title.length() > 300 || url.length() > 8192 || !url.startsWith("https://") || !UrlUtils.isSecureUrl(url)) {
            throw new IllegalArgumentException("Invalid bookmark");
        }
    }

    public boolean hasVaultFile() {
        return file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists();
    }

    @Override public void close() {
        // Zeroes the key bytes before dropping them; called at the start of unlock and on any
        // unlock failure.
        if (dataKey != null) Arrays.fill(dataKey, (byte) 0);
        dataKey = null; wrappedKey = null; bookmarks.clear();
    }

    public boolean isUnlocked() { return dataKey != null; }

    public List<Bookmark> getBookmarks() {
        requireUnlocked();
        // Returns a copy, so callers cannot change the vault's own list.
        return new ArrayList<>(bookmarks);
    }

    public void addBookmark(String title, String url) throws IOException, GeneralSecurityException, JSONException {
        requireUnlocked();
        validateBookmark(title, url);
        List<Bookmark> next = new ArrayList<>(bookmarks);
        // Adding a URL that is already present replaces the old entry under a new id. Because the
        // limit is checked after that removal, re-adding an existing URL at 500 entries still
        // succeeds.
        next.removeIf(bookmark -> bookmark.url.equals(url));
        if (next.size() >= MAX_BOOKMARKS) throw new IllegalStateException("Bookmark limit reached");
        // An empty title falls back to the URL cut to 300 chars, which stays within the title
        // limit.
        next.add(new Bookmark(UUID.randomUUID().toString(), title.isEmpty() ? url.substring(0, Math.min(300, url.length())) : title, url));
        save(next);
        bookmarks = next;
    }

    public void removeBookmark(String id) throws IOException, GeneralSecurityException, JSONException {
        requireUnlocked();
        List<Bookmark> next = new ArrayList<>(bookmarks);
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        next.removeIf(bookmark -> bookmark.id.equals(id));
        save(next);
        bookmarks = next;
    }

    public void unlock() throws IOException, GeneralSecurityException, JSONException {
        // Starts locked, so a failed unlock never leaves an earlier key in memory.
        close();
        byte[] raw = null;
        try {
            if (hasVaultFile()) {
                // Unwrap the stored data key with the keystore key, then decrypt the bookmark list with it.
                JSONObject root = new JSONObject(new String(readVaultFile(), StandardCharsets.UTF_8));
                if (root.getInt("version") != 1) throw new IOException("Unsupported vault version");
                byte[] wrapped = Base64.decode(root.getString("key"), Base64.NO_WRAP);
                raw = VaultCrypto.decryptEnvelope(getKeystoreKey(false), wrapped, WRAP_AAD);
                // Must match the 32-byte size that the create branch generates.
                if (raw.length != 32) throw new GeneralSecurityException("Invalid data key");
                byte[] json = VaultCrypto.decryptEnvelope(new SecretKeySpec(raw, "AES"), Base64.decode(root.getString("data"), Base64.NO_WRAP), DATA_AAD);
                try {
                    JSONArray array = new JSONArray(new String(json, StandardCharsets.UTF_8));
                    if (array.length() > MAX_BOOKMARKS) throw new IOException("Too many bookmarks");
                    List<Bookmark> loaded = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject bookmark = array.getJSONObject(i);
                        String url = bookmark.getString("url");
                        String title = bookmark.getString("title");
                        String id = bookmark.getString("id");
                        validateBookmark(title, url);
                        // Throws on a malformed id, which rejects the whole file.
                        UUID.fromString(id);
                        loaded.add(new Bookmark(id, title, url));
                    }
                    // State is set only after every entry validates. raw is then nulled so the
                    // finally block does not wipe the key now held by dataKey.
                    bookmarks = loaded;
                    wrappedKey = wrapped;
                    dataKey = raw;
                    raw = null;
                } finally { Arrays.fill(json, (byte) 0); }
            } else {
                // No vault yet: create a random data key, wrap it with a new keystore key and write an empty list.
                raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                wrappedKey = VaultCrypto.encryptEnvelope(getKeystoreKey(true), raw, WRAP_AAD);
                dataKey = raw;
                raw = null;
                // Writes the new wrapped key together with an empty list; if this fails, the catch
                // below clears the state.
                save(new ArrayList<>());
            }
        } catch (Exception error) {
            // Any failure, including a corrupt file, locks the vault again before rethrowing.
            close();
            throw error;
        } finally {
            // Wipes a data key that was unwrapped but never handed over to dataKey.
            if (raw != null) Arrays.fill(raw, (byte) 0);
        }
    }

    public void destroy() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        close();
        // Removes the file and its backup, and the check confirms neither remains before the
        // keystore key is removed.
        file.delete();
        if (hasVaultFile()) throw new IOException("Could not delete vault");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Without this alias, a later unlock with no file generates a new keystore key.
        keyStore.deleteEntry(KEY_ALIAS);
    }

    public final void save(List<Bookmark> source) throws IOException, GeneralSecurityException, JSONException {
        // Serializes the given list, not the field; callers set bookmarks only after this returns.
        requireUnlocked();
        JSONArray array = new JSONArray();
        for (Bookmark bookmark : source) {
            array.put(new JSONObject().put("id", bookmark.id).put("title", bookmark.title).put("url", bookmark.url));
        }
        byte[] json = array.toString().getBytes(StandardCharsets.UTF_8);
        byte[] encrypted;
        try {
            // The plaintext JSON is zeroed whether or not encryption succeeds.
            encrypted = VaultCrypto.encryptEnvelope(new SecretKeySpec(dataKey, "AES"), json, DATA_AAD);
        } finally { Arrays.fill(json, (byte) 0); }
        // The layout unlock parses: version 1, key as Base64 of the wrapped key, and data as
        // Base64 of the encrypted list, both with no line breaks.
        byte[] fileJson = new JSONObject().put("version", 1).put("key", Base64.encodeToString(wrappedKey, Base64.NO_WRAP)).put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8);
        // Refuses to write a file larger than readVaultFile will accept.
        if (fileJson.length > MAX_FILE_BYTES) throw new IOException("Vault too large");
        FileOutputStream stream = null;
        // finishWrite commits the new file; on failure, failWrite discards the partial write and
        // the previous file stays.
        try { stream = file.startWrite(); stream.write(fileJson); file.finishWrite(stream); }
        catch (Exception error) { if (stream != null) file.failWrite(stream); throw error; }
    }

    public final byte[] readVaultFile() throws IOException {
        try (FileInputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Fails before buffering past 2,097,152 bytes. For example, after reading
                // 2,093,056 bytes, a full 8192-byte chunk would reach 2,101,248 and throws.
                if (output.size() + read > MAX_FILE_BYTES) throw new IOException("Vault too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    public final SecretKey getKeystoreKey(boolean create) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            // When create is false, a missing keystore key is an error, since a stored wrapped key
            // cannot be opened with a new one.
            if (!create) throw new GeneralSecurityException("Vault key missing");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true);
            // On API 30 and later, authentication lasts 30 s and accepts a device credential or a
            // strong biometric; older versions use a 30 s validity duration.
            if (Build.VERSION.SDK_INT >= 30) builder.setUserAuthenticationParameters(30, KeyProperties.AUTH_DEVICE_CREDENTIAL | KeyProperties.AUTH_BIOMETRIC_STRONG);
            else builder.setUserAuthenticationValidityDurationSeconds(30);
            generator.init(builder.build());
            generator.generateKey();
        }
        // Keystore keys have no password, so null is passed.
        return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    /**
     * Locked means dataKey is null, the state close leaves behind.
     */
    public final void requireUnlocked() { if (dataKey == null) throw new IllegalStateException("Vault locked"); }
}
