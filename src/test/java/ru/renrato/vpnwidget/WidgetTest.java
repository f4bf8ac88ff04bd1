/*
 * Robolectric tests of the home-screen widget: each test adds a widget through the shadow
 * AppWidgetManager, clicks its widget_button and inspects what the click queued. Without access,
 * the click opens MainActivity. After launch(), it starts VpnToggleService. When VPN consent is
 * still missing, it starts ToggleActivity instead, which asks for consent and hands over to the
 * toggle service.
 */
package ru.renrato.vpnwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

public class WidgetTest extends AppTestBase {
    /** Adds a widget and waits until it is drawn with its click action. */
    private int addWidget() throws InterruptedException {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(VpnWidgetProvider.class, R.layout.vpn_widget);
        // Polls until the button's click handler is set, so that click() is never tried on a view
        // drawn without it.
        await(() -> widgets.getViewFor(widgetId).hasOnClickListeners());
        return widgetId;
    }

    private void click(int widgetId) {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                .findViewById(R.id.widget_button).performClick();
        // Idling the main looper runs the work the click posted, so the started activity or
        // service is queued before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutAccessWidgetIsOffAndOpensApp() throws Exception {
        int widget = addWidget();
        assertEquals(R.drawable.widget_background_off, widgetBackground(widget));
        click(widget);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickTogglesTunnelThroughServiceAndAnimatesWidget() throws Exception {
        launch();
        int widget = addWidget();
        click(widget);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VpnToggleService.class.getName(), start.getComponent().getClassName());
        ServiceController<VpnToggleService> service =
                Robolectric.buildService(VpnToggleService.class, start).create().startCommand(0, 1);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(R.drawable.widget_background_on, widgetBackground(widget));
        // A second toggle() gives false, the opposite of the true a first toggle gives in
        // TunnelTest, which indicates the service left the tunnel up.
        assertEquals(false, toggle());
    }

    @Test
    public void clickWithoutConsentAsksForItInToggleActivity() throws Exception {
        launch();
        // A non-null prepare result makes VpnService.prepare report that consent is still missing.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        click(addWidget());
        Intent toggle = shadowOf(app).getNextStartedActivity();
        assertEquals(ToggleActivity.class.getName(), toggle.getComponent().getClassName());
        ActivityController<ToggleActivity> controller =
                Robolectric.buildActivity(ToggleActivity.class, toggle).create();
        // Creating ToggleActivity launched the consent intent for a result. Answering RESULT_OK
        // must start the toggle service and finish the activity.
        Intent consent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(VpnToggleService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
