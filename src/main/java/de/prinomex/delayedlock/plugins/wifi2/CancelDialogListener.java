/*
 * Cancels the dialog, so its cancel listener also runs, whichever button was pressed.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
