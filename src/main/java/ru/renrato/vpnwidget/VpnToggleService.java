package ru.renrato.vpnwidget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the widget's toggle in the foreground: makes sure of the profile, switches the tunnel,
 * animates the widgets toward the state reached, then redraws them and stops.
 */
public class VpnToggleService extends Service {
    private static final int NOTIFICATION_ID = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID,
                VpnHealthService.buildNotification(this, R.string.toggle_notification));
        ActivationManager.ensureAmneziaProfile(this, (expiresAt, error) -> {
            if (error != null) {
                redrawAndStop();
                return;
            }
            VpnManager.toggle(this, (enabled, toggleError) -> {
                if (toggleError != null) {
                    redrawAndStop();
                } else {
                    WidgetAnimator.animate(this, enabled, this::redrawAndStop);
                }
            });
        });
        return START_NOT_STICKY;
    }

    private void redrawAndStop() {
        VpnWidgetProvider.updateAll(this);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
