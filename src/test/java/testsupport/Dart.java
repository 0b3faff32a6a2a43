/*
 * Test helpers that stand for the Dart side of a Flutter engine. call dispatches a MethodCall on a
 * channel and blocks until the handler answers, listen records the calls the app sends toward
 * Dart, and freshKeystore resets the device keystore provider. Reply is the MethodChannel.Result
 * that handlers answer into. Its await runs the main looper between checks, and value() or the
 * public fields expose the outcome.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import devicekeystore.DeviceKeyStoreProvider;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The Dart side of the tests: sends calls over the engine's messenger and waits for the reply. */
public final class Dart {
    private Dart() {
    }

    /** A keystore with no keys, registered for this sandbox. */
    public static void freshKeystore() {
        // Uninstalling first drops any provider and keys left by an earlier test before a new
        // empty provider is registered.
        DeviceKeyStoreProvider.uninstall();
        DeviceKeyStoreProvider.install();
    }

    /** Builds a map of named arguments from key, value pairs. */
    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments come in key, value order and keys must be Strings. An odd count makes the last
        // read fail with ArrayIndexOutOfBoundsException, and a repeated key keeps its last value
        // in its first position.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Sends one call and runs the main looper until it is answered (10 s at most). */
    public static Reply call(DartExecutor executor, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        executor.dispatch(channel, new MethodCall(method, arguments), reply);
        return reply.await();
    }

    /** Records what the Dart side receives from invokeMethod. */
    public static List<String> listen(DartExecutor executor) {
        List<String> received = new ArrayList<>();
        // Only the channel and method name are kept; the call is never answered.
        executor.setDartListener((channel, call, reply) -> received.add(channel + " " + call.method));
        return received;
    }

    public static final class Reply implements MethodChannel.Result {
        /**
         * The fields are volatile, so answers written on another thread are seen by the polling
         * loop; each result method writes done last.
         */
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        public Reply await() {
            long deadline = System.currentTimeMillis() + 10_000;
            // Idles the main looper so that posted replies run, then sleeps 5 ms. The deadline
            // uses wall-clock time, not the looper's clock.
            while (!done && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!done) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops waiting; the check below then
                        // fails if no answer has arrived.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // One last idle runs any work that the answer itself posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (!done) {
                throw new AssertionError("no reply within 10 s");
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T value() {
            // The cast below is unchecked, so a wrong expected type shows up as a
            // ClassCastException where the caller assigns the result.
            if (errorCode != null || notImplemented) {
                throw new AssertionError("expected success, got " + this);
            }
            return (T) value;
        }

        @Override
        public String toString() {
            if (notImplemented) {
                return "notImplemented";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }
}
