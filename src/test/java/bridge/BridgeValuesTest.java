/*
 * Checks the value behaviour of the bridge data classes: equality and hash codes built from their
 * fields, byte arrays hashed by content but compared by reference in equals, and a toString that
 * prints arrays as lists. It also checks that TempDirectory returns one shared directory.
 */
package bridge;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeValuesTest {
    @Test
    public void valuesCompareAndHashAsWritten() {
        BridgeMfaKeyKind kind = new BridgeMfaKeyKind() { };
        BridgeConfirmedMfaKey key = new BridgeConfirmedMfaKey(1, new BridgeMfaMetadata("n", Instant.EPOCH), kind);
        BridgeConfirmedMfaKey same = new BridgeConfirmedMfaKey(1, new BridgeMfaMetadata("n", Instant.EPOCH), kind);
        assertEquals(key, same);
        assertEquals(key.hashCode(), same.hashCode());
        assertNotEquals(key, new BridgeConfirmedMfaKey(2, key.metadata, kind));

        BridgeTotpParameters params = new BridgeTotpParameters("SHA1", 6, 30);
        assertEquals(params, new BridgeTotpParameters("SHA1", 6, 30));
        // 961 × the algorithm's hash, + 31 × 6 (= 186), + 30, which is 31 × (31 × hash + digits) +
        // period.
        assertEquals(961 * "SHA1".hashCode() + 186 + 30, params.hashCode());
        byte[] bytes = {1, 2};
        BridgePendingTotpKey pending = new BridgePendingTotpKey(bytes, params);
        BridgePendingTotpKey copy = new BridgePendingTotpKey(bytes.clone(), params);
        // A cloned array gives the same hash but is not equal. Passing the same array instance
        // again gives an equal key.
        assertEquals(pending.hashCode(), copy.hashCode());
        assertNotEquals(pending, copy);
        assertEquals(pending, new BridgePendingTotpKey(bytes, params));

        BridgeCopyBackupMediaResult done = new BridgeCopyBackupMediaResult() { };
        BridgeCopyBackupMediaOutcome outcome = new BridgeCopyBackupMediaOutcome(bytes, done);
        BridgeCopyBackupMediaOutcome outcomeCopy = new BridgeCopyBackupMediaOutcome(bytes.clone(), done);
        assertEquals(outcome.hashCode(), outcomeCopy.hashCode());
        assertNotEquals(outcome, outcomeCopy);
        // The byte array is printed as "[1, 2]" rather than as an array reference.
        assertEquals("BridgeCopyBackupMediaOutcome(mediaId=[1, 2], result=" + done + ")", outcome.toString());
        assertEquals(new CopyBackupMediaNextChunk(List.of(outcome), null), new CopyBackupMediaNextChunk(List.of(outcome), null));
        assertEquals(new DeleteBackupMediaNextChunk(List.of(bytes), null).hashCode(),
                new DeleteBackupMediaNextChunk(List.of(bytes), null).hashCode());
        assertEquals(new CurrencyConversionsInternal(Instant.EPOCH, List.of(new CurrencyInternal("EUR", List.of(1)))),
                new CurrencyConversionsInternal(Instant.EPOCH, List.of(new CurrencyInternal("EUR", List.of(1)))));
    }

    @Test
    public void oneLibsignalTempDirectoryPerProcess() {
        Path dir = TempDirectory.getTempDirectory();
        // A second call returns the very same Path instance. It is an existing directory whose
        // name starts with "libsignal".
        assertSame(dir, TempDirectory.getTempDirectory());
        assertTrue(Files.isDirectory(dir));
        assertTrue(dir.getFileName().toString().startsWith("libsignal"));
    }
}
