// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push token is a random id made once
// per install and kept in the app's SharedPreferences. The app's context comes from the engine
// activity; without it the SDK counts as not initialized.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FirebaseMessaging {
    private static final String PREFS = "stub_firebase_messaging";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            throw new IllegalStateException("FirebaseMessaging is not initialized: no application context");
        }
        return new FirebaseMessaging(context.getApplicationContext());
    }

    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            return new Task<>(token, null);
        }
    }
}
