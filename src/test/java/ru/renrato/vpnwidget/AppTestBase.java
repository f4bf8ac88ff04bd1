package ru.renrato.vpnwidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import vpnserver.ActivationServer;

/** Starts the activation server stand-in and points the app at it; VPN consent is given. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String RENEWAL_CODE = "RENEW7";
    static final String ROUTER_CODE = "ROUTER1";
    Application app;
    ActivationServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ActivationServer(Map.of(RENEWAL_CODE, 7), List.of(ROUTER_CODE));
        System.setProperty("vpnwidget.server", server.url());
        ShadowVpnService.setPrepareResult(null);
        // Each test gets a fresh tunnel backend, as on a fresh device.
        Field backend = VpnManager.class.getDeclaredField("backend");
        backend.setAccessible(true);
        backend.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where callbacks land, until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the app from its launcher intent and waits until the first-run trial shows its status. */
    MainActivity launch() throws InterruptedException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.vpn_content).getVisibility() == View.VISIBLE
                && text(activity, R.id.user_id_text).contains("ID:"));
        return activity;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
