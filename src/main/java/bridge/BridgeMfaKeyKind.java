package bridge;

/**
 * The kind of a confirmed MFA key (BridgeConfirmedMfaKey.kind). Held and compared through its
 * own equals and hashCode.
 */
public interface BridgeMfaKeyKind {
}
