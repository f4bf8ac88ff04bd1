/*
 * Handles two kinds of broadcast. After a boot or an app update it re-arms the expiry alarms from
 * the stored expiry, because alarms set with AlarmManager do not survive a reboot. On the reminder
 * action it posts a notification that opens MainActivity with a renewal flag. The hours extra set
 * by ExpiryReminderScheduler picks the five-hour or one-hour text and keeps the two notifications
 * apart.
 */
package ru.renrato.vpnwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ExpiryReminderReceiver extends BroadcastReceiver {
    static final String ACTION_REMIND = "ru.renrato.vpnwidget.EXPIRY_REMINDER";
    static final String EXTRA_HOURS = "hours";
    private static final String CHANNEL_ID = "access_expiry";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            ExpiryReminderScheduler.schedule(context, VpnManager.getExpiresAt(context));
            return;
        }

        if (!ACTION_REMIND.equals(intent.getAction())) {
            return;
        }

        long expiresAt = VpnManager.getExpiresAt(context);
        // Skips the reminder when the stored expiry, compared in seconds, is already past or is 0.
        if (expiresAt - System.currentTimeMillis() / 1000L <= 0L) {
            return;
        }

        // With default 1, any value other than 5 shows the one-hour text.
        int hours = intent.getIntExtra(EXTRA_HOURS, 1);
        // Re-creating a channel with the same id does not add a second one, so calling this on
        // every reminder is harmless.
        createChannel(context);

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra("open_renewal", true);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code and notification id are both offset by hours: 4105 and 4205 for five hours,
        // 4101 and 4201 for one hour. Each reminder therefore keeps its own PendingIntent and its
        // own notification slot.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                hours + 4100,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.expiry_notification_title))
                .setContentText(context.getString(
                        hours == 5
                                ? R.string.expiry_notification_five_hours
                                : R.string.expiry_notification_one_hour))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .build();
        context.getSystemService(NotificationManager.class).notify(hours + 4200, notification);
    }

    private static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.expiry_notification_channel),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.expiry_notification_channel_description));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
