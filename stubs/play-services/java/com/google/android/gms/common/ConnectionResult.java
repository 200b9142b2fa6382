/*
 * Stand-in for Google Play services (play-services-base): ConnectionResult.
 * Only the SUCCESS code that the app compares with is here; the availability check of this
 * stand-in always answers SUCCESS. On a device the real Google Play services library takes
 * this class's place.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    /** Google Play services is available (the real library's value). */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
