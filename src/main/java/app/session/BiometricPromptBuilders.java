/*
 * Creates a new BiometricPrompt.Builder for the given context.
 */
package app.session;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public abstract class BiometricPromptBuilders {

	public static BiometricPrompt.Builder createBiometricPromptBuilder(Context context) {
		return new BiometricPrompt.Builder(context);
	}
}
