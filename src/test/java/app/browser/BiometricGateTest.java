/*
 * Robolectric tests for BiometricGate: authenticate records "ok" on success or the reported
 * message on failure, then drains the main looper so posted callbacks have run before any
 * assertion. Device security is switched through the shadow KeyguardManager, and most checks count
 * results to show that extra or late outcomes were dropped.
 */
package app.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import android.os.Looper;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BiometricGateTest {
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final BiometricGate gate = new BiometricGate(activity);
  final List<String> results = new ArrayList<>();

  void authenticate() {
    gate.authenticate(() -> results.add("ok"), results::add);
    shadowOf(Looper.getMainLooper()).idle();
  }

  void secure(boolean secure) {
    shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
  }

  @Test
  public void promptUnlocksOnce() {
    // On an insecure device the gate fails at once with a message and opens no biometric prompt.
    secure(false);
    authenticate();
    assertEquals(1, results.size());
    assertTrue(results.get(0).startsWith("Сначала"));
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    secure(true);
    authenticate();
    // Two requests but one successful session yield a single "ok", so the second call, made while
    // the first prompt is open, adds nothing.
    authenticate();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("ok", results.get(1));
    assertEquals(2, results.size());
  }

  @Test
  public void errorCancelAndCredentialPath() {
    secure(true);
    authenticate();
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "x");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(results.size() == 1 && results.get(0).contains("недоступна"));
    int sdk = Build.VERSION.SDK_INT;
    // Forcing SDK_INT to 29 makes authenticate start an activity for result with request code
    // 9041; finally restores the real value.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    try {
      authenticate();
      assertEquals(9041, shadowOf(activity).getNextStartedActivityForResult().requestCode);
      // An unrelated request code is ignored, the first OK for 9041 succeeds, and the later
      // CANCELED for it adds nothing.
      gate.onActivityResult(1, Activity.RESULT_OK);
      gate.onActivityResult(9041, Activity.RESULT_OK);
      gate.onActivityResult(9041, Activity.RESULT_CANCELED);
      assertEquals("ok", results.get(1));
      authenticate();
      assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
      // After cancel a late OK adds no result, and the next authenticate starts no activity; the
      // final count of 2 confirms both.
      gate.cancel();
      gate.onActivityResult(9041, Activity.RESULT_OK);
      authenticate();
      assertNull(shadowOf(activity).getNextStartedActivityForResult());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    assertEquals(2, results.size());
  }
}
