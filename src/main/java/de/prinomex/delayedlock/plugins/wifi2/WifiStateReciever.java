/*
 * Drives the lock from wifi events. When a connection comes up, the SSID is looked up in
 * NetworkDatabase, and a match sends DISABLELOCK, enables UnlockReceiver and sets
 * disabledByPlugin. When the connection drops or wifi is switched off, updateLockState schedules
 * ENABLELOCK after the stored delay if the plugin had disabled the lock. An optional auto-off
 * alarm turns wifi off a set number of seconds after a disconnect and is cancelled when a
 * connection returns or wifi changes state. All of this state lives in one multi-process settings
 * file named from BASE, which the settings screen and UnlockReceiver share.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.Toast;

public class WifiStateReciever extends BroadcastReceiver {

    /**
     * Prefix of the settings file name; every user appends WiFi to it, so the screen and both
     * receivers share one file.
     */
    final static String BASE = "DelayedLock_";

    /**
     * Sets or cancels the single wifi-off alarm. Both branches build an equal intent under request
     * code 2, so setting replaces any earlier alarm and cancelling finds it. A delay of 0 or less
     * cancels, and e.g. 120 fires 120000 ms from now. The alarm comes back here with the timer
     * extra and no action.
     */
    static void scheduleWifiOff(Context cntx, final int delay) {
        final AlarmManager am = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(cntx, WifiStateReciever.class).putExtra("timer", true);
        if (delay > 0) {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000,
                    PendingIntent.getBroadcast(cntx, 2, i, 0));
        } else {
            am.cancel(PendingIntent.getBroadcast(cntx, 2, i, 0));
        }
    }

    /**
     * With wifiDisconnected true and disabledByPlugin set, this schedules ENABLELOCK after the
     * delay under request code 1, clears the flag so a repeated disconnect event schedules nothing
     * more, and disables UnlockReceiver. With false it enables UnlockReceiver and cancels that
     * alarm. A disconnect without the flag does nothing.
     */
    static void updateLockState(final Context context, final boolean wifiDisconnected) {
        final SharedPreferences settings =
                context.getSharedPreferences(BASE + "WiFi", Context.MODE_MULTI_PROCESS);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent startIntent = new Intent("de.exampledev.delayedlock.intent.action.ENABLELOCK");
        startIntent.putExtra("event", "wifi-plugin");
        if (wifiDisconnected && settings.getBoolean("disabledByPlugin", false)) {
            final int delay = settings.getInt("delay", 60); // delay before enabling the lock
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000,
                    PendingIntent.getBroadcast(context, 1, startIntent, 0));
            settings.edit().putBoolean("disabledByPlugin", false).commit();
            if (settings.getBoolean("toast", true)) {
                Toast.makeText(context, "WiFi disconnect - enabling lockscreen in " + delay + " sec",
                        Toast.LENGTH_LONG).show();
            }
            // no known network anymore - stop listening for user-present
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, UnlockReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else if (!wifiDisconnected) {
            // connected to a known network - listen for user-present to disable the lock screen again
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, UnlockReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            // The equal intent and request code 1 find the alarm set in the disconnect branch, so
            // reconnecting to a known network within the delay keeps the lock off.
            am.cancel(PendingIntent.getBroadcast(context, 1, startIntent, 0));

        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            final NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            final SharedPreferences settings =
                    context.getSharedPreferences(BASE + "WiFi", Context.MODE_MULTI_PROCESS);
            // Any connection, known or not, cancels a pending wifi-off.
            if (netInfo.isConnected()) {
                // WiFi is connected, so disable timer
                if (settings.contains("autooffdelay")) {
                    scheduleWifiOff(context, 0);
                }
                final String ssid = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
                // A database error is shown in a toast and leaves disabledByPlugin untouched,
                // since that write sits inside the try.
                try {
                    NetworkDatabase db = new NetworkDatabase(context);
                    boolean match = db.hasNetwork(ssid);
                    db.close();
                    if (match) {
                        // WiFi is connected to a known SSID - disable lock screen
                        context.sendBroadcast(
                                new Intent("de.exampledev.delayedlock.intent.action.DISABLELOCK")
                                        .putExtra("event", "wifi-plugin"));
                        updateLockState(context, false);
                        if (settings.getBoolean("toast", true)) {
                            Toast.makeText(context, "WiFi connected to " + ssid + " - disabling lockscreen...",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    // Written on every connection, so an unknown network sets it false and a later
                    // disconnect from that network will not schedule the lock.
                    settings.edit().
                            putBoolean("disabledByPlugin", match).
                            commit();
                } catch (SQLiteException s) {
                    Toast.makeText(context, "WiFi Plugin error: " + s.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                // WiFi not connected anymore
                if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED) ||
                        netInfo.getState().equals(NetworkInfo.State.DISCONNECTING)) {
                    // Only disconnected or disconnecting count; other non-connected states, such
                    // as connecting, neither re-enable the lock nor start auto-off.
                    updateLockState(context, true);
                    if (settings.contains("autooffdelay")) {
                        // E.g. an autooffdelay of 120 turns wifi off two minutes after the drop,
                        // unless a new connection or a wifi state change cancels it first.
                        scheduleWifiOff(context, settings.getInt("autooffdelay", 120));
                    }
                }
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Only a move from enabled to disabling or disabled counts as a disconnect; the
            // unknown default keeps a missing extra from matching.
            if ((intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) ==
                    WifiManager.WIFI_STATE_DISABLED ||
                    intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) ==
                            WifiManager.WIFI_STATE_DISABLING) &&
                    intent
                            .getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) ==
                    WifiManager.WIFI_STATE_ENABLED) {
                updateLockState(context, true);
            }
            // cancel any pending wifi-off timer
            scheduleWifiOff(context, 0);
        } else if (intent.hasExtra("timer")) {
            ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        } else if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
            // Wifi direct connections also drive auto-off when it is set: a peer connection
            // cancels the timer, and a lost one starts it with the stored seconds.
            final SharedPreferences settings = context.getSharedPreferences(BASE + "WiFi", Context.MODE_MULTI_PROCESS);
            if (settings.contains("autooffdelay")) {
                if (((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).isConnected()) {
                    scheduleWifiOff(context, 0);
                } else {
                    scheduleWifiOff(context, settings.getInt("autooffdelay", 120));
                }
            }
        }
    }

}
