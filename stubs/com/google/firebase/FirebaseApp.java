// Stand-in for Firebase's FirebaseApp, own code: initializeApp only writes to android.util.Log.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {}

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
            Log.i("FirebaseApp", "stand-in initialized for " + context.getPackageName());
        }
        return instance;
    }
}
