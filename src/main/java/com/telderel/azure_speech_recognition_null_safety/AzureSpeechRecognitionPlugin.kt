/*
 * Exposes a Flutter method channel named "azure_speech_recognition" that creates and removes
 * per-ID ServiceMethodChannel instances on request. onAttachedToEngine must run before any call,
 * because it stores the messenger and application context that each new channel receives. It also
 * passes that context to GodContext. Channels live in a map keyed by ID, and detaching from the
 * engine closes every one and empties the map.
 */
package com.telderel.azure_speech_recognition_null_safety

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class AzureSpeechRecognitionPlugin : Activity(), FlutterPlugin, MethodCallHandler {
    private lateinit var azureChannel: MethodChannel
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by the string form of the call arguments, so there is at most one channel per ID.
     */
    private val channelMap = HashMap<String, ServiceMethodChannel>()
    private lateinit var binaryMessenger: BinaryMessenger
    private lateinit var context: Context


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        azureChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "azure_speech_recognition")
        azureChannel.setMethodCallHandler(this);
        binaryMessenger = flutterPluginBinding.binaryMessenger
        context = flutterPluginBinding.applicationContext
        GodContext.setContext(flutterPluginBinding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        for ((_, value) in channelMap.entries) {
            value.close()
        }
        channelMap.clear()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "createChannel") {

            var channelID = call.arguments.toString();
            // A repeated createChannel with an existing ID keeps the current channel and still
            // reports true.
            if (!channelMap.containsKey(channelID)) {
                channelMap[channelID] = ServiceMethodChannel(channelID, binaryMessenger, context);
            }
            result.success(true);
        } else if (call.method == "removeChannel") {

            var channelID = call.arguments.toString();
            // An unknown ID makes remove return null, so nothing is closed and the call still
            // succeeds.
            channelMap.remove(channelID)?.close();
            result.success(true);
        } else {
            // Any method other than createChannel or removeChannel is reported as not implemented.
            result.notImplemented();
        }
    }


}
