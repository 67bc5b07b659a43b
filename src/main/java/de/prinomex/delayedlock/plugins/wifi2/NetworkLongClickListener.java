/*
 * Deletes one known network on long press. It removes the SSID from the database and its row from
 * the activity's list, then returns true so the press is consumed and no normal click follows.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class NetworkLongClickListener implements View.OnLongClickListener {
    final Networks networks;
    private final String ssid;
    private final TextView row;

    NetworkLongClickListener(Networks networks, String ssid, TextView row) {
        this.networks = networks;
        this.ssid = ssid;
        this.row = row;
    }

    @Override
    public boolean onLongClick(final View view) {
        networks.db.deleteNetwork(ssid);
        ((LinearLayout) networks.findViewById(R.id.networks)).removeView(row);
        return true;
    }
}
