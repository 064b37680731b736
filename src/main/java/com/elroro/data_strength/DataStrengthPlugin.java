/*
 * Bridges the "data_strength" method channel to DataStrengthHelper. Attaching to an engine opens
 * the channel, makes this object its handler and builds the helper from the application context.
 * Each incoming call name then maps to one helper reading, which is sent back as the call's
 * success value. Calls arrive only after attachment, so the helper is set whenever onMethodCall
 * runs, and detaching removes the handler.
 */
package com.elroro.data_strength;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/** DataStrengthPlugin: answers DataStrengthHelper's readings on channel "data_strength". */
public class DataStrengthPlugin implements FlutterPlugin, MethodCallHandler {
    private MethodChannel channel;
    private DataStrengthHelper helper;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "data_strength");
        channel.setMethodCallHandler(this);
        helper = new DataStrengthHelper(binding.getApplicationContext());
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "getMobileSignalStrength":
                result.success(helper.getMobileSignalStrength());
                break;
            case "getWifiSignalStrength":
                result.success(helper.getWifiSignalStrength());
                break;
            case "getWifiLinkSpeed":
                result.success(helper.getWifiLinkSpeed());
                break;
            default:
                // An unknown method name answers notImplemented rather than a null value, so Dart
                // can tell a missing method from an absent reading.
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
