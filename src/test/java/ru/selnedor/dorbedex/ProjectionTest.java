/*
 * Drives MainActivity's conference projection channel against a real ConferenceProjectionService
 * built by Robolectric, which bindService hands back instead of starting a new one. Each test
 * reads the channel's status map as the triple foreground, bound, starting, and checks the
 * service's foreground notification directly. The tests cover a normal start and stop, and each
 * way a projection ends: screen off, the service going away, a locked keyguard, a connection that
 * never arrives, and the activity stopping while locked. Calls that the app sends back to Dart are
 * recorded in toDart.
 */
package ru.selnedor.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {
    private static final String CH = "chat.dorbedex.com/conference_projection";

    private Application app;
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    /**
     * Each entry is the channel and method name of a call sent toward Dart.
     */
    private List<String> toDart;
    private ServiceController<ConferenceProjectionService> service;

    @Before
    public void launch() {
        Dart.freshKeystore();
        app = RuntimeEnvironment.getApplication();
        // Created before the activity, so that the binder handed to the shadow below already
        // exists when the channel binds.
        service = Robolectric.buildService(ConferenceProjectionService.class).create();
        // As on a device: unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Any bindService for the projection service receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConferenceProjectionService.class), service.get().onBind(new Intent()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        toDart = Dart.listen(dart);
    }

    private Dart.Reply call(String method) {
        return Dart.call(dart, CH, method, null);
    }

    private Map<String, Object> status() {
        return call("status").value();
    }

    /**
     * True only while a foreground notification has been posted and foreground has not been
     * stopped since.
     */
    private boolean foreground() {
        return shadowOf(service.get()).getLastForegroundNotification() != null
                && !shadowOf(service.get()).isForegroundStopped();
    }

    @Test
    public void startStatusStop() {
        assertEquals(true, call("isAvailable").value());
        assertEquals(null, call("start").value());
        assertTrue(foreground());
        assertEquals(List.of(true, true, false), state());
        // A second start while a projection is running is refused with busy.
        assertEquals("busy", call("start").errorCode);
        assertEquals(null, call("stop").value());
        assertFalse(foreground());
        assertEquals(List.of(false, false, false), state());
        call("start");
        assertTrue(foreground());
        controller.destroy();
        assertFalse(foreground());
        // Destroying the activity tore down the projection and sent stopRequested to Dart exactly
        // once; after that the channel no longer answers.
        assertEquals(List.of(CH + " stopRequested"), toDart);
        assertTrue(call("isAvailable").notImplemented);
    }

    @Test
    public void teardownPaths() {
        call("start");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(foreground());
        assertEquals("screenOff", status().get("lastStopReason"));

        call("start");
        service.destroy();
        assertEquals("serviceStop", status().get("lastStopReason"));
        assertEquals(List.of(false, false, false), state());
        // The screen-off and service-stop teardowns each sent one stopRequested.
        assertEquals(2, toDart.size());

        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        keyguard.setKeyguardLocked(true);
        assertEquals("closed", call("start").errorCode);
        keyguard.setKeyguardLocked(false);

        // The service never connects: the start fails after 10 s.
        Dart.Reply start = new Dart.Reply();
        dart.dispatch(CH, new MethodCall("start", null), start);
        // The first queued message is taken as the connection callback posted by the bind.
        // Removing it means the service never connects, which leaves the channel bound and
        // starting.
        Message connect = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        connect.getTarget().removeCallbacks(connect.getCallback());
        assertEquals(List.of(false, true, true), state());
        // After 10 simulated seconds, the pending start fails with projection_stopped and all
        // three flags clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("projection_stopped", start.errorCode);
        assertEquals(List.of(false, false, false), state());

        // Locked while the activity stops.
        call("start");
        keyguard.setKeyguardLocked(true);
        // With the keyguard locked, pausing and stopping the activity ends the projection and
        // sends a third stopRequested.
        controller.pause().stop();
        assertFalse(foreground());
        assertEquals(3, toDart.size());
    }

    /** foreground, bound, starting. */
    private List<Object> state() {
        Map<String, Object> s = status();
        return List.of(s.get("foreground"), s.get("bound"), s.get("starting"));
    }
}
