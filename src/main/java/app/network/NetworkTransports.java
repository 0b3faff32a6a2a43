/*
 * Turns the device's connectivity state into a list of string tags describing how the current
 * network is carried. activeTransports looks up the active network, transportsFor fetches its
 * capabilities from the shared ConnectivityManager, and transportsOf maps those capabilities to
 * tags. The returned list is never empty: missing capabilities, or capabilities without the
 * internet capability, yield just "none".
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class NetworkTransports {

    public final ConnectivityManager connectivityManager;

    public NetworkTransports(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
     * Returns transport tags for the given network.
     */
    public List transportsFor(Network network) {
        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(network);
        return transportsOf(capabilities);
    }

    /**
     * Returns transport tags for the active network.
     */
    public List activeTransports() {
        return transportsFor(connectivityManager.getActiveNetwork());
    }

    /**
     * Maps NetworkCapabilities to a list of transport tags:
     * wifi, ethernet, vpn, mobile, bluetooth, satellite, other, none.
     */
    public List transportsOf(NetworkCapabilities capabilities) {
        List transports = new ArrayList();
        // Early exit: without the internet capability no transport tag is reported, so a Wi-Fi
        // network that lacks internet still gives only "none".
        if (capabilities == null ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            transports.add("none");
            return transports;
        }
        // Several tags can appear together, in this fixed order; for example a VPN running over
        // Wi-Fi gives ["wifi", "vpn"]. Wi-Fi Aware is folded into "wifi".
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            transports.add("wifi");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            transports.add("ethernet");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            transports.add("vpn");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transports.add("mobile");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            transports.add("bluetooth");
        }
        // The satellite transport is checked only on API level 35 or higher, because older
        // platforms do not define that constant.
        if (Build.VERSION.SDK_INT >= 35 &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE)) {
            transports.add("satellite");
        }
        // This point is reached only with the internet capability, so a network whose transports
        // match none of the checks above is tagged "other".
        if (transports.isEmpty() &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            transports.add("other");
        }
        if (transports.isEmpty()) {
            transports.add("none");
        }
        return transports;
    }

    public ConnectivityManager getConnectivityManager() { return connectivityManager; }
}
