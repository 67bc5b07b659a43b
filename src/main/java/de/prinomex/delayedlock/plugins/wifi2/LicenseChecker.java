/*
 * Compares the hash code of the first signature of the main app's package with a fixed set of
 * known values. A match, or the package not being installed, returns true; otherwise a dialog
 * offering to buy is shown and false is returned. The buy button, the negative button and the back
 * key all cancel that dialog, and cancelling finishes the calling activity.
 */
package de.prinomex.delayedlock.plugins.wifi2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class LicenseChecker {
    static boolean checkSignature(Activity a) {
        try {
            final Signature s = a.getPackageManager().getPackageInfo("de.exampledev.delayedlock2", PackageManager.GET_SIGNATURES).signatures[0];
            // hash codes of the known signing keys of the main app
            int h = s.hashCode();
            if (h == -2122519988 ||
                    h == -322162463 ||
                    h == -1641438145) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // main app not installed
            return true;
        }
        (new AlertDialog.Builder(a)
                .setMessage(
                "Please buy DelayedLock to use this plugin!\nYou can use the free 'DelayedLock Trial' version to test the app.\n\nWARNING: Cracked versions of this app are dangerous because they could change your PIN code so you wont be able to unlock your device any more!")
                .setOnCancelListener(new FinishOnCancelListener(a)).setNegativeButton("Risk losing all data",
                new CancelDialogListener())
                .setPositiveButton("Buy", new BuyClickListener(a))).create().show();
        return false;
    }
}
