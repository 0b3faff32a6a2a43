// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter embedding is not
// served by any registry). Messages travel as MethodCall objects instead of encoded bytes.
package io.flutter.plugin.common;

/** The host's message pipe between the platform side and the Dart side, one handler per channel. */
public interface BinaryMessenger {
    /** Registers the platform side's handler for a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the platform side to the Dart side; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
