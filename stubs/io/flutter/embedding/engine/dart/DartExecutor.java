// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the Flutter embedding is not
// served by any registry). No Dart code runs: the Dart side is whoever calls dispatch and listens.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/** The engine's messenger: holds one platform handler per channel name. */
public class DartExecutor implements BinaryMessenger {
    /** What the Dart side receives from invokeMethod. */
    public interface DartListener {
        void onMessage(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    private DartListener dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        DartListener listener = dartListener;
        if (listener != null) {
            listener.onMessage(channel, call, reply);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** The channels that have a platform handler, in the order they were registered. */
    public Iterable<String> getChannels() {
        return handlers.keySet();
    }

    /** Delivers a call from the Dart side; a channel without a handler answers notImplemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
