/*
 * Stand-in for Google Play services (play-services-iid): InstanceID.
 * The real class asks Google's servers for a registration token. This stand-in makes the token
 * on this machine: a random value, made once per (authorizedEntity, scope) and kept in the
 * app's SharedPreferences ("gms_iid_stand_in"), so the same app install always gets the same
 * token until its data is cleared. No network is used.
 * On a device the real Google Play services library takes this class's place.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS_NAME = "gms_iid_stand_in";
    private static final String KEY_ID = "instance_id";
    private static final String KEY_TOKEN_PREFIX = "token|";
    private static final char[] TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A fresh object each time; the state lives in SharedPreferences, so every object of the same
     * app install gives the same tokens.
     */
    public static InstanceID getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        return new InstanceID(appContext != null ? appContext : context);
    }

    /**
     * The token for this sender and scope: "<instance id>:<random part>", made on the first call
     * and read back from SharedPreferences afterwards. extras are ignored.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = KEY_TOKEN_PREFIX + authorizedEntity + "|" + scope;
        // One lock for all objects, so two callers never make two different tokens.
        synchronized (InstanceID.class) {
            String token = prefs.getString(key, null);
            if (TextUtils.isEmpty(token)) {
                token = getId() + ":" + randomText(140);
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
            }
            return token;
        }
    }

    /** The random id of this app install (11 characters), made on first use. */
    private String getId() {
        String id = prefs.getString(KEY_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = randomText(11);
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    private String randomText(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)]);
        }
        return sb.toString();
    }
}
