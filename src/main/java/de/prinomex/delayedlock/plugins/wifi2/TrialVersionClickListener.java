/*
 * Opens the trial package's store page, using the same flow as the full version button: the store
 * app's market link first, then the same page over https when no activity can handle the link. It
 * is used on the screen shown when neither main app variant resolves.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class TrialVersionClickListener implements View.OnClickListener {
    final Networks networks;

    TrialVersionClickListener(Networks networks) {
        this.networks = networks;
    }

    @Override
    public void onClick(final View v) {
        final Uri u = Uri.parse("market://details?id=de.exampledev.delayedlock2.trial");
        try {
            final Intent i = new Intent("android.intent.action.VIEW", u);
            networks.startActivity(i);
        } catch (final ActivityNotFoundException e) {
            // market app not installed, use google play in browser
            Uri u2 = Uri.parse("https://market.android.com/details?id=de.exampledev.delayedlock2.trial");
            final Intent i = new Intent("android.intent.action.VIEW", u2);
            networks.startActivity(i);
        }
    }
}
