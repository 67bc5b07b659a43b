/*
 * Opens the system's advanced wifi settings from the sleep-policy hint. Any exception while
 * starting it, not only a missing screen, is caught and reported with a short toast.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

class WifiSettingsClickListener implements View.OnClickListener {
    final Networks networks;

    WifiSettingsClickListener(Networks networks) {
        this.networks = networks;
    }

    @Override
    public void onClick(final View view) {
        try {
            networks.startActivity(new Intent("android.settings.WIFI_IP_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (final Exception e) {
            // settings screen not available
            Toast.makeText(networks, "Setting not found!", Toast.LENGTH_SHORT).show();
        }
    }
}
