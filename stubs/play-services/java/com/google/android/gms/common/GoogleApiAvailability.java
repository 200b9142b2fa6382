/*
 * Stand-in for Google Play services (play-services-base): GoogleApiAvailability.
 * The real class asks the installed Google Play services app whether it is present and up to
 * date. This machine has no such app, so the stand-in always reports 0 (success):
 * push registration then runs against the InstanceID stand-in, which makes its token here.
 * On a device the real Google Play services library takes this class's place.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static GoogleApiAvailability instance;

    GoogleApiAvailability() {
    }

    public static synchronized GoogleApiAvailability getInstance() {
        if (instance == null) {
            instance = new GoogleApiAvailability();
        }
        return instance;
    }

    /**
     * Always 0 (success) here: the stand-ins of this package do the work that the
     * Play services app does on a device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /**
     * On this machine no error code can be fixed by the user (there is nothing to install or
     * update), so this is always false.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * A plain dialog that names the error code. The real library shows a dialog that leads to
     * the Play Store; requestCode is kept for the same signature and is not used here.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play 서비스를 사용할 수 없습니다. (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
