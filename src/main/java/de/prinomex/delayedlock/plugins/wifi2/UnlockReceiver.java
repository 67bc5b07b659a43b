/*
 * Runs on each screen unlock while its component is enabled. With wifi connected to a stored SSID,
 * it asks the main app to disable the lock and keeps itself enabled through updateLockState. For
 * any other SSID it disables its own component, so further unlocks reach it only after
 * WifiStateReciever enables it again.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

/**
 * Broadcast receiver that waits for the user-present event to disable the lock screen while connected to a known
 * wifi network.
 */
public class UnlockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!Intent.ACTION_USER_PRESENT.equals(intent.getAction())) return;
        // With wifi not connected, nothing is sent or written, so disabledByPlugin keeps its last
        // value.
        if (((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            String ssid = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
            final SharedPreferences settings =
                    context.getSharedPreferences(WifiStateReciever.BASE + "WiFi", Context.MODE_MULTI_PROCESS);
            NetworkDatabase db = new NetworkDatabase(context);
            // hasNetwork returns false for a null SSID, which then takes the unknown-network
            // branch.
            boolean match = db.hasNetwork(ssid);
            db.close();
            if (match) {
                context.sendBroadcast(
                        new Intent("de.exampledev.delayedlock.intent.action.DISABLELOCK")
                                .putExtra("event", "wifi-plugin"));
                WifiStateReciever.updateLockState(context, false);
                if (settings.getBoolean("toast", true) && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    Toast.makeText(context, "WiFi connected to " + ssid + " - disabling lockscreen...", Toast.LENGTH_SHORT)
                            .show();
            } else {
                // no known wifi network
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, UnlockReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            // Written for both branches and true only on a match, so a later disconnect schedules
            // the lock only if the plugin last saw a known network.
            settings.edit().
                    putBoolean("disabledByPlugin", match).
                    commit();
        }
    }
}
