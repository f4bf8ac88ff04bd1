package ru.renrato.vpnwidget;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Invisible step of the widget's toggle: asks for VPN consent, which only an activity can do, and
 * hands the toggle to VpnToggleService once it is given.
 */
public class ToggleActivity extends Activity {
    private static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
            return;
        }
        startForegroundService(new Intent(this, VpnToggleService.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            startForegroundService(new Intent(this, VpnToggleService.class));
        }
        finish();
    }
}
