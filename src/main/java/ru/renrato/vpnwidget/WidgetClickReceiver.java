/*
 * Handles widget taps. Without active access it opens MainActivity, without VPN permission it
 * opens ToggleActivity, and otherwise it starts VpnToggleService as a foreground service.
 */
package ru.renrato.vpnwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

public class WidgetClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!VpnManager.hasActiveAccess(context)) {
            Intent configureIntent = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
            // non-Activity context.
            configureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(configureIntent);
            return;
        }
        // prepare returns an Intent only while the user still has to grant VPN permission, and
        // showing that system dialog needs an activity.
        if (VpnService.prepare(context) != null) {
            Intent permissionIntent = new Intent(context, ToggleActivity.class);
            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(permissionIntent);
            return;
        }
        Intent toggleIntent = new Intent(context, VpnToggleService.class);
        context.startForegroundService(toggleIntent);
    }
}
