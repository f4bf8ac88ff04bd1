/*
 * Arms two wakeup alarms that are allowed to fire in idle mode, five hours and one hour before
 * access ends, each sending the reminder broadcast to ExpiryReminderReceiver. Distinct request
 * codes keep the two PendingIntents separate. cancel rebuilds identical PendingIntents so
 * AlarmManager can match and drop them.
 */
package ru.renrato.vpnwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

final class ExpiryReminderScheduler {
    private static final int REQUEST_FIVE_HOURS = 4505;
    private static final int REQUEST_ONE_HOUR = 4501;

    private ExpiryReminderScheduler() {
    }

    /**
     * Old alarms are always cleared first, so a changed expiry leaves no stale reminder, and a
     * value of 0 or less only cancels. For example, expiresAt 100000 arms alarms at 82000 and
     * 96400 seconds.
     */
    static void schedule(Context context, long expiresAt) {
        cancel(context);
        if (expiresAt <= 0L) {
            return;
        }
        scheduleOne(context, expiresAt - 5L * 3600L, 5, REQUEST_FIVE_HOURS);
        scheduleOne(context, expiresAt - 3600L, 1, REQUEST_ONE_HOUR);
    }

    static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context, 5, REQUEST_FIVE_HOURS));
        alarmManager.cancel(pendingIntent(context, 1, REQUEST_ONE_HOUR));
    }

    private static void scheduleOne(Context context, long triggerAtSeconds, int hours, int requestCode) {
        long triggerAtMillis = triggerAtSeconds * 1000L;
        // A time already past is skipped, so with three hours left only the one-hour alarm is set.
        if (triggerAtMillis <= System.currentTimeMillis()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent(context, hours, requestCode));
    }

    private static PendingIntent pendingIntent(Context context, int hours, int requestCode) {
        Intent intent = new Intent(context, ExpiryReminderReceiver.class);
        intent.setAction(ExpiryReminderReceiver.ACTION_REMIND);
        intent.putExtra(ExpiryReminderReceiver.EXTRA_HOURS, hours);
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
