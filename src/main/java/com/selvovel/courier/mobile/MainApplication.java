/*
 * Stores the application context in the static sCx when the app starts, for code that has no
 * Context of its own.
 */
package com.selvovel.courier.mobile;

import android.content.Context;

import io.flutter.app.FlutterApplication;

public class MainApplication extends FlutterApplication {
    public static Context sCx;

    @Override
    public void onCreate() {
        super.onCreate();
        sCx = getApplicationContext();
    }
}
