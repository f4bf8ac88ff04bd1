package ru.renrato.vpnwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class MainActivityTest extends AppTestBase {
    @Test
    public void firstOpenMakesTrialAndShowsStatus() throws Exception {
        MainActivity activity = launch();
        assertEquals("VPN выключен", text(activity, R.id.status_text));
        assertTrue(text(activity, R.id.access_expiry).startsWith("Доступ до"));
        assertEquals(View.GONE, activity.findViewById(R.id.trial_loading_text).getVisibility());
        activity.findViewById(R.id.user_id_text).performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertEquals(text(activity, R.id.user_id_text), "Ваш ID: " + copied);
    }

    @Test
    public void trialErrorShowsMessageAndRetryRecovers() throws Exception {
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.retry_trial_button).getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.trial_loading_text).startsWith("Не удалось создать"));
        assertEquals(View.GONE, activity.findViewById(R.id.vpn_content).getVisibility());

        startServer();
        activity.findViewById(R.id.retry_trial_button).performClick();
        await(() -> activity.findViewById(R.id.vpn_content).getVisibility() == View.VISIBLE);
        assertEquals("VPN выключен", text(activity, R.id.status_text));
    }

    @Test
    public void secondTrialOnDeviceIsRefusedAndKeepsNoKey() throws Exception {
        launch();
        app.getSharedPreferences("vpn_profile", 0).edit().clear().commit();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> second.findViewById(R.id.retry_trial_button).getVisibility() == View.VISIBLE);
        assertTrue(text(second, R.id.trial_loading_text).endsWith("пробный период уже выдавался"));
        assertEquals("", VpnManager.getPublicKey(app));
    }
}
