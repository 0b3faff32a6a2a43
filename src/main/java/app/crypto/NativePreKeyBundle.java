/*
 * Builds a native prekey bundle and returns its handle. Each key object's native handle must stay
 * valid while the native constructor runs, so guardedMap calls are nested: signed prekey, then
 * identity public key, then Kyber prekey. Each lambda carries the handles obtained so far inward
 * until newNativePreKeyBundle passes them all to Native.PreKeyBundle_New. The one-time prekey is
 * instead held by an explicit NativeHandleGuard, which is closed once the nesting returns or
 * throws. createPreKeyBundle only forwards to the guarded version.
 */
package app.crypto;

import app.io.Closeables;

import kotlin.jvm.internal.Intrinsics;

import org.signal.libsignal.internal.Native;
import org.signal.libsignal.internal.NativeHandleGuard;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;

public abstract class NativePreKeyBundle {
    public static final long createPreKeyBundleGuarded(int registrationId, int deviceId, int preKeyId, ECPublicKey preKeyPublic, int signedPreKeyId, ECPublicKey signedPreKeyPublic, byte[] signedPreKeySignature, IdentityKey identityKey, int kyberPreKeyId, KEMPublicKey kyberPreKeyPublic, byte[] kyberPreKeySignature) {
        // Opened before the nesting starts and passed inward, so the innermost call reads its
        // handle while the guard is still open.
        NativeHandleGuard preKeyGuard = new NativeHandleGuard(preKeyPublic);
        long bundleHandle;
        try {
            Object mapped = signedPreKeyPublic.guardedMap(signedPreKeyHandle -> mapIdentityKey(identityKey, kyberPreKeyPublic, registrationId, deviceId, preKeyId, preKeyGuard, signedPreKeyId, signedPreKeySignature, kyberPreKeyId, kyberPreKeySignature, signedPreKeyHandle));
            Intrinsics.checkNotNullExpressionValue(mapped, "guardedMap(...)");
            // guardedMap returns Object; the Long from the innermost call is unboxed here.
            bundleHandle = ((Number) mapped).longValue();
        } catch (Throwable e) {
            // On failure, the guard is closed in finally with the exception passed to
            // closeWithCause, and then the original exception continues outward.
            try {
                throw e;
            } finally {
                Closeables.closeWithCause(preKeyGuard, e);
            }
        }
        // On the success path, the guard is closed with a null cause after the handle has been
        // taken.
        Closeables.closeWithCause(preKeyGuard, null);
        return bundleHandle;
    }

    public static final Long mapIdentityKey(IdentityKey identityKey, KEMPublicKey kyberPreKeyPublic, int registrationId, int deviceId, int preKeyId, NativeHandleGuard preKeyGuard, int signedPreKeyId, byte[] signedPreKeySignature, int kyberPreKeyId, byte[] kyberPreKeySignature, long signedPreKeyHandle) {
        // Second level: the identity key's public key is guarded while the signed prekey handle is
        // carried inward.
        return identityKey.getPublicKey().guardedMap(identityKeyHandle -> mapKyberPreKey(kyberPreKeyPublic, registrationId, deviceId, preKeyId, preKeyGuard, signedPreKeyId, signedPreKeyHandle, signedPreKeySignature, kyberPreKeyId, kyberPreKeySignature, identityKeyHandle));
    }

    public static final Long mapKyberPreKey(KEMPublicKey kyberPreKeyPublic, int registrationId, int deviceId, int preKeyId, NativeHandleGuard preKeyGuard, int signedPreKeyId, long signedPreKeyHandle, byte[] signedPreKeySignature, int kyberPreKeyId, byte[] kyberPreKeySignature, long identityKeyHandle) {
        return kyberPreKeyPublic.guardedMap(kyberPreKeyHandle -> newNativePreKeyBundle(registrationId, deviceId, preKeyId, preKeyGuard, signedPreKeyId, signedPreKeyHandle, signedPreKeySignature, identityKeyHandle, kyberPreKeyId, kyberPreKeySignature, kyberPreKeyHandle));
    }

    public static final Long newNativePreKeyBundle(int registrationId, int deviceId, int preKeyId, NativeHandleGuard preKeyGuard, int signedPreKeyId, long signedPreKeyHandle, byte[] signedPreKeySignature, long identityKeyHandle, int kyberPreKeyId, byte[] kyberPreKeySignature, long kyberPreKeyHandle) {
        try {
            // The native call takes the Kyber handle before the Kyber signature, unlike this
            // method's parameter order.
            return Native.PreKeyBundle_New(registrationId, deviceId, preKeyId, preKeyGuard.nativeHandle(), signedPreKeyId, signedPreKeyHandle, signedPreKeySignature, identityKeyHandle, kyberPreKeyId, kyberPreKeyHandle, kyberPreKeySignature);
        } catch (Exception e) {
            // Native declares Exception; whatever it throws reaches the caller unchanged, not wrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it, so it can pass through the guardedMap lambdas.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final long createPreKeyBundle(int registrationId, int deviceId, int preKeyId, ECPublicKey preKeyPublic, int signedPreKeyId, ECPublicKey signedPreKeyPublic, byte[] signedPreKeySignature, IdentityKey identityKey, int kyberPreKeyId, KEMPublicKey kyberPreKeyPublic, byte[] kyberPreKeySignature) {
        return createPreKeyBundleGuarded(registrationId, deviceId, preKeyId, preKeyPublic, signedPreKeyId, signedPreKeyPublic, signedPreKeySignature, identityKey, kyberPreKeyId, kyberPreKeyPublic, kyberPreKeySignature);
    }
}
