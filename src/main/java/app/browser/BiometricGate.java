/*
 * Gates the browser behind device authentication. authenticate stores a success and a failure
 * callback, then shows the system biometric-or-credential prompt on API 30 and later, or launches
 * the keyguard confirm-credential screen on older versions, whose result must come back through
 * onActivityResult. Every outcome goes through finish, which clears the stored callbacks before
 * invoking one of them, so each attempt reports at most once. isPending is true while callbacks
 * are stored, and cancel sets cancelled, after which new requests and late results are ignored.
 */
package app.browser;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import app.session.BiometricPromptBuilders;

import java.util.function.Consumer;

public final class BiometricGate {
    public final Activity activity;
    public Runnable onSuccess;
    public Consumer<String> onError;
    public CancellationSignal cancelSignal;
    public boolean cancelled;
    private static final int CREDENTIAL_REQUEST_CODE = 9041;

    public BiometricGate(Activity activity) {
        this.activity = activity;
    }

    public void authenticate(Runnable success, Consumer<String> failure) {
        // A second request while one is in flight, or any request after cancel, is dropped
        // silently: neither callback runs for it.
        if (cancelled || isPending()) {
            return;
        }
        // With no PIN or password set, the credential fallback and the keyguard intent cannot
        // work, so failure is reported at once without storing callbacks, leaving isPending false.
        if (!isDeviceSecure()) {
            failure.accept("Сначала установите PIN-код или пароль блокировки телефона в настройках Android.");
            return;
        }
        // Callbacks are stored before anything is launched because the catch block and the
        // null-intent branch report through finish, which does nothing unless onSuccess is set.
        onSuccess = success;
        onError = failure;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // A fresh signal per attempt lets cancel() dismiss the prompt that is currently
                // showing.
                cancelSignal = new CancellationSignal();
                BiometricPrompt prompt = BiometricPromptBuilders.createBiometricPromptBuilder(activity)
                        .setTitle("Разблокировать DORBEDEX Browser")
                        .setSubtitle("Биометрия или код блокировки телефона")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build();
                // Results are delivered on the main executor, so the stored callbacks run on the
                // UI thread.
                prompt.authenticate(cancelSignal, activity.getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        finish(true, "");
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence message) {
                        // The system error code and message are discarded; every error, including
                        // the user dismissing the prompt, maps to this one message.
                        finish(false, "Разблокировка отменена или недоступна. Повторите попытку.");
                    }
                });
                return;
            }
            // Before API 30 fall back to the system credential screen.
            KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
            Intent intent = keyguard.createConfirmDeviceCredentialIntent(
                    "DORBEDEX Browser", "Введите код блокировки телефона");
            // The keyguard returns null when no secure lock is configured, which is treated as a
            // failure.
            if (intent == null) {
                finish(false, "Системная блокировка недоступна.");
            } else {
                // The result arrives in the host Activity, which must forward it to
                // onActivityResult here with the same request code.
                activity.startActivityForResult(intent, CREDENTIAL_REQUEST_CODE);
            }
        } catch (RuntimeException error) {
            // Any runtime failure while building or launching the prompt ends the attempt as a
            // failure, so the caller is not left pending.
            finish(false, "Не удалось открыть системную проверку. Браузер остаётся заблокирован.");
        }
    }

    public void onActivityResult(int requestCode, int resultCode) {
        // Results for other request codes, or results arriving after the attempt already finished
        // or was cancelled, are ignored.
        if (requestCode != CREDENTIAL_REQUEST_CODE || !isPending()) {
            return;
        }
        finish(resultCode == Activity.RESULT_OK, "Разблокировка отменена.");
    }

    public boolean isPending() {
        return onSuccess != null;
    }

    public void cancel() {
        cancelled = true;
        onSuccess = null;
        onError = null;
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        cancelSignal = null;
    }

    /**
     * Callbacks are copied to locals and the fields cleared before either one runs, so a repeated
     * finish does nothing and a callback may start a new authenticate without being rejected as
     * pending.
     */
    public final void finish(boolean success, String message) {
        if (cancelled || onSuccess == null) {
            return;
        }
        Runnable runSuccess = onSuccess;
        Consumer<String> runError = onError;
        onSuccess = null;
        onError = null;
        cancelSignal = null;
        if (success) {
            runSuccess.run();
        } else {
            runError.accept(message);
        }
    }

    public boolean isDeviceSecure() {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        return keyguard.isDeviceSecure();
    }
}
