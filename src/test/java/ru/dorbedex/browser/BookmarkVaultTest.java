/*
 * Exercises the bookmark vault from end to end inside a Robolectric activity. Unlocking creates an
 * encrypted file in the no-backup directory and a keystore key, bookmarks survive close and a
 * fresh unlock, and destroy removes both. Each test starts from an empty keystore, so no key
 * carries over between tests. The last test checks the VaultCrypto envelope directly with a fixed
 * key and no keystore.
 */
package ru.dorbedex.browser;

import static org.junit.Assert.*;

import android.app.Activity;
import app.browser.VaultCrypto;
import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class BookmarkVaultTest {
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * The vault writes to this same path, and the tests read and rewrite its raw bytes here.
   */
  final File file = new File(activity.getNoBackupFilesDir(), "bookmarks.vault");

  @Before
  public void keystore() {
    Dart.freshKeystore();
  }

  /**
   * Loads the Android keystore on each call, so it sees the key the vault has just created or
   * deleted.
   */
  static boolean hasKey() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    return store.containsAlias("dorbedex.browser.bookmarks.v1");
  }

  @Test
  public void bookmarksPersistEncryptedAcrossUnlocks() throws Exception {
    BookmarkVault vault = new BookmarkVault(activity);
    vault.unlock();
    assertTrue(file.exists() && hasKey() && vault.getBookmarks().isEmpty());
    vault.addBookmark("A", "https://a.example/");
    vault.addBookmark("B", "https://b.example/");
    vault.addBookmark("A2", "https://a.example/");
    // A2 shares A's URL, so A is gone and the list is B then A2; removing the first entry leaves
    // only A2, which the reopened vault reads back below.
    vault.removeBookmark(vault.getBookmarks().get(0).id);
    // The stored bytes must not contain the bookmarked host as plain text.
    assertFalse(new String(Files.readAllBytes(file.toPath())).contains("a.example"));
    vault.close();
    assertThrows(IllegalStateException.class, vault::getBookmarks);
    BookmarkVault again = new BookmarkVault(activity);
    again.unlock();
    assertEquals(1, again.getBookmarks().size());
    assertEquals("A2", again.getBookmarks().get(0).title);
    again.destroy();
    assertFalse(file.exists() || hasKey() || again.isUnlocked());
  }

  @Test
  public void limitsAndValidation() throws Exception {
    BookmarkVault vault = new BookmarkVault(activity);
    vault.unlock();
    // Empty titles come back as their URLs, as checked below. Re-adding the URL of entry 0
    // replaces that entry and moves it to the end, so the count stays at 500, while a 501st new
    // URL is refused.
    for (int i = 0; i < 500; i++) vault.addBookmark("", "https://a.example/" + i);
    vault.addBookmark("again", "https://a.example/0");
    assertThrows(IllegalStateException.class, () -> vault.addBookmark("", "https://a.example/x"));
    assertEquals("https://a.example/1", vault.getBookmarks().get(0).title);
    assertEquals("again", vault.getBookmarks().get(499).title);
    // Plain http URLs and titles of 301 characters are both rejected.
    assertThrows(IllegalArgumentException.class, () -> vault.addBookmark("t", "http://a.example/"));
    assertThrows(IllegalArgumentException.class, () -> vault.addBookmark("t".repeat(301), "https://a.example/"));
    byte[] stored = Files.readAllBytes(file.toPath());
    // Flipping a single bit in the middle of the file must make a fresh vault fail to unlock and
    // stay locked.
    stored[stored.length / 2] ^= 1;
    Files.write(file.toPath(), stored);
    BookmarkVault tampered = new BookmarkVault(activity);
    assertThrows(Exception.class, tampered::unlock);
    assertFalse(tampered.isUnlocked());
  }

  @Test
  public void envelopeChecks() throws Exception {
    SecretKey key = new SecretKeySpec(new byte[32], "AES");
    byte[] envelope = VaultCrypto.encryptEnvelope(key, "data".getBytes(), "aad");
    assertEquals("data", new String(VaultCrypto.decryptEnvelope(key, envelope, "aad")));
    assertThrows(GeneralSecurityException.class, () -> VaultCrypto.decryptEnvelope(key, envelope, "other"));
    // A flipped bit at offset 20 fails authentication. It is flipped back before the next case, so
    // only the first byte differs there.
    envelope[20] ^= 1;
    assertThrows(GeneralSecurityException.class, () -> VaultCrypto.decryptEnvelope(key, envelope, "aad"));
    envelope[20] ^= 1;
    envelope[0] = 2;
    assertThrows(GeneralSecurityException.class, () -> VaultCrypto.decryptEnvelope(key, envelope, "aad"));
    // An envelope of 28 zero bytes is rejected as well.
    assertThrows(GeneralSecurityException.class, () -> VaultCrypto.decryptEnvelope(key, new byte[28], "aad"));
    // 2,097,123 bytes of plaintext give exactly 2,097,152 bytes (2 MiB), so the envelope adds 29
    // bytes.
    assertEquals(2_097_152, VaultCrypto.encryptEnvelope(key, new byte[2_097_123], "aad").length);
  }
}
