/*
 * Stand-in for Google Play services (play-services-gcm): GoogleCloudMessaging.
 * Only the INSTANCE_ID_SCOPE constant that the app passes to InstanceID.getToken is here; this
 * machine has no GCM connection, and messages are delivered by starting the app's
 * GcmListenerService with the message in the intent's extras (see GcmListenerService).
 * On a device the real Google Play services library takes this class's place.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** Token scope for GCM messages (the real library's value). */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
