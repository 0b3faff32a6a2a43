/*
 * Answers platform-channel method calls: "check" replies with the transport tags that
 * NetworkTransports computes for the active network, and any other method name is reported as not
 * implemented.
 */
package app.network;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Handles the `check` method call by returning the active network's transport tags:
 * none/wifi/ethernet/vpn/mobile/bluetooth/satellite/other.
 */
public class NetworkCheckHandler implements MethodChannel.MethodCallHandler {

    public final NetworkTransports transports;

    public NetworkCheckHandler(NetworkTransports transports) {
        this.transports = transports;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("check".equals(call.method)) {
            result.success(transports.activeTransports());
        } else {
            result.notImplemented();
        }
    }
}
