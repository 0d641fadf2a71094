// Stand-in for Firebase's FirebaseInstanceId: a push token per install, a random UUID made on
// first use. It is kept in memory and, when the application can be reached, in its
// SharedPreferences so that it survives restarts; deleteInstanceId() drops it so that the next
// getToken() makes a new one.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_iid_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            SharedPreferences prefs = prefs();
            token = prefs == null ? null : prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString(KEY_TOKEN, token).apply();
                }
            }
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_TOKEN).apply();
        }
    }

    /**
     * The callers hand over no Context, so the running application is looked up through
     * ActivityThread; if that is not reachable the token lives in memory for this process only.
     */
    private static SharedPreferences prefs() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return ((Context) app).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            }
        } catch (Throwable ignored) {
            // not reachable: keep the token in memory only
        }
        return null;
    }
}
