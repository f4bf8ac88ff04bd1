package ru.renrato.vpnwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

public class ExpiryReminderTest extends AppTestBase {
    @Test
    public void remindersFireBeforeExpiryOpenRenewalAndReturnAfterBoot() throws Exception {
        startTrial();
        long expiresAt = VpnManager.getExpiresAt(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals((expiresAt - 5 * 3600) * 1000, scheduled.get(0).getTriggerAtMs());
        assertEquals((expiresAt - 3600) * 1000, scheduled.get(1).getTriggerAtMs());

        alarms.fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown =
                shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Доступ к VPN закончится через 5 часов",
                shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, open).setup();
        Dialog renewal = ShadowDialog.getLatestDialog();
        assertTrue(renewal.isShowing() && renewal.findViewById(R.id.renewal_code) != null);

        ExpiryReminderScheduler.cancel(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
