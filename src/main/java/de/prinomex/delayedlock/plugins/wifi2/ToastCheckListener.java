/*
 * Writes the toast checkbox state straight to the shared settings under the toast key; both
 * receivers read it, with a default of true, before showing their connect and disconnect toasts.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class ToastCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Networks networks;
    private final SharedPreferences preferences;

    ToastCheckListener(Networks networks, SharedPreferences preferences) {
        this.networks = networks;
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        preferences.edit().putBoolean("toast", isChecked).commit();
    }
}
