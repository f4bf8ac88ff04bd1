package ru.renrato.vpnwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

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

    @Test
    public void resumeRefreshesStatusAndMigratesOldProfile() throws Exception {
        launch();
        String userId = VpnManager.getUserId(app);
        String privateKey = VpnManager.getPrivateKey(app);
        app.getSharedPreferences("vpn_profile", 0).edit()
                .putString("wireguard_config", "[Interface]\nPrivateKey = " + privateKey + "\n")
                .remove("protocol")
                .putString("user_id", "")
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> VpnManager.isAmneziaProfile(app));
        await(() -> text(activity, R.id.user_id_text).equals("Ваш ID: " + userId));
        assertEquals(privateKey, VpnManager.getPrivateKey(app));
        assertTrue(app.getSharedPreferences("vpn_profile", 0).getString("wireguard_config", "")
                .contains("\nJc = "));
    }

    @Test
    public void lapsedAccessShowsExpiredAndDisablesToggle() throws Exception {
        startTrial();
        server.stop();
        VpnManager.updateExpiry(app, 1000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Доступ истёк", text(activity, R.id.access_expiry));
        assertFalse(activity.findViewById(R.id.toggle_button).isEnabled());
    }

    @Test
    public void toggleAsksConsentThenSwitchesScreenAndWidgets() throws Exception {
        MainActivity activity = launch();
        int widget = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(VpnWidgetProvider.class, R.layout.vpn_widget);
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        activity.findViewById(R.id.toggle_button).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        await(() -> text(activity, R.id.status_text).equals("VPN включён"));
        assertEquals("Выключить", text(activity, R.id.toggle_button));
        await(() -> widgetBackground(widget) == R.drawable.widget_background_on);
    }

    @Test
    public void renewalCodeExtendsAccessAndErrorsKeepDialogOpen() throws Exception {
        MainActivity activity = launch();
        long trialExpiry = VpnManager.getExpiresAt(app);
        activity.findViewById(R.id.renew_access_link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.renewal_code);
        code.setText("AB");
        dialog.findViewById(R.id.renew_confirm_button).performClick();
        await(() -> "Код должен содержать от 5 до 10 символов".equals(ShadowToast.getTextOfLatestToast()));
        code.setText(" renew7 ");
        dialog.findViewById(R.id.renew_confirm_button).performClick();
        await(() -> "Доступ продлён".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        assertEquals(trialExpiry + 7 * 86400, VpnManager.getExpiresAt(app));
        assertEquals("Доступ до " + DateFormat.getDateTimeInstance().format(
                new Date(VpnManager.getExpiresAt(app) * 1000)), text(activity, R.id.access_expiry));

        // A used code is refused by the server; the dialog stays for another try.
        activity.findViewById(R.id.renew_access_link).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.renewal_code)).setText(RENEWAL_CODE);
        again.findViewById(R.id.renew_confirm_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Код недействителен"));
        assertTrue(again.isShowing());
    }

    @Test
    public void routerCodeGivesConfigThatCopiesAndReloads() throws Exception {
        MainActivity activity = launch();
        View config = activity.findViewById(R.id.router_config);
        activity.findViewById(R.id.router_mode_button).performClick();
        await(() -> config.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.vpn_content).getVisibility());
        EditText code = activity.findViewById(R.id.router_code);
        code.setText("WRONG1");
        activity.findViewById(R.id.router_activate_button).performClick();
        await(() -> "Код недействителен, уже использован или пробный период уже выдавался"
                .equals(ShadowToast.getTextOfLatestToast()));

        code.setText(ROUTER_CODE);
        activity.findViewById(R.id.router_activate_button).performClick();
        await(() -> text(activity, R.id.router_config).startsWith("[Interface]"));
        String routerConfig = text(activity, R.id.router_config);
        assertEquals(View.GONE, activity.findViewById(R.id.router_activation_form).getVisibility());
        activity.findViewById(R.id.copy_router_config).performClick();
        assertEquals(routerConfig, app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertEquals("Конфигурация скопирована", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.mobile_mode_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vpn_content).getVisibility());
        ((TextView) config).setText("");
        activity.findViewById(R.id.router_mode_button).performClick();
        await(() -> text(activity, R.id.router_config).equals(routerConfig));
    }
}
