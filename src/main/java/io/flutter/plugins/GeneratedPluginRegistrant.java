/*
 * Attaches a fixed list of plugins to a Flutter engine, in the order written, through one helper.
 * The helper catches and logs any exception from a single attach, so the remaining plugins are
 * still added.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

/** Registers every plugin that the app holds with the engine; one that fails to attach leaves the others. */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        add(flutterEngine, new com.selvovel.courier.general_plugin.GeneralPlugin());
        add(flutterEngine, new com.selvovel.courier.mobile.aikit.xunfei_aikit.XunfeiAikitPlugin());
        add(flutterEngine, new com.selvovel.courier.tencent.engine.tencent_engine.TencentEnginePlugin());
        add(flutterEngine, new com.selvovel.flutter_log_plugin.FlutterLogPlugin());
        add(flutterEngine, new com.telderel.azure_speech_recognition_null_safety.AzureSpeechRecognitionPlugin());
        add(flutterEngine, new com.elroro.data_strength.DataStrengthPlugin());
    }

    /**
     * Wraps the engine's registry add. A failure is logged under TAG with the plugin's class name
     * and then swallowed, so registerWith does not stop at a plugin that fails.
     */
    private static void add(FlutterEngine flutterEngine, FlutterPlugin plugin) {
        try {
            flutterEngine.getPlugins().add(plugin);
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin " + plugin.getClass().getName(), e);
        }
    }
}
