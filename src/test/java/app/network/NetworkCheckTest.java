/*
 * Checks network-type reporting two ways. A channel call through a launched MainActivity must
 * return the active network's transport tags. The transport mapper is also tested directly on
 * hand-built capabilities. The caps helper builds those capabilities through Robolectric shadows,
 * so each case sets only the transports and the internet capability it needs.
 */
package app.network;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_SATELLITE;
import static android.net.NetworkCapabilities.TRANSPORT_USB;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.selnedor.dorbedex.MainActivity;
import testsupport.Dart;

/** The network channel as MainActivity registers it, and the capability-to-tag rules. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {
    /**
     * Adds the given transports and, only when asked, the INTERNET capability, which decides
     * whether any transport is reported.
     */
    static NetworkCapabilities caps(boolean internet, int... transports) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int t : transports) {
            shadowOf(caps).addTransportType(t);
        }
        if (internet) {
            shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        }
        return caps;
    }

    @Test
    public void checkReturnsTheActiveNetworksTransports() {
        // Runs before the activity is built.
        Dart.freshKeystore();
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            ConnectivityManager cm = c.get().getSystemService(ConnectivityManager.class);
            // The active network gets wifi and VPN with internet, and the channel reply lists both
            // in that order.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps(true, TRANSPORT_WIFI, TRANSPORT_VPN));
            Object tags = Dart.call(c.get().getFlutterEngine().getDartExecutor(), "ru.selnedor.dorbedex/network", "check", null).value();
            assertEquals(Arrays.asList("wifi", "vpn"), tags);
        }
    }

    @Test
    public void capabilitiesMapToTags() {
        // The constructor argument is null here; transportsOf needs nothing from it in these
        // cases.
        NetworkTransports transports = new NetworkTransports(null);
        assertEquals(List.of("none"), transports.transportsOf(null));
        // Without the internet capability the result is "none" even when wifi is present.
        assertEquals(List.of("none"), transports.transportsOf(caps(false, TRANSPORT_WIFI)));
        // A transport with no tag of its own is reported as "other".
        assertEquals(List.of("other"), transports.transportsOf(caps(true, TRANSPORT_USB)));
        // Wi-Fi Aware is folded into "wifi".
        assertEquals(List.of("wifi"), transports.transportsOf(caps(true, TRANSPORT_WIFI_AWARE)));
        // Tags come out in a fixed order, whatever order the transports were added in, and
        // cellular is reported as "mobile".
        assertEquals(List.of("ethernet", "mobile", "bluetooth", "satellite"),
                transports.transportsOf(caps(true, TRANSPORT_SATELLITE, TRANSPORT_BLUETOOTH, TRANSPORT_CELLULAR, TRANSPORT_ETHERNET)));
    }
}
