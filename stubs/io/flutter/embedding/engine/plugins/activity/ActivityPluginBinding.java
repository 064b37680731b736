// Stand-in for the Flutter engine's activity binding (the engine is not served here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

public interface ActivityPluginBinding {
    @NonNull
    Activity getActivity();
}
