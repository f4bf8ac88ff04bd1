package ru.renrato.vpnwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;

import java.io.IOException;

import org.amnezia.awg.crypto.KeyPair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

public class TunnelTest extends AppTestBase {
    private final String config = "[Interface]\n"
            + "PrivateKey = " + new KeyPair().getPrivateKey().toBase64() + "\n"
            + "MTU = 1380\n"
            + "IncludedApplications = com.example.app\n\n"
            + "[Peer]\n"
            + "PublicKey = " + new KeyPair().getPublicKey().toBase64() + "\n"
            + "Endpoint = 203.0.113.10:51820\n";

    private static long inHours(int hours) {
        return System.currentTimeMillis() / 1000 + hours * 3600L;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void storedConfigGetsEndpointMtuAndInstalledExclusions() throws Exception {
        install("com.wildberries.ru");
        install("ru.sberbankmobile");
        VpnManager.saveProfile(app, config, "public", inHours(24), "7");
        String stored = app.getSharedPreferences("vpn_profile", 0).getString("wireguard_config", "");
        assertEquals(config
                .replace("MTU = 1380", "MTU = 1280")
                .replace("IncludedApplications = com.example.app\n",
                        "\nExcludedApplications = ru.sberbankmobile, com.wildberries.ru")
                .replace("51820", "443"), stored);
        // Normalizing again changes nothing, and the tunnel accepts the result.
        VpnManager.getPrivateKey(app);
        assertEquals(stored,
                app.getSharedPreferences("vpn_profile", 0).getString("wireguard_config", ""));
        assertEquals(true, toggle());
    }

    @Test
    public void toggleRefusesLapsedAccessAndMalformedConfig() throws Exception {
        VpnManager.saveProfile(app, config, "public", inHours(-1), "7");
        assertEquals("VPN access has expired", ((Exception) toggle()).getMessage());
        VpnManager.saveProfile(app, "[Interface]\nPrivateKey = short\n", "public", inHours(1), "7");
        assertTrue(toggle() instanceof IOException);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void healthServiceReconnectsOnNetworkChangeAndStopsWhenAccessEnds() throws Exception {
        VpnManager.saveProfile(app, config, "public", inHours(24), "7");
        assertEquals(true, toggle());
        Intent health = shadowOf(app).getNextStartedService();
        ServiceController<VpnHealthService> service =
                Robolectric.buildService(VpnHealthService.class, health).create().startCommand(0, 1);
        ShadowConnectivityManager connectivity =
                shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(1));
        callback.onAvailable(ShadowNetwork.newInstance(2));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(health.getComponent(), shadowOf(app).getNextStartedService().getComponent());

        VpnManager.updateExpiry(app, inHours(-1));
        callback.onAvailable(ShadowNetwork.newInstance(3));
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }
}
