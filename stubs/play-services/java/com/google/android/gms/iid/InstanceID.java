/*
 * Stand-in for Google Play services (play-services-iid): InstanceID.
 * The real class asks Google's servers for a registration token. This stand-in makes the token
 * on this machine: a random value for each call. No network is used.
 * On a device the real Google Play services library takes this class's place.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    /** A token made here; the sender, scope and extras do not change it. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return UUID.randomUUID().toString();
    }
}
