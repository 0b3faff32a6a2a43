/*
 * Launches MainActivity under Robolectric with an empty keystore and lists the channels on the
 * engine's DartExecutor, requiring exactly eight channels in a fixed order. Each channel must
 * answer an unknown method with notImplemented, and the network channel must answer check with a
 * list. The replies are printed, so a run shows them.
 */
package ru.selnedor.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.Dart;

/** The start: MainActivity launches and every channel it registers answers. Also the README's run. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Before
    public void keystore() {
        Dart.freshKeystore();
    }

    @Test
    public void launchesAndEveryChannelAnswers() {
        // The controller is closed when the block ends, even if an assertion fails.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
            List<String> channels = new ArrayList<>();
            dart.getChannels().forEach(channels::add);
            // The comparison is ordered, so a channel that is added, removed or registered in
            // another order fails here.
            assertEquals(Arrays.asList(
                    "ru.selnedor.dorbedex/secure_crypto_v2",
                    "app.example/session_storage",
                    "chat.dorbedex.com/contact_history",
                    "chat.dorbedex.com/conference_projection",
                    "chat.dorbedex.com/call_tones",
                    "ru.selnedor.dorbedex/shared_text",
                    "ru.selnedor.dorbedex/music_metadata",
                    "ru.selnedor.dorbedex/network"), channels);
            for (String channel : channels) {
                // No handler answers noSuchMethod, so a channel that errors or succeeds on it
                // fails the assertion, which is labelled with the channel name.
                Dart.Reply reply = Dart.call(dart, channel, "noSuchMethod", null);
                System.out.println("channel " + channel + ": noSuchMethod -> " + reply);
                assertTrue(channel, reply.notImplemented);
            }
            Dart.Reply check = Dart.call(dart, "ru.selnedor.dorbedex/network", "check", null);
            System.out.println("channel ru.selnedor.dorbedex/network: check -> " + check);
            assertTrue(check.value() instanceof List);
        }
    }
}
