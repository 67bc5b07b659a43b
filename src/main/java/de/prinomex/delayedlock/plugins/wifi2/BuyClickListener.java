/*
 * Handles the buy button of the license dialog. It opens the main app's store page through the
 * store app's market link, falls back to the same page over https when no activity accepts that
 * link, and then cancels the dialog.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class BuyClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    BuyClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Uri u = Uri.parse("market://details?id=de.exampledev.delayedlock2");
        try {
            final Intent i = new Intent("android.intent.action.VIEW", u);
            activity.startActivity(i);
        } catch (final ActivityNotFoundException e) {
            // market app not installed, use google play in browser
            Uri u2 = Uri.parse("https://market.android.com/details?id=de.exampledev.delayedlock2");
            final Intent i = new Intent("android.intent.action.VIEW", u2);
            activity.startActivity(i);
        }
        // Cancelling rather than dismissing runs the dialog's cancel listener, which for the
        // license dialog finishes the activity.
        dialog.cancel();
    }
}
