/*
 * Drives the Networks settings screen through Robolectric and checks what it stores, shows and
 * starts. There are two setups: with no host app, where only store buttons appear, and with a
 * host, where the network list and settings fields appear. Assertions read the same shared
 * preferences file and NetworkDatabase that the screen writes to. Text fields and check boxes are
 * expected to store on every change, with no save step. Toasts, started intents and dialogs are
 * read from Robolectric shadows.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences name and mode as the code under test, so tests can seed values before
     * opening the screen and check what it wrote afterwards.
     */
    private final SharedPreferences settings =
            app.getSharedPreferences(WifiStateReciever.BASE + "WiFi", Context.MODE_MULTI_PROCESS);

    /** Opens the settings screen as on a phone with the trial lock app. */
    private Networks open() {
        NetworksExample.installHost("de.exampledev.delayedlock2.trial", "de.exampledev.delayedlock.trial.PREFERENCES");
        return Robolectric.buildActivity(Networks.class).setup().get();
    }

    private static LinearLayout rows(final Networks networks) {
        return networks.findViewById(R.id.networks);
    }

    private static boolean stored(final String ssid) {
        // Opens a separate database handle to check what was persisted, independent of the rows
        // the screen shows.
        final NetworkDatabase db = new NetworkDatabase(RuntimeEnvironment.getApplication());
        final boolean stored = db.hasNetwork(ssid);
        db.close();
        return stored;
    }

    @Test
    public void withoutHostTheStorePagesOpen() {
        final Networks networks = Robolectric.buildActivity(Networks.class).setup().get();
        assertNull(networks.findViewById(R.id.networks));
        networks.findViewById(R.id.full).performClick();
        assertEquals("market://details?id=de.exampledev.delayedlock2",
                shadowOf(networks).getNextStartedActivity().getDataString());

        // Where no app takes the market URI, the trial's page opens over https.
        final ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        final IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);
        // From here, startActivity throws when no activity resolves the intent. That is how the
        // market URI fails and the screen has to fall back.
        shadowOf(app).checkActivities(true);
        networks.findViewById(R.id.trial).performClick();
        assertEquals("https://market.android.com/details?id=de.exampledev.delayedlock2.trial",
                shadowOf(networks).getNextStartedActivity().getDataString());
    }

    @Test
    public void withHostTheStoredSettingsAreShown() {
        // Only the network and autooffdelay are seeded. The "60" delay and the checked toast box
        // come from defaults for absent keys. The auto-off box is checked because an autooffdelay
        // is stored.
        new NetworkDatabase(app).insertNetwork("Home");
        settings.edit().putInt("autooffdelay", 300).commit();
        final Networks networks = open();
        assertEquals(1, rows(networks).getChildCount());
        assertEquals("- Home", ((TextView) rows(networks).getChildAt(0)).getText().toString());
        assertEquals("60", ((EditText) networks.findViewById(R.id.delay)).getText().toString());
        assertTrue(((CheckBox) networks.findViewById(R.id.toast)).isChecked());
        assertTrue(((CheckBox) networks.findViewById(R.id.autooff)).isChecked());
        assertEquals("300", ((EditText) networks.findViewById(R.id.autoofftime)).getText().toString());
        assertTrue(networks.findViewById(R.id.autoofftime).isEnabled());
        assertEquals(View.GONE, networks.findViewById(R.id.permission).getVisibility());
    }

    @Test
    public void typedNetworkIsAddedOnceOnly() {
        final Networks networks = open();
        ((EditText) networks.findViewById(R.id.networkAdd)).setText("Office");
        networks.findViewById(R.id.add).performClick();
        assertTrue(stored("Office"));
        assertEquals("- Office", ((TextView) rows(networks).getChildAt(0)).getText().toString());

        // The field still holds "Office", so the second click hits the duplicate check: a toast
        // appears and no row is added.
        networks.findViewById(R.id.add).performClick();
        assertEquals("Error: Network is already listed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(networks).getChildCount());
    }

    @Test
    public void currentNetworkIsAddedAndUnlocks() {
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        final Networks networks = open();
        networks.findViewById(R.id.addCurrent).performClick();
        // The row is stored with quotes, as the SSID was read from WifiManager. Adding the network
        // you are on also unlocks at once: the flag is set and DISABLELOCK is broadcast with the
        // plugin's event extra.
        assertTrue(stored("\"Home\""));
        assertEquals(1, rows(networks).getChildCount());
        assertTrue(settings.getBoolean("disabledByPlugin", false));
        final Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("de.exampledev.delayedlock.intent.action.DISABLELOCK", sent.getAction());
        assertEquals("wifi-plugin", sent.getStringExtra("event"));
    }

    @Test
    public void longPressRemovesNetwork() {
        new NetworkDatabase(app).insertNetwork("Home");
        final Networks networks = open();
        // performLongClick returns true only if a listener consumed the press.
        assertTrue(rows(networks).getChildAt(0).performLongClick());
        assertFalse(stored("Home"));
        assertEquals(0, rows(networks).getChildCount());
    }

    @Test
    public void delayEditIsStored() {
        final Networks networks = open();
        ((EditText) networks.findViewById(R.id.delay)).setText("30");
        // Typing alone stores the value, through a text listener on the field.
        assertEquals(30, settings.getInt("delay", 0));
    }

    @Test
    public void invalidNumbersAreNotStored() {
        final Networks networks = open();
        final EditText delay = networks.findViewById(R.id.delay);
        // Zero is rejected with a toast, so the delay must be positive.
        delay.setText("0");
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.contains("delay"));
        delay.setText("");
        // Emptying the field is ignored silently: the toast count stays at 1 and nothing is
        // stored.
        assertEquals(1, ShadowToast.shownToastCount());

        ((CheckBox) networks.findViewById(R.id.autooff)).setChecked(true);
        ((EditText) networks.findViewById(R.id.autoofftime)).setText("ten");
        // Checking the box raised no toast, and "ten" raised the second one. The 120 stored on
        // checking stays in place.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(120, settings.getInt("autooffdelay", 0));
    }

    @Test
    public void toastBoxIsStored() {
        final Networks networks = open();
        ((CheckBox) networks.findViewById(R.id.toast)).setChecked(false);
        assertFalse(settings.getBoolean("toast", true));
    }

    @Test
    public void autoOffBoxSwitchesTheTimeField() {
        final Networks networks = open();
        final CheckBox autoOff = networks.findViewById(R.id.autooff);
        final EditText time = networks.findViewById(R.id.autoofftime);
        assertFalse(autoOff.isChecked());
        assertFalse(time.isEnabled());
        autoOff.setChecked(true);
        assertTrue(time.isEnabled());
        // Checking the box stores the default of 120 at once.
        assertEquals(120, settings.getInt("autooffdelay", 0));
        time.setText("300");
        assertEquals(300, settings.getInt("autooffdelay", 0));
        time.setText("");
        autoOff.setChecked(false);
        assertFalse(time.isEnabled());
        // After unchecking, the key is absent. An absent autooffdelay is what the screen reads as
        // auto-off being off.
        assertFalse(settings.contains("autooffdelay"));
        // Checking the box again with the field left empty stores nothing until a time is typed.
        autoOff.setChecked(true);
        assertFalse(settings.contains("autooffdelay"));
        time.setText("45");
        assertEquals(45, settings.getInt("autooffdelay", 0));
    }

    @Test
    public void sleepPolicyHintOpensWifiSettings() {
        // Only the DEFAULT sleep policy makes the hint visible.
        Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        final Networks networks = open();
        final View policy = networks.findViewById(R.id.policy);
        assertEquals(View.VISIBLE, policy.getVisibility());
        policy.performClick();
        // Without checkActivities, the start is recorded even though nothing handles the action.
        assertEquals("android.settings.WIFI_IP_SETTINGS", shadowOf(networks).getNextStartedActivity().getAction());

        shadowOf(app).checkActivities(true);
        policy.performClick();
        // Once unresolvable starts throw, the screen catches the failure and shows this toast
        // instead.
        assertEquals("Setting not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepPolicyUnsetOrNeverHidesHint() {
        // Each open() builds a new activity. installHost is safe to repeat because the activity is
        // only added if not present.
        assertEquals(View.GONE, open().findViewById(R.id.policy).getVisibility());
        Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                Settings.System.WIFI_SLEEP_POLICY_NEVER);
        assertEquals(View.GONE, open().findViewById(R.id.policy).getVisibility());
    }

    /** The full host with a signature that is not one of the known ones. */
    private Networks openWithUnknownFullHost() {
        final PackageInfo host = new PackageInfo();
        host.packageName = "de.exampledev.delayedlock2";
        // The signature bytes are arbitrary. All that matters is that they match none the screen
        // accepts, which is what raises the licence dialog.
        host.signatures = new Signature[]{new Signature("0123456789abcdef")};
        shadowOf(app.getPackageManager()).installPackage(host);
        // This is the full host's action, without the trial suffix, so the screen checks the
        // host's signature.
        NetworksExample.installHost("de.exampledev.delayedlock2", "de.exampledev.delayedlock.PREFERENCES");
        return Robolectric.buildActivity(Networks.class).setup().get();
    }

    @Test
    public void unknownSignatureAsksToBuy() {
        final Networks networks = openWithUnknownFullHost();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks reach their listener through a main-looper message, so the
        // looper is idled before checking the result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=de.exampledev.delayedlock2",
                shadowOf(networks).getNextStartedActivity().getDataString());
        assertTrue(networks.isFinishing());
    }

    @Test
    public void licenceDialogFinishesOnEveryOtherWayOut() {
        Networks networks = openWithUnknownFullHost();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(networks.isFinishing());
        // The host is still installed from openWithUnknownFullHost, so a fresh activity shows the
        // dialog again.
        networks = Robolectric.buildActivity(Networks.class).setup().get();
        // cancel() covers the back key and touches outside the dialog. It too is delivered through
        // the looper.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(networks.isFinishing());
    }
}
