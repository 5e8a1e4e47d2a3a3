// Stands in for Google Play services' com.google.android.gms.iid.InstanceID. Without Play services no token
// can be had from a server, so each token is made here at random and kept in the app's preferences, the
// same one for the same (authorized entity, scope), until deleteInstanceID forgets them all.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {

    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = tokens.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                tokens.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteInstanceID() throws IOException {
        synchronized (InstanceID.class) {
            tokens.edit().clear().commit();
        }
    }
}
