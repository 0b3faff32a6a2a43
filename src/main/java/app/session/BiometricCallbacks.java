/*
 * Casts the given object to BiometricPrompt.AuthenticationCallback, throwing ClassCastException
 * when it is not one.
 */
package app.session;

import android.hardware.biometrics.BiometricPrompt;

public abstract class BiometricCallbacks {

	public static BiometricPrompt.AuthenticationCallback asAuthenticationCallback(Object self) {
		return (BiometricPrompt.AuthenticationCallback) self;
	}
}
