/*
 * Tests the call tone player that MainActivity exposes over a method channel. It covers starting
 * and stopping the ringtone and the ringback tone, the ringback timeout, rejected requests and the
 * ringer audibility rules. Setup gives the device a playable default ringtone and an audible ring
 * stream before the activity is built. It then pulls the player out of the activity so each test
 * can read its ringtone, tone generator and active call id. The main looper is advanced by fixed
 * durations to trigger timed behaviour.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ru.selnedor.dorbedex.MainActivity;
import testsupport.Dart;

@RunWith(RobolectricTestRunner.class)
public class CallTonesTest {
    private static final String CH = "chat.dorbedex.com/call_tones";

    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    private CallTonePlayer player;
    private AudioManager audio;

    @Before
    public void launch() {
        Dart.freshKeystore();
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        // Registers the ringtone's media info so the shadow media player can prepare the default
        // ringtone.
        RingtoneManager.setActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), 1, tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.toString()), new ShadowMediaPlayer.MediaInfo());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        // The player is a private field of the activity, read by reflection to inspect its state.
        player = ReflectionHelpers.getField(controller.get(), "callTones");
        audio = player.audioManager;
        // Normal mode with ring volume 5 makes the ringer audible at the start of each test.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void close() {
        // Closes the activity after each test so no tone or timer carries into the next.
        controller.close();
    }

    private Dart.Reply call(String method, String callId, String tone) {
        return Dart.call(dart, CH, method, Dart.args("callId", callId, "tone", tone));
    }

    @Test
    public void startAndStopTones() {
        assertNull(call("start", "c1", "incoming").value());
        Ringtone ringing = player.ringtone;
        assertTrue(ringing.isPlaying());
        // Stopping a different call id is ignored; c1 stays active.
        assertNull(call("stop", "c2", null).value());
        assertEquals("c1", player.activeCallId);
        assertNull(call("stop", "c1", null).value());
        assertFalse(ringing.isPlaying());
        assertNull(player.activeCallId);

        assertNull(call("start", "c2", "ringback").value());
        // Ringback plays through the tone generator, and the first tone played is of type 23.
        assertEquals(23, ShadowToneGenerator.getPlayedTones().get(0).type());
        // At 89 seconds the call is still active; one more second ends it, so ringback times out
        // at 90 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertEquals("c2", player.activeCallId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(player.toneGenerator);
        assertNull(player.activeCallId);

        // A blank call id and an unknown tone name are both refused with the same error code.
        assertEquals("call_tone_failed", call("start", " ", "incoming").errorCode);
        assertEquals("call_tone_failed", call("start", "c3", "beep").errorCode);
    }

    @Test
    public void ringerAudibility() {
        assertTrue(player.isRingerAudible());
        // A ring volume of zero makes the ringer inaudible.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        assertFalse(player.isRingerAudible());
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        // A silent ringer keeps the call active but plays nothing; going silent mid-ring stops it.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertNull(call("start", "c1", "incoming").value());
        assertEquals("c1", player.activeCallId);
        assertNull(player.ringtone);
        assertNull(call("stop", "c1", null).value());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertNull(call("start", "c2", "incoming").value());
        Ringtone ringing = player.ringtone;
        // Once the ringer goes silent, the ringtone stops and the call is cleared within 500 ms of
        // looper time.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(player.activeCallId);
        assertFalse(ringing.isPlaying());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // An incoming_calls channel with no sound makes the ringer inaudible even in normal mode
        // with volume set.
        NotificationChannel silent = new NotificationChannel("incoming_calls", "Calls", 4);
        silent.setSound(null, null);
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).createNotificationChannel(silent);
        assertFalse(player.isRingerAudible());
    }
}
