/*
 * Registers a "tencent_engine" method channel whose only handled call, "createChannel", builds a
 * TencentEngineChannel named by the call's argument and stores it in a map keyed by that name, so
 * repeating a name reuses the stored channel. onAttachedToEngine must run before any call arrives,
 * because it sets the lateinit messenger, context and map that onMethodCall reads.
 */
package com.selvovel.courier.tencent.engine.tencent_engine

import android.content.Context
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.HashMap

/** TencentEnginePlugin */
class TencentEnginePlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var binaryMessenger: BinaryMessenger;
  private lateinit var context : Context
  /**
   * Maps each requested channel name to the single TencentEngineChannel made for it.
   */
  private lateinit var channelMap: HashMap<String,TencentEngineChannel>

  override fun onAttachedToEngine(
    @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
  ) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tencent_engine")
    channel.setMethodCallHandler(this)
    this.context = flutterPluginBinding.applicationContext
    this.binaryMessenger = flutterPluginBinding.binaryMessenger;
    this.channelMap = HashMap<String,TencentEngineChannel>()
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "createChannel") {
      // The argument is turned into text, so a Dart string such as "chat" becomes the key "chat".
      val channelName: String = call.arguments.toString()
      //判断通道是否存在
      if (channelMap.containsKey(channelName)) {
        // Both branches answer true, so the caller cannot tell a new channel from an existing one.
        result.success(true)
      } else {
        channelMap[channelName] = TencentEngineChannel(channelName, binaryMessenger, context)
        result.success(true)
      }
    } else {
      // Every other method name is answered as not implemented.
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler of the "tencent_engine" channel is cleared here.
    channel.setMethodCallHandler(null)
  }
}
