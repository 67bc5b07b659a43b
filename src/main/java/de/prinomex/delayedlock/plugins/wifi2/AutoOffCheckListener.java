/*
 * Keeps the auto-off checkbox, its time field and the autooffdelay setting in step: checking
 * enables the field and stores its current number, and unchecking disables the field and removes
 * the key.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;

class AutoOffCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Networks networks;
    private final EditText autoOffText;
    private final SharedPreferences.Editor editor;

    AutoOffCheckListener(Networks networks, EditText autoOffText, SharedPreferences.Editor editor) {
        this.networks = networks;
        this.autoOffText = autoOffText;
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        autoOffText.setEnabled(isChecked);
        if (!isChecked) {
            // The key is removed rather than set to zero because WifiStateReciever tests only
            // whether it exists, so its presence alone turns the auto-off timer on.
            editor.remove("autooffdelay").commit();
        } else {
            try {
                editor.putInt("autooffdelay", Integer.parseInt(autoOffText.getText().toString())).commit();
            } catch (final NumberFormatException e) {
                // empty or invalid field: nothing stored, AutoOffTextWatcher stores the next valid time
            }
        }
    }
}
