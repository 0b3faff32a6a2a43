/*
 * Checks three storage rules with a fresh keystore before each test. A vault transaction that
 * throws undoes every write made inside it. A record is tied to the name it was stored under. The
 * last allowed wrong password empties the vault. Storage gets one owner only when it is empty, and
 * chat history answers only for the first device that reads it.
 */
package app.session;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import java.util.Map;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Dart;
import testsupport.Libsignal;

/** The rules the secure crypto jobs rest on: vault records, lock attempts, owner binding. */
@RunWith(RobolectricTestRunner.class)
public class SecureCryptoRulesTest {
    /**
     * The vault name "rules" picks the SharedPreferences file "dorbedex_secure_v2_vault_rules",
     * which the first test opens directly to move raw records.
     */
    private final SecureVault vault = new SecureVault(RuntimeEnvironment.getApplication(), "rules");

    @Before
    public void keystore() {
        Dart.freshKeystore();
    }

    @Test
    public void transactionRollsBackAndRecordsAreBoundToTheirNames() {
        vault.writeBytes("a", "1".getBytes());
        // Both writes inside the failing block are discarded: "a" keeps "1" and "b" is never
        // created. The exception still reaches the caller.
        assertThrows(IllegalStateException.class, () -> vault.transaction(() -> {
            vault.writeBytes("a", "2".getBytes());
            vault.writeBytes("b", "3".getBytes());
            throw new IllegalStateException("failed");
        }));
        assertEquals("1", new String(vault.readBytes("a")));
        assertFalse(vault.contains("b"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("dorbedex_secure_v2_vault_rules", 0);
        // Copies the stored form of "a" under the name "b". Decrypting it then fails its
        // authentication tag, because each record is sealed together with its own name.
        prefs.edit().putString("b", prefs.getString("a", null)).commit();
        assertThrows(AEADBadTagException.class, () -> vault.readBytes("b"));
    }

    @Test
    public void lastWrongPasswordWipesTheVault() {
        PinLockManager pins = new PinLockManager(vault);
        // A limit of 2 attempts is refused and 3 is accepted. With 3, the first wrong password
        // leaves 2 (3 - 1), and the third reports "wiped".
        assertThrows(IllegalArgumentException.class, () -> pins.configurePassword("secret1", 2, null));
        pins.configurePassword("secret1", 3, null);
        assertEquals(2, pins.unlock("wrong-1", null).get("remainingAttempts"));
        pins.unlock("wrong-2", null);
        Map<String, Object> last = pins.unlock("wrong-3", null);
        assertEquals(true, last.get("wiped"));
        assertTrue(vault.listKeys("").isEmpty());
    }

    @Test
    public void ownerClaimsOnlyEmptyStorageAndHistoryKeepsItsDevice() {
        Libsignal.assumeLoads();
        // Any existing record, here "app/chats", makes register refuse to claim the storage.
        // Removing it lets the same call succeed.
        vault.writeBytes("app/chats", "{}".getBytes());
        assertEquals("Unowned secure storage is not empty", assertThrows(IllegalStateException.class,
                () -> new PreKeyManager(vault).register(1, 5, "alice")).getMessage());
        vault.remove("app/chats");
        new PreKeyManager(vault).register(1, 5, "alice");
        SessionManager sessions = new SessionManager(vault);
        // The first read binds the history to "phone". Any other device name, such as "tablet", is
        // then refused.
        sessions.getChats("alice", "phone");
        assertThrows(IllegalStateException.class, () -> sessions.getChats("alice", "tablet"));
    }
}
