package de.prinomex.delayedlock.plugins.wifi2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Removes one SSID from the database and its row from the list.
 */
class NetworkLongClickListener implements View.OnLongClickListener {
    final Networks networks;
    private final String ssid;
    private final TextView view;

    NetworkLongClickListener(Networks networks, String ssid, TextView view) {
        this.networks = networks;
        this.ssid = ssid;
        this.view = view;
    }

    @Override
    public boolean onLongClick(final View view) {
        networks.db.deleteNetwork(ssid);
        ((LinearLayout) networks.findViewById(R.id.networks)).removeView(this.view);
        // Returning true consumes the long press, so no normal click follows.
        return true;
    }
}
