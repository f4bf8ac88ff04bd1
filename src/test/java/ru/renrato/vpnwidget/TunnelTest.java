/*
 * Robolectric tests of how VpnManager handles the wg-quick style text stored under
 * "wireguard_config" in the "vpn_profile" preferences, and of what toggle() and VpnHealthService
 * then do. Each test calls startTrial() first, which leaves that text stored. The test then edits
 * the text or the expiry directly and checks the outcome of normalizing, toggling or a network
 * change.
 */
package ru.renrato.vpnwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

public class TunnelTest extends AppTestBase {
    private SharedPreferences profile() {
        return app.getSharedPreferences("vpn_profile", 0);
    }

    /**
     * Registers a bare PackageInfo with Robolectric's package manager, so that code querying it
     * sees the package as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void storedConfigGetsEndpointMtuAndInstalledExclusions() throws Exception {
        startTrial();
        install("com.wildberries.ru");
        install("ru.sberbankmobile");
        // An older stored config: the previous endpoint and MTU, and an app rule of its own.
        String old = profile().getString("wireguard_config", "")
                .replace("MTU = 1280", "MTU = 1380")
                .replace("\n[Peer]", "IncludedApplications = com.example.app\n\n[Peer]")
                .replaceAll("Endpoint = .*", "Endpoint = 203.0.113.10:51820");
        profile().edit().putString("wireguard_config", old).commit();
        // The returned key is ignored: the call matters for its rewrite of the stored config,
        // which the test reads back from the preferences.
        VpnManager.getPrivateKey(app);
        String stored = profile().getString("wireguard_config", "");
        // The expected text is exact. MTU goes back to 1280 and the endpoint host is kept with its
        // port set to 443. The app rule becomes an ExcludedApplications line naming only the two
        // installed packages, in the order asserted rather than the order they were installed. The
        // swap also moves the blank line so it sits before ExcludedApplications instead of before
        // [Peer].
        assertEquals(old
                .replace("MTU = 1380", "MTU = 1280")
                .replace("IncludedApplications = com.example.app\n",
                        "\nExcludedApplications = ru.sberbankmobile, com.wildberries.ru")
                .replace("51820", "443"), stored);
        // Normalizing again changes nothing, and the tunnel accepts the result.
        VpnManager.getPrivateKey(app);
        assertEquals(stored, profile().getString("wireguard_config", ""));
        assertEquals(true, toggle());
    }

    @Test
    public void toggleRefusesMalformedConfigAndLapsedAccess() throws Exception {
        startTrial();
        // This PrivateKey does not decode to a 32-byte key, so parsing fails, and toggle() hands
        // back the IOException as its result.
        profile().edit().putString("wireguard_config", "[Interface]\nPrivateKey = short\n").commit();
        assertTrue(toggle() instanceof IOException);
        // An expiry of 1000 is long past whether read as seconds or milliseconds. The expiry
        // message wins even though the stored config is still malformed, so access is checked
        // before the config.
        VpnManager.updateExpiry(app, 1000);
        assertEquals("VPN access has expired", ((Exception) toggle()).getMessage());
        // Neither refused toggle queued a service start.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void healthServiceReconnectsOnNetworkChangeAndStopsWhenAccessEnds() throws Exception {
        startTrial();
        assertEquals(true, toggle());
        Intent health = shadowOf(app).getNextStartedService();
        ServiceController<VpnHealthService> service =
                Robolectric.buildService(VpnHealthService.class, health).create().startCommand(0, 1);
        ShadowConnectivityManager connectivity =
                shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        // Two distinct networks are reported. The test then polls, since the restart is awaited
        // rather than checked at once, until a start targeting the health service is queued.
        callback.onAvailable(ShadowNetwork.newInstance(1));
        callback.onAvailable(ShadowNetwork.newInstance(2));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(health.getComponent(), shadowOf(app).getNextStartedService().getComponent());

        // With access lapsed, the next network change must make the service call stopSelf.
        VpnManager.updateExpiry(app, 1000);
        callback.onAvailable(ShadowNetwork.newInstance(3));
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }
}
