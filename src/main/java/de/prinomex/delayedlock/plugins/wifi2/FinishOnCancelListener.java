/*
 * Finishes the given activity once the dialog is cancelled, whether by the back key or by a button
 * that calls cancel.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.app.Activity;
import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    private final Activity activity;

    FinishOnCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.finish();
    }
}
