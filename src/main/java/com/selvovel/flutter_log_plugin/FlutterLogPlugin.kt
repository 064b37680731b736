package com.selvovel.flutter_log_plugin

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Flutter Log Plugin
 *
 * A lightweight Flutter plugin that forwards Android native logs to Flutter side.
 * This plugin allows you to use Android native logging methods (similar to android.util.Log)
 * in your plugin code while automatically forwarding logs to Flutter for unified log management.
 *
 * Usage:
 * ```kotlin
 * // Instead of android.util.Log.d(TAG, "message")
 * FlutterLogPlugin.d(TAG, "message")
 *
 * // Instead of android.util.Log.i(TAG, "message")
 * FlutterLogPlugin.i(TAG, "message")
 *
 * // Instead of android.util.Log.w(TAG, "message")
 * FlutterLogPlugin.w(TAG, "message")
 *
 * // Instead of android.util.Log.e(TAG, "message")
 * FlutterLogPlugin.e(TAG, "message")
 *
 * // With throwable
 * FlutterLogPlugin.e(TAG, "error message", throwable)
 * ```
 */
class FlutterLogPlugin : FlutterPlugin {

    companion object {
        private const val TAG = "FlutterLogPlugin"
        private const val CHANNEL_NAME = "flutter_log_plugin"
        /**
         * This is the cap on logs held before the plugin is attached.
         */
        private const val MAX_PENDING_LOGS = 100

        // Static channel and pending logs queue
        @Volatile
        private var channel: MethodChannel? = null
        /**
         * These live in the companion object, so all plugin instances and all engines share one
         * channel and one queue.
         */
        @Volatile
        private var isAttached = false
        private val pendingLogs = mutableListOf<LogData>()

        /**
         * Debug log
         *
         * @param tag Log tag
         * @param message Log message
         */
        @JvmStatic
        fun d(tag: String, message: String) {
            log(LogLevel.DEBUG, tag, message, null)
        }

        /**
         * Info log
         *
         * @param tag Log tag
         * @param message Log message
         */
        @JvmStatic
        fun i(tag: String, message: String) {
            log(LogLevel.INFO, tag, message, null)
        }

        /**
         * Warning log
         *
         * @param tag Log tag
         * @param message Log message
         */
        @JvmStatic
        fun w(tag: String, message: String) {
            log(LogLevel.WARNING, tag, message, null)
        }

        /**
         * Error log
         *
         * @param tag Log tag
         * @param message Log message
         * @param throwable Exception or error (optional)
         */
        @JvmStatic
        fun e(tag: String, message: String, throwable: Throwable? = null) {
            log(LogLevel.ERROR, tag, message, throwable)
        }

        /**
         * Core logging method
         *
         * @param level Log level
         * @param tag Log tag
         * @param message Log message
         * @param throwable Exception or error (optional)
         */
        private fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
            // 1. Log to local Android Logcat (using android.util.Log)
            when (level) {
                // Every log reaches Logcat whether or not Flutter is attached; a null throwable
                // logs the message alone.
                LogLevel.DEBUG -> Log.d(tag, message, throwable)
                LogLevel.INFO -> Log.i(tag, message, throwable)
                LogLevel.WARNING -> Log.w(tag, message, throwable)
                LogLevel.ERROR -> Log.e(tag, message, throwable)
            }

            // 2. Forward to Flutter
            val stackTrace = throwable?.let { getStackTraceString(it) }
            val logData = LogData(
                level = level.name,
                tag = tag,
                message = message,
                stackTrace = stackTrace
            )

            // When attached, logs are sent at once and never queued. The check and the queueing
            // hold the queue's lock, as attach does, so no log is queued after attach has drained it.
            synchronized(pendingLogs) {
                if (isAttached && channel != null) {
                    sendLogToFlutter(logData)
                } else {
                    // Queue logs if plugin is not attached yet
                    // When the queue is full the oldest entry is dropped, so only the latest 100
                    // logs survive until attach.
                    if (pendingLogs.size >= MAX_PENDING_LOGS) {
                        pendingLogs.removeAt(0)
                    }
                    pendingLogs.add(logData)
                }
            }
        }

        /**
         * Send log to Flutter
         */
        private fun sendLogToFlutter(logData: LogData) {
            // Flutter takes messages on the main thread only, so a log from another thread is
            // sent from there.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler(Looper.getMainLooper()).post { sendLogToFlutter(logData) }
                return
            }
            // A failed send is reported to Logcat only; the log is neither rethrown nor queued
            // again.
            try {
                // level is the enum name, for example "WARNING"; stackTrace is null when no
                // throwable was given.
                val params = hashMapOf<String, Any?>(
                    "level" to logData.level,
                    "tag" to logData.tag,
                    "message" to logData.message,
                    "stackTrace" to logData.stackTrace
                )
                channel?.invokeMethod("onNativeLog", params)
            } catch (e: Exception) {
                // If sending fails, just log locally
                Log.e(TAG, "Failed to send log to Flutter: ${e.message}")
            }
        }

        /**
         * Get stack trace as string
         */
        private fun getStackTraceString(throwable: Throwable): String {
            val sw = StringWriter()
            // printStackTrace writes the full trace, including causes, into the string.
            throwable.printStackTrace(PrintWriter(sw))
            return sw.toString()
        }
    }

    // Log data structure
    private data class LogData(
        val level: String,
        val tag: String,
        val message: String,
        val stackTrace: String?
    )

    // Log level enum
    private enum class LogLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    // The channel this instance attached; only its engine's detach clears the shared one.
    private var engineChannel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        engineChannel = channel
        isAttached = true

        // Send any pending logs
        synchronized(pendingLogs) {
            // Queued logs are sent in the order they arrived, and the queue is emptied afterwards.
            pendingLogs.forEach { logData ->
                sendLogToFlutter(logData)
            }
            pendingLogs.clear()
        }

        // Log.d is used directly rather than d(), so this line goes to Logcat only and never to
        // Flutter.
        Log.d(TAG, "FlutterLogPlugin attached to engine")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (channel !== engineChannel) return
        channel?.setMethodCallHandler(null)
        // After detach, later logs go back into the pending queue until the next attach.
        channel = null
        isAttached = false

        Log.d(TAG, "FlutterLogPlugin detached from engine")
    }
}
