/*
 * Opens the main app's store page from the screen shown when that app is missing. It tries the
 * store app's market link first and, when no installed activity accepts that link, opens the same
 * page over https. Unlike the dialog listener, it has no dialog to close afterwards.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class FullVersionClickListener implements View.OnClickListener {
    final Networks networks;

    FullVersionClickListener(Networks networks) {
        this.networks = networks;
    }

    @Override
    public void onClick(final View v) {
        final Uri u = Uri.parse("market://details?id=de.exampledev.delayedlock2");
        try {
            final Intent i = new Intent("android.intent.action.VIEW", u);
            networks.startActivity(i);
        } catch (final ActivityNotFoundException e) {
            // market app not installed, use google play in browser
            Uri u2 = Uri.parse("https://market.android.com/details?id=de.exampledev.delayedlock2");
            final Intent i = new Intent("android.intent.action.VIEW", u2);
            networks.startActivity(i);
        }
    }
}
