/*
 * Keeps the SSIDs of known networks in a one-column SQLite table at version 1, with nothing done
 * on upgrade. The table has no unique constraint, so insertNetwork checks hasNetwork first to keep
 * each SSID once.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NetworkDatabase extends SQLiteOpenHelper {

    public NetworkDatabase(Context context) {
        super(context, "networks", null, 1);
    }

    Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
                 String orderBy) {
        return getReadableDatabase().query("networks", columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * A null SSID answers false with no query; otherwise any matching row gives true, and the
     * cursor is closed in finally even if counting throws.
     */
    boolean hasNetwork(String ssid) {
        if (ssid == null)
            return false;
        Cursor c = getReadableDatabase().query("networks", null, "ssid = ?", new String[]{ssid}, null, null, null);
        try {
            return c.getCount() != 0;
        } finally {
            c.close();
        }
    }

    /**
     * Returns -1 for an SSID already present, which is the same value SQLiteDatabase.insert
     * returns on failure; otherwise returns the new row id.
     */
    long insertNetwork(String ssid) {
        if (hasNetwork(ssid)) {
            return -1;
        } else {
            ContentValues val = new ContentValues();
            val.put("ssid", ssid);
            return getWritableDatabase().insert("networks", null, val);
        }
    }

    int deleteNetwork(String ssid) {
        return getWritableDatabase().delete("networks", "ssid = ?", new String[]{ssid});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE networks (ssid TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
