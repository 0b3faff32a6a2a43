/*
 * Tests incoming-call notifications through the CallNotifier singleton. It covers the channel, the
 * text and the four call intents each notification carries, how the action and call fields are
 * parsed back out, and how a declined call is remembered so it is not shown again. It also covers
 * how the store of handled calls drops expired, malformed and excess entries. Every check reads
 * state through Robolectric's notification and intent shadows. The last test covers the secret and
 * privacy notifications, which open MainActivity with their own actions.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.selnedor.dorbedex.MainActivity;
import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class CallNotifierTest {
    private static final CallNotifier CN = CallNotifier.INSTANCE;
    private Application app;
    private NotificationManager m;
    private ShadowNotificationManager nm;

    @Before
    public void setUp() {
        // A fresh application and notification shadow for each test, so counts start at zero.
        app = RuntimeEnvironment.getApplication();
        m = app.getSystemService(NotificationManager.class);
        nm = shadowOf(m);
    }

    private static Intent saved(PendingIntent pi) {
        // Returns the Intent wrapped in a PendingIntent, so intent contents can be parsed without
        // sending it.
        return shadowOf(pi).getSavedIntent();
    }

    @Test
    public void incomingCallThenDecline() throws Exception {
        // The caller name is blank, so the text falls back to fromUserName.
        Map<String, Object> data = Dart.args("callId", "call-1", "chatId", "chat-9", "fromUserId", "u1",
                "toUserId", "u2", "video", "true", "callerName", " ", "fromUserName", "Bob");
        CN.showIncomingCall(app, data);
        // The notification id is derived from the call id, so the same call always maps to the
        // same slot.
        Notification n = nm.getNotification(CN.notificationId("call-1"));
        assertEquals("incoming_calls", n.getChannelId());
        assertNotNull(m.getNotificationChannel("incoming_calls"));
        assertEquals("Bob звонит", n.extras.getString(Notification.EXTRA_TEXT));
        // Names are not carried in the parsed intent; missing entries would come back as empty
        // strings, as shown later.
        Map<String, String> open = Map.of("action", "open", "callId", "call-1", "chatId", "chat-9",
                "fromUserId", "u1", "toUserId", "u2", "video", "true");
        assertEquals(open, CN.parseCallIntent(saved(n.contentIntent)));
        assertEquals(open, CN.parseCallIntent(saved(n.fullScreenIntent)));
        // The answer intent targets MainActivity directly with the action "answer".
        Intent answer = saved(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("answer", CN.parseCallIntent(answer).get("action"));
        assertEquals("decline", CN.parseCallIntent(
                CN.buildCallIntent(app, "chat.dorbedex.com.action.DECLINE_CALL", data)).get("action"));

        // Sending the decline intent and draining the main looper marks the call handled and
        // cancels its notification.
        n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send(app, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CN.wasCallHandled(app, "call-1"));
        assertEquals(0, nm.size());
        // Showing a handled call again posts nothing.
        CN.showIncomingCall(app, data);
        assertEquals(0, nm.size());
    }

    @Test
    public void callerNameFallbackAndIntentParsing() {
        CN.showIncomingCall(app, Dart.args("callId", "c2", "video", "false"));
        Notification n = nm.getNotification(CN.notificationId("c2"));
        // With no name given at all, a fixed fallback name is used.
        assertEquals("Velora звонит", n.extras.getString(Notification.EXTRA_TEXT));
        CN.showIncomingCall(app, Dart.args("callId", "c3", "callerName", "Ann", "fromUserName", "Bob"));
        // A caller name wins over fromUserName.
        assertEquals("Ann звонит", nm.getNotification(CN.notificationId("c3")).extras.getString(Notification.EXTRA_TEXT));
        // A blank call id is ignored, so only c2 and c3 are posted.
        CN.showIncomingCall(app, Dart.args("callId", " "));
        assertEquals(2, nm.size());

        // An open intent without a call id parses to null, as does any unknown action.
        assertNull(CN.parseCallIntent(CN.buildCallIntent(app, "chat.dorbedex.com.action.OPEN_CALL", Map.of())));
        assertNull(CN.parseCallIntent(CN.buildCallIntent(app, "other", Map.of("callId", "c"))));
        assertEquals(Map.of("action", "open", "callId", "c", "chatId", "", "fromUserId", "", "toUserId", "",
                "video", ""), CN.parseCallIntent(CN.buildCallIntent(app, "chat.dorbedex.com.action.OPEN_CALL",
                Map.of("callId", "c"))));
    }

    @Test
    public void handledCallsArePruned() {
        SharedPreferences prefs = app.getSharedPreferences("handled_incoming_calls", 0);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor edit = prefs.edit();
        // 256 recent entries, each older than the one before, fill the store to its 256-entry
        // limit.
        for (int i = 0; i < 256; i++) edit.putLong("recent" + i, now - 1000 - i);
        // Adds one entry just over a day old and one non-timestamp value.
        edit.putLong("old", now - 86_400_001L).putString("junk", "x").commit();
        CN.markCallHandled(app, "new");
        Map<String, ?> all = prefs.getAll();
        // After marking "new", the expired and junk entries are gone and the oldest recent entry
        // was evicted, leaving exactly 256.
        assertEquals(256, all.size());
        assertFalse(all.containsKey("old") || all.containsKey("junk") || all.containsKey("recent255"));
        // Keys are hashed call ids, not the raw ids.
        assertTrue(all.containsKey("recent254") && all.containsKey(CN.hashCallId("new")));

        // An entry at least a full day old no longer counts as handled.
        prefs.edit().putLong(CN.hashCallId("day"), System.currentTimeMillis() - 86_400_000L).commit();
        assertFalse(CN.wasCallHandled(app, "day"));
        assertFalse(CN.wasCallHandled(app, "never"));
    }

    @Test
    public void secretAndPrivacyNotifications() {
        SecretNotifier.INSTANCE.showSecretNotification(app);
        NotificationHelper.INSTANCE.showPrivacyActivity(app);
        // Each notification is looked up by its tag with id 0.
        assertOpens(nm.getNotification("chat:secret", 0), "secret_activity", "OPEN_SECRET");
        assertOpens(nm.getNotification("privacy_activity", 0), "privacy_activity", "OPEN_PRIVACY");
    }

    /**
     * Checks that the channel exists, that the notification uses it, and that tapping it opens
     * MainActivity with the expected action.
     */
    private void assertOpens(Notification n, String channel, String action) {
        assertNotNull(m.getNotificationChannel(channel));
        assertEquals(channel, n.getChannelId());
        Intent open = saved(n.contentIntent);
        assertEquals("ru.selnedor.dorbedex." + action, open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
