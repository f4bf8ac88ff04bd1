package ru.renrato.vpnwidget;

import org.junit.Test;

/**
 * The README's start command, not a test (mvn -B test leaves it out): starts the activation server
 * stand-in with a renewal code and a router code, opens the app from its launcher as a phone
 * would, lets the first-run trial finish and prints what the main screen then shows.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        System.out.println("Activation server stand-in: " + server.url());
        System.out.println("Status: " + text(activity, R.id.status_text)
                + " (" + text(activity, R.id.status_detail) + ")");
        System.out.println(text(activity, R.id.access_expiry));
        System.out.println(text(activity, R.id.user_id_text));
        System.out.println("Renewal code (7 days): " + RENEWAL_CODE + ", router code: " + ROUTER_CODE);
    }
}
