package ru.renrato.vpnwidget;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import vpnserver.ActivationServer;

/**
 * Starts the activation server stand-in and points the app at it; VPN consent and the notification
 * permission are given.
 */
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
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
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

    /** Gets access as the app does on first start: a trial from the server stand-in. */
    void startTrial() throws Exception {
        CompletableFuture<Exception> done = new CompletableFuture<>();
        ActivationManager.startTrial(app, (expiresAt, error) -> done.complete(error));
        assertNull(done.get(20, TimeUnit.SECONDS));
    }

    /** Opens the app from its launcher intent and waits until the first-run trial shows its status. */
    MainActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.vpn_content).getVisibility() == View.VISIBLE
                && text(activity, R.id.user_id_text).contains("ID:"));
        // The resume refresh is queued on ActivationManager's one thread: let it finish first.
        CompletableFuture<Long> refreshed = new CompletableFuture<>();
        ActivationManager.refreshStatus(app, (expiresAt, error) -> refreshed.complete(expiresAt));
        refreshed.get(20, TimeUnit.SECONDS);
        return activity;
    }

    /** Switches the tunnel and gives the state reached, or the error. */
    Object toggle() throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        VpnManager.toggle(app, (enabled, error) -> result.complete(error != null ? error : enabled));
        return result.get(10, TimeUnit.SECONDS);
    }

    /** The drawable that the widget's button shows as its background. */
    int widgetBackground(int widgetId) {
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        return shadowOf(widget.findViewById(R.id.widget_button).getBackground()).getCreatedFromResId();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
