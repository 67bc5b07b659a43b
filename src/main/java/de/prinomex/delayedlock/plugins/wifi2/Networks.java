/*
 * Plugin settings screen. onCreate shows the editor only when a preferences activity of the full
 * or trial main app resolves; otherwise it shows a page with buttons that lead to the store. The
 * editor lists the SSIDs from NetworkDatabase and binds the delay, toast and auto-off controls to
 * the shared multi-process settings through the listener classes. It then runs the signature
 * check, and db is opened only on this editor path.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Networks extends Activity implements View.OnClickListener {

    /**
     * Also used by NetworkLongClickListener to delete entries; null on the store page.
     */
    NetworkDatabase db;

    /**
     * Adds a list row for ssid. With add2db the SSID is stored first, and the row appears only if
     * the insert succeeds; a duplicate makes insertNetwork return -1 and shows an error instead. A
     * null ssid is ignored.
     */
    private void addNetwork(final String ssid, final boolean add2db) {
        if (ssid != null) {
            if (!add2db || db.insertNetwork(ssid) != -1) {
                TextView row = new TextView(this);
                row.setTextSize(18);
                row.setTextColor(Color.GREEN);
                row.setText("- " + ssid);
                row.setOnLongClickListener(new NetworkLongClickListener(this, ssid, row));
                ((LinearLayout) findViewById(R.id.networks)).addView(row);
            } else
                Toast.makeText(this, "Error: Network is already listed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when at least one default-category activity answers a bare intent with this action.
     */
    private boolean hasActivityFor(final String action) {
        return getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY)
                .size() > 0;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.addCurrent:
                final WifiManager m = (WifiManager) getSystemService(Activity.WIFI_SERVICE);
                if (m.getConnectionInfo().getSSID() != null) {
                    addNetwork(m.getConnectionInfo().getSSID(), true);
                    // Adding the current network treats it as known right away: disabledByPlugin
                    // is set so that a later disconnect re-enables the lock, and DISABLELOCK is
                    // sent now. Both happen even when the SSID was already listed.
                    final SharedPreferences settings =
                            getSharedPreferences(WifiStateReciever.BASE + "WiFi", MODE_MULTI_PROCESS);
                    settings.edit().
                            putBoolean("disabledByPlugin", true).
                            commit();
                    sendBroadcast(
                            new Intent("de.exampledev.delayedlock.intent.action.DISABLELOCK").putExtra("event",
                                    "wifi-plugin"));
                } else {
                    Toast.makeText(this, "Not connected to any Wifi network", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.add:
                final EditText et = (EditText) findViewById(R.id.networkAdd);
                // The text is stored as typed, untrimmed, so it only matches when it equals the
                // SSID string the wifi service reports.
                addNetwork(et.getText().toString(), true);
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasActivityFor("de.exampledev.delayedlock.PREFERENCES") ||
                hasActivityFor("de.exampledev.delayedlock.trial.PREFERENCES")) {
            setContentView(R.layout.networks);
            if (getPackageManager().checkPermission("de.exampledev.delayedlock.permission.LOCK_UNLOCK",
                    getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.permission).setVisibility(View.GONE);
            }
            findViewById(R.id.add).setOnClickListener(this);
            findViewById(R.id.addCurrent).setOnClickListener(this);
            final SharedPreferences settings =
                    getSharedPreferences(WifiStateReciever.BASE + "WiFi", MODE_MULTI_PROCESS);
            final EditText delay = (EditText) findViewById(R.id.delay);
            final EditText autoOffText = (EditText) findViewById(R.id.autoofftime);
            // The defaults of 60 seconds and toast on match those the receivers use when the keys
            // are absent.
            delay.setText(String.valueOf(settings.getInt("delay", 60)));
            final CheckBox toast = (CheckBox) findViewById(R.id.toast);
            toast.setChecked(settings.getBoolean("toast", true));
            toast.setOnCheckedChangeListener(new ToastCheckListener(this, settings));
            db = new NetworkDatabase(this);
            // All columns are requested, so column 0 is ssid, the table's only column, and rows
            // are shown with add2db false because they are already stored. On an empty table
            // moveToFirst leaves the cursor after the last row, so the loop runs zero times.
            final Cursor rows = db.query(null, null, null, null, null, null);
            rows.moveToFirst();
            while (!rows.isAfterLast()) {
                addNetwork(rows.getString(0), false);
                rows.moveToNext();
            }
            rows.close();
            // One editor is shared by the checkbox and both watchers; each commits right after its
            // own change.
            final SharedPreferences.Editor editor = settings.edit();

            final CheckBox autoOff = (CheckBox) findViewById(R.id.autooff);
            autoOff.setChecked(settings.contains("autooffdelay"));
            // As with the toast box, each listener and watcher is attached only after its widget
            // is filled from the settings, so loading writes nothing back and raises no toast.
            autoOff.setOnCheckedChangeListener(new AutoOffCheckListener(this, autoOffText, editor));

            delay.addTextChangedListener(new DelayTextWatcher(this, delay, editor));

            if (settings.contains("autooffdelay")) {
                // The default 120 is not reached here, because the key was just found to exist.
                autoOffText.setText(String.valueOf(settings.getInt("autooffdelay", 120)));
                autoOffText.setEnabled(true);
            }

            autoOffText.addTextChangedListener(new AutoOffTextWatcher(this, autoOffText, editor));

            // On a failed check the buy dialog opens over the loaded screen, and cancelling it in
            // any way finishes this activity.
            LicenseChecker.checkSignature(this);
        } else {
            setContentView(R.layout.notfound);
            findViewById(R.id.full).setOnClickListener(new FullVersionClickListener(this));
            findViewById(R.id.trial).setOnClickListener(new TrialVersionClickListener(this));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every return to the screen, so the hint disappears once wifi is set never to
            // sleep; an unreadable setting hides it too.
            if (Settings.System.WIFI_SLEEP_POLICY_NEVER ==
                    Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY)) {
                findViewById(R.id.policy).setVisibility(View.GONE);
            } else {
                findViewById(R.id.policy).setOnClickListener(new WifiSettingsClickListener(this));
            }
        } catch (final Settings.SettingNotFoundException e) {
            findViewById(R.id.policy).setVisibility(View.GONE);
        }
    }

}
