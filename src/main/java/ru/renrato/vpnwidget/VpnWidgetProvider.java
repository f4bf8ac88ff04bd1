/*
 * Renders the home-screen widget. Without active access the button opens MainActivity; otherwise
 * it broadcasts to WidgetClickReceiver, and its background shows whether the tunnel is up. The
 * state comes asynchronously from VpnManager.getState, so views for a configured widget are pushed
 * from the VpnManager worker thread once the answer arrives. updateAll redraws every placed
 * instance, and attachToggleAction lets other code put the same toggle target on views it builds.
 */
package ru.renrato.vpnwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class VpnWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName widget = new ComponentName(context, VpnWidgetProvider.class);
        for (int appWidgetId : manager.getAppWidgetIds(widget)) {
            updateWidget(context, manager, appWidgetId);
        }
    }

    /**
     * Widgets without access are drawn at once in the off look; widgets with access wait for the
     * callback, and any error there, including expiry found at that point, is also drawn as off.
     */
    private static void updateWidget(
            Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        boolean configured = VpnManager.hasActiveAccess(context);
        if (!configured) {
            RemoteViews views = createWidgetViews(context, appWidgetId, false, false);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        VpnManager.getState(context, (enabled, error) -> {
            RemoteViews views = createWidgetViews(
                    context,
                    appWidgetId,
                    true,
                    enabled && error == null
            );
            appWidgetManager.updateAppWidget(appWidgetId, views);
        });
    }

    private static RemoteViews createWidgetViews(
            Context context,
            int appWidgetId,
            boolean configured,
            boolean enabled
    ) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpn_widget);
        PendingIntent clickIntent;
        // The widget id serves as request code, so each widget gets its own PendingIntent in both
        // the activity and toggle cases.
        if (configured) {
            clickIntent = createTogglePendingIntent(context, appWidgetId);
        } else {
            Intent configureIntent = new Intent(context, MainActivity.class);
            clickIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    configureIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        views.setOnClickPendingIntent(R.id.widget_button, clickIntent);
        // The icon is identical in every state; only the background drawable shows on or off.
        views.setImageViewResource(R.id.widget_button, R.drawable.widget_shield_p);
        views.setInt(
                R.id.widget_button,
                "setBackgroundResource",
                enabled
                        ? R.drawable.widget_background_on
                        : R.drawable.widget_background_off
        );
        return views;
    }

    /**
     * Request code 0 gives one shared PendingIntent, separate from the per-widget ones but aimed
     * at the same receiver.
     */
    static void attachToggleAction(Context context, RemoteViews views) {
        views.setOnClickPendingIntent(
                R.id.widget_button,
                createTogglePendingIntent(context, 0)
        );
    }

    /**
     * FLAG_IMMUTABLE stops the holder from altering the intent; FLAG_UPDATE_CURRENT refreshes an
     * existing matching PendingIntent instead of creating a new one.
     */
    private static PendingIntent createTogglePendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, WidgetClickReceiver.class);
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
