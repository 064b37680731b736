/*
 * Holds an application-wide Context and the current Activity in static fields so that other
 * classes, such as the log writer and the asset-backed audio stream, can reach them without having
 * a reference passed in.
 */
package com.telderel.azure_speech_recognition_null_safety;

import android.app.Activity;
import android.content.Context;

public class GodContext {

    private static Context sContext;
    private static Activity activity;

    public static void setContext(Context context){
        // Only the first call stores anything, and it keeps the application context rather than
        // the passed one, so later calls are ignored.
        if (sContext == null){
            sContext = context.getApplicationContext();
        }
    }
    public static void setActivity(Activity activity){
        GodContext.activity = activity;
    }
    public static Context getContext(){
        return sContext;
    }
    public static Activity getActivity(){
        return activity;
    }

}
