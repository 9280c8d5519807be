// A stand-in for Firebase's FirebaseInstanceId, the front end of Google's push service on the
// device: it issues one token per install, a random UUID made on first use and kept in the app's
// SharedPreferences, so every call and every start of the same install gets the same token.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stand-in";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token of this install, or null while the app is not yet running. */
    public synchronized String getToken() {
        Context app = currentApplication();
        if (app == null)
            return null;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    // The real service is set up with the app's context before the app starts; this stand-in
    // asks the platform for the running application instead.
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
