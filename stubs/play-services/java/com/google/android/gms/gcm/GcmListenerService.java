/*
 * Stand-in for Google Play services (play-services-gcm): GcmListenerService.
 * The real service receives push messages from GCM through the Play services app. On this
 * machine a push message is delivered by starting the subclass (declared in the manifest) with
 * the message as the intent's extras: onStartCommand hands the extras to
 * onMessageReceived(from, data), where "from" is the extra "from" (the sender; may be absent)
 * and data holds all other extras. A test or the start command does this, e.g.
 *   Intent i = new Intent(ctx, PushListenerService.class);
 *   i.putExtra("from", "000000000000"); i.putExtra("urls", "https://a.example;https://b.example");
 *   ctx.startService(i);   // or Robolectric.buildService(PushListenerService.class, i).create().startCommand(0, 1)
 * On a device the real Google Play services library takes this class's place.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** The extra that names the sender; it is not part of the data bundle. */
    private static final String EXTRA_FROM = "from";

    public GcmListenerService() {
        super();
    }

    /**
     * Called once per delivered message, on the main thread of this stand-in (the real library
     * calls it on a worker thread). The default does nothing.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
