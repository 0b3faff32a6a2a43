package bridge;

/**
 * The result of copying one backup media item (BridgeCopyBackupMediaOutcome.result). Held and
 * compared through its own equals and hashCode.
 */
public interface BridgeCopyBackupMediaResult {
}
