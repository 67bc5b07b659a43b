/*
 * Stores the lock delay in seconds under the delay key after every edit of its field;
 * updateLockState waits this long after a disconnect before asking for the lock.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

class DelayTextWatcher implements TextWatcher {
    final Networks networks;
    private final EditText delayText;
    private final SharedPreferences.Editor editor;

    DelayTextWatcher(Networks networks, EditText delayText, SharedPreferences.Editor editor) {
        this.networks = networks;
        this.delayText = delayText;
        this.editor = editor;
    }

    @Override
    public void beforeTextChanged(final CharSequence sequence, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable editable) {
        try {
            final int value = Integer.parseInt(delayText.getText().toString());
            // Zero and negative values share the catch with unparsable text, so e.g. '0' or '12a'
            // keep the last stored delay and raise a toast.
            if (value <= 0) {
                throw new NumberFormatException("time is <= 0");
            }
            editor.putInt("delay", value).commit();
        } catch (final NumberFormatException e) {
            // Empty text is a normal step while the number is retyped, so it gets no toast.
            if (delayText.getText().toString().length() > 0) {
                Toast.makeText(networks, "Invalid number", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
