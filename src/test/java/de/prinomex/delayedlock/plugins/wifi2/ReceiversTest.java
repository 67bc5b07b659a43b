/*
 * Exercises the plugin's broadcast receivers end to end by sending system broadcasts to the
 * application and running the main looper. Before every test the database holds the quoted SSID of
 * Home. Each test then checks the effects together: lock broadcasts sent, alarms scheduled or
 * cancelled, the disabledByPlugin flag in shared preferences, UnlockReceiver's enabled state and
 * toasts. That flag links the tests' cases, because returning the lock on disconnect depends on
 * the plugin having removed it.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String DISABLELOCK = "de.exampledev.delayedlock.intent.action.DISABLELOCK";
    private static final String ENABLELOCK = "de.exampledev.delayedlock.intent.action.ENABLELOCK";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings =
            app.getSharedPreferences(WifiStateReciever.BASE + "WiFi", Context.MODE_MULTI_PROCESS);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * The receivers enable this component on a known network and disable it otherwise, as the
     * tests below assert.
     */
    private final ComponentName unlockReceiver = new ComponentName(app, UnlockReceiver.class);

    @Before
    public void knownNetwork() {
        final NetworkDatabase db = new NetworkDatabase(app);
        // Stored with quotes because WifiManager reports a joined SSID in quotes. joinWifi("Home")
        // therefore matches this row.
        db.insertNetwork("\"Home\"");
        db.close();
    }

    private void joinWifi(final String ssid) {
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The receivers read the SSID from WifiManager, not from the broadcast, so it must be set
        // before connectTo sends its intent.
        shadowOf(wifi).setConnectionInfo(info);
    }

    private void connectTo(final String ssid) {
        joinWifi(ssid);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(true)));
    }

    private static NetworkInfo network(final boolean connected) {
        // Arguments are the detailed state, the type, a subtype of 0, available, and connected.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
    }

    private void disconnect() {
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(false)));
    }

    private void send(final Intent intent) {
        app.sendBroadcast(intent);
        // Registered receivers only run when the main looper is idled, so every assertion after
        // send sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sentActions() {
        final List<String> actions = new ArrayList<>();
        for (final Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    /** The actions of the scheduled alarms' intents: null for the auto-off timer. */
    private List<String> alarmActions() {
        final List<String> actions = new ArrayList<>();
        for (final ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    private int unlockReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(unlockReceiver);
    }

    @Test
    public void knownNetworkDisablesLock() {
        // With the flag set, the disconnect schedules both the lock alarm and the auto-off timer,
        // so the connect that follows has something to cancel.
        settings.edit().putInt("autooffdelay", 120).putBoolean("disabledByPlugin", true).commit();
        disconnect();
        assertEquals(Arrays.asList(ENABLELOCK, (String) null), alarmActions());

        connectTo("Home");
        assertTrue(sentActions().contains(DISABLELOCK));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, unlockReceiverState());
        // Connecting to a known network cancels the pending lock and the auto-off timer.
        assertTrue(alarmActions().isEmpty());
        assertEquals("WiFi connected to \"Home\" - disabling lockscreen...", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.getBoolean("disabledByPlugin", false));
    }

    @Test
    public void unknownNetworkClearsFlag() {
        settings.edit().putBoolean("disabledByPlugin", true).commit();
        connectTo("Cafe");
        assertFalse(sentActions().contains(DISABLELOCK));
        // An unknown network sends nothing but clears the flag, so a later disconnect will not
        // re-lock.
        assertFalse(settings.getBoolean("disabledByPlugin", true));
    }

    @Test
    public void disconnectSchedulesLockAndAutoOff() {
        settings.edit().putInt("delay", 30).putInt("autooffdelay", 120).commit();
        connectTo("Home");
        final long now = System.currentTimeMillis();
        disconnect();
        final ShadowAlarmManager.ScheduledAlarm lock = alarms.getScheduledAlarms().get(0);
        assertEquals(ENABLELOCK, shadowOf(lock.operation).getSavedIntent().getAction());
        assertEquals("wifi-plugin", shadowOf(lock.operation).getSavedIntent().getStringExtra("event"));
        // A delay of 30 seconds gives a trigger 30000 ms after now. The 1000 ms tolerance allows
        // for time taken between reading the clock and scheduling.
        assertEquals(now + 30000, lock.triggerAtTime, 1000);
        assertEquals(Arrays.asList(ENABLELOCK, (String) null), alarmActions());
        assertFalse(settings.getBoolean("disabledByPlugin", true));
        assertEquals("WiFi disconnect - enabling lockscreen in 30 sec", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, unlockReceiverState());
    }

    @Test
    public void lockReturnsOnlyWhenPluginDisabledIt() {
        // No connect came first and no autooffdelay is stored, so a disconnect schedules nothing
        // at all.
        disconnect();
        assertTrue(alarmActions().isEmpty());

        connectTo("Home");
        // Turning WiFi off also counts as losing the known network. Only the lock alarm is
        // scheduled, as no auto-off delay is set.
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(Arrays.asList(ENABLELOCK), alarmActions());
    }

    @Test
    public void toastOffShowsNothing() {
        settings.edit().putBoolean("toast", false).commit();
        connectTo("Home");
        disconnect();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void autoOffTimerSwitchesWifiOffAndFollowsP2p() throws Exception {
        settings.edit().putInt("autooffdelay", 120).commit();
        // The flag is unset, so only the auto-off timer is scheduled. It is captured before the
        // P2P broadcasts cancel and reschedule it.
        disconnect();
        final ShadowAlarmManager.ScheduledAlarm timer = alarms.peekNextScheduledAlarm();
        send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network(true)));
        // An active WiFi P2P connection cancels the timer, and its loss schedules it again.
        assertNull(alarms.peekNextScheduledAlarm());
        send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network(false)));
        assertEquals(Arrays.asList((String) null), alarmActions());

        assertTrue(wifi.isWifiEnabled());
        // Firing the timer's PendingIntent runs the auto-off path, which switches WiFi off through
        // WifiManager.
        timer.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void userPresentOnKnownNetworkDisablesLock() {
        // No network broadcast is sent here. The unlock path reads the WiFi connection from
        // ConnectivityManager and the SSID from WifiManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(true));
        joinWifi("Home");
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(sentActions().contains(DISABLELOCK));
        assertTrue(settings.getBoolean("disabledByPlugin", false));

        joinWifi("Cafe");
        send(new Intent(Intent.ACTION_USER_PRESENT));
        // On an unknown network, user presence disables UnlockReceiver and clears the flag.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, unlockReceiverState());
        assertFalse(settings.getBoolean("disabledByPlugin", true));
    }
}
