package ru.renrato.vpnwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;

/**
 * Stays in the foreground while VpnManager keeps the tunnel up, and reconnects the tunnel when the
 * device's underlying (non-VPN) network changes to another one.
 */
public class VpnHealthService extends Service {
    private static final String CHANNEL_ID = "vpn_status";
    private static final int NOTIFICATION_ID = 1;
    private ConnectivityManager connectivityManager;
    private Network underlyingNetwork;

    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Network previous = underlyingNetwork;
                    underlyingNetwork = network;
                    // The first report is the network the tunnel came up on.
                    if (previous == null || previous.equals(network)) {
                        return;
                    }
                    VpnManager.reconnect(VpnHealthService.this, (enabled, error) -> {
                        if (error != null && !VpnManager.hasActiveAccess(VpnHealthService.this)) {
                            stopSelf();
                        }
                        VpnWidgetProvider.updateAll(VpnHealthService.this);
                    });
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        connectivityManager = getSystemService(ConnectivityManager.class);
        connectivityManager.requestNetwork(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(), networkCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this, R.string.vpn_routing));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The ongoing notification that both of the app's foreground services show. */
    static Notification buildNotification(Context context, int textId) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textId))
                .setOngoing(true)
                .build();
    }
}
