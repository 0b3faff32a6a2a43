/*
 * Builds a pre-key bundle from freshly generated libsignal keys and reads each field back through
 * the Native getters. Distinct ids make a swapped argument show up as a wrong value. The native
 * handle is destroyed in finally, so it is freed even when an assertion fails.
 */
package app.crypto;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.signal.libsignal.internal.Native;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;

import testsupport.Libsignal;

@RunWith(RobolectricTestRunner.class)
public class NativePreKeyBundleTest {
    @Test
    public void createsBundleFromRealKeys() throws Exception {
        // Called first, before any libsignal key is generated.
        Libsignal.assumeLoads();
        IdentityKeyPair identity = IdentityKeyPair.generate();
        ECKeyPair preKey = ECKeyPair.generate();
        ECKeyPair signedPreKey = ECKeyPair.generate();
        KEMKeyPair kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        // Both signatures are made with the identity private key over the serialized public keys
        // they vouch for.
        byte[] signedSig = identity.getPrivateKey().calculateSignature(signedPreKey.getPublicKey().serialize());
        byte[] kyberSig = identity.getPrivateKey().calculateSignature(kyber.getPublicKey().serialize());

        // Registration id 11, device id 2, pre-key id 3, signed pre-key id 4 and Kyber pre-key id
        // 5 match the getter checks below.
        long handle = NativePreKeyBundle.createPreKeyBundle(11, 2, 3, preKey.getPublicKey(), 4,
                signedPreKey.getPublicKey(), signedSig, identity.getPublicKey(), 5, kyber.getPublicKey(), kyberSig);
        try {
            assertEquals(11, Native.PreKeyBundle_GetRegistrationId(handle));
            assertEquals(2, Native.PreKeyBundle_GetDeviceId(handle));
            assertEquals(3, Native.PreKeyBundle_GetPreKeyId(handle));
            assertEquals(4, Native.PreKeyBundle_GetSignedPreKeyId(handle));
            assertEquals(5, Native.PreKeyBundle_GetKyberPreKeyId(handle));
            assertArrayEquals(signedSig, Native.PreKeyBundle_GetSignedPreKeySignature(handle));
            assertArrayEquals(kyberSig, Native.PreKeyBundle_GetKyberPreKeySignature(handle));
        } finally {
            Native.PreKeyBundle_Destroy(handle);
        }
    }
}
